/*
 * Checks NovelTranslator against the stub server: fetching rules, matching chapter URLs, parsing
 * chapter text and chapter lists, merging a cached list with newer chapters from the API, and
 * mapping failures to reason codes. NovelTranslator is a singleton, so init runs before every test
 * and the rules are fetched wherever a test needs them. Each load reports through a Result
 * callback, which records the value or the error, every progress value, and whether the outcome
 * callbacks ran on the main thread. A plain Application is configured, so the app's own
 * Application subclass is not created.
 */
package com.evrovan.translator.core;

import android.app.Application;
import android.os.Looper;

import com.evrovan.lightreader.Await;
import com.evrovan.stub.StubServer;
import com.evrovan.translator.cache.Cache;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NovelTranslatorTest {
    private static final String QUSHUBA = "http://www.qushuba.com/shu34/6315340.html";
    /**
     * The singleton, shared by every test in the class.
     */
    private final NovelTranslator translator = NovelTranslator.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** As NovelLightApplication.initNovelTranslator does. */
    @Before
    public void init() {
        // One cached pool is passed as both executors.
        ExecutorService executorService = Executors.newCachedThreadPool();
        translator.init(executorService, executorService,
                new DefaultLocalStorage(RuntimeEnvironment.getApplication()), true, true, "YOUR_TRANSLATOR_APP_KEY");
    }

    private void updateRules() throws Exception {
        translator.updateRulesFromRemote();
        Await.until("rules", () -> translator.canTranslate(QUSHUBA));
    }

    /**
     * Collects one load's outcome. shouldInterruptOnProcess answers true only for the progress
     * value stored in interruptAt.
     */
    static class Result<T> implements ReadNovelAsyncLoader.LoadCallback<T> {
        T value;
        TranslateException error;
        final List<Integer> processes = new ArrayList<>();
        /**
         * Starts true and is combined with &= in both outcome callbacks, so one call off the main
         * thread leaves it false.
         */
        boolean onMainThread = true;
        int interruptAt = Integer.MIN_VALUE;

        @Override
        public void onSuccess(T result) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            value = result;
        }

        @Override
        public void onFail(TranslateException exception) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            error = exception;
        }

        @Override
        public void onProcess(int process) {
            processes.add(process);
        }

        @Override
        public boolean shouldInterruptOnProcess(int process) {
            return process == interruptAt;
        }
    }

    /**
     * Waits until either the value or the error is set, then requires the outcome to have come on
     * the main thread.
     */
    private <T> Result<T> load(String url, boolean useToc, Result<T> result) throws Exception {
        translator.load(url, useToc, result);
        Await.until(url, () -> result.value != null || result.error != null);
        assertTrue(result.onMainThread);
        return result;
    }

    private NovelTextInfo text(String url) throws Exception {
        Result<NovelTextInfo> result = load(url, false, new Result<NovelTextInfo>());
        assertNull(result.error);
        return result.value;
    }

    private NovelChapterInfo chapters(String url) throws Exception {
        Result<NovelChapterInfo> result = load(url, true, new Result<NovelChapterInfo>());
        assertNull(result.error);
        return result.value;
    }

    /**
     * Returns the failure's reason code; a load that succeeds leaves error null and makes this
     * throw NullPointerException.
     */
    private int failure(String url, int interruptAt) throws Exception {
        Result<NovelTextInfo> result = new Result<>();
        result.interruptAt = interruptAt;
        return load(url, false, result).error.reason;
    }

    @Test
    public void updatedRulesMatchTheSampleSitesAndSurviveARestart() throws Exception {
        // Right after init, before any fetch in this test, the chapter URL is not matched.
        assertFalse(translator.canTranslate(QUSHUBA));
        updateRules();
        // The last request to the API host must carry the app key and version 1.0.
        List<StubServer.Request> received = StubServer.start().received("novel-api.example");
        Map<String, String> asked = received.get(received.size() - 1).params;
        assertEquals("YOUR_TRANSLATOR_APP_KEY", asked.get("appkey"));
        assertEquals("1.0", asked.get("version"));
        // pattern matching: every sample chapter link, not a table of contents or another host
        for (String url : new String[]{"http://www.37zw.com/4/4364/2703248.html", "http://www.x81zw.com/book/0/155/140874.html",
                "http://m.qu.la/book/24868/10539075.html", "http://www.qushuba.com/shu35/1.html"}) {
            assertTrue(url, translator.canTranslate(url));
        }
        assertFalse(translator.canTranslate("http://www.qushuba.com/shu34/"));
        assertFalse(translator.canTranslate("http://light.reader.example/shu34/6315340.html"));

        // Running init again, as on a restart, must keep the fetched rules.
        init();
        assertTrue(translator.canTranslate(QUSHUBA));
    }

    @Test
    public void loadsAChapterWithItsNeighboursAndStages() throws Exception {
        updateRules();
        // The progress list starts at 0 and includes PARSE_CONTENT_END.
        Result<NovelTextInfo> result = load(QUSHUBA, false, new Result<NovelTextInfo>());
        NovelTextInfo info = result.value;
        // a GBK page (charset in its meta only); the ad script in the text is pruned
        assertEquals("第3章 旧友", info.getTitle());
        // The chapter text splits into four lines.
        String[] lines = info.getNovelContent().split("\n");
        assertEquals(4, lines.length);
        assertEquals("《斗破苍穹》第3章 旧友，第1段。他推开窗，远处传来钟声。", lines[0]);
        // relative links made absolute
        assertEquals("http://www.qushuba.com/shu34/6315339.html", info.getPrevChapter());
        assertEquals("http://www.qushuba.com/shu34/6315341.html", info.getNextChapter());
        assertEquals("http://www.qushuba.com/shu34/", info.getChapterListUrl());
        assertEquals(QUSHUBA, info.getCurrChapter());
        assertEquals(0, (int) result.processes.get(0));
        assertTrue(result.processes.contains(ReadNovelAsyncLoader.PROCESS.PARSE_CONTENT_END));

        // the last chapter has no next one, the first no previous one
        assertEquals("", text("http://www.qushuba.com/shu34/6315343.html").getNextChapter());
        assertEquals("", text("http://m.qu.la/book/24868/10539073.html").getPrevChapter());
    }

    @Test
    public void loadsTheChapterListFromTheApiThePageOrTheListPage() throws Exception {
        updateRules();
        // A list backed by the API carries a novel id; the page-parsed list below has none.
        NovelChapterInfo api = chapters("http://www.qushuba.com/shu34/");
        assertEquals("nv10034", api.getNovelId());
        assertEquals("斗破苍穹|天蚕土豆|趣书吧|http://img04.images.example/covers/1.png",
                api.getName() + "|" + api.getAuthor() + "|" + api.getSite() + "|" + api.getPic());
        assertEquals(6, api.getChapterList().size());
        assertEquals("http://www.qushuba.com/shu34/6315338.html", api.getChapterList().get(0).getChapterUrl());

        NovelChapterInfo page = chapters("http://www.x81zw.com/book/0/155/");
        assertNull(page.getNovelId());
        assertEquals("盗墓笔记|南派三叔|八一中文网", page.getName() + "|" + page.getAuthor() + "|" + page.getSite());
        assertEquals(4, page.getChapterList().size());
        assertEquals("第1章 初入山门", page.getChapterList().get(0).getChapterName());
        assertEquals("http://www.x81zw.com/book/0/155/140874.html", page.getChapterList().get(0).getChapterUrl());

        // ch_url_rule: the chapter page of m.qu.la leads to its full list page
        NovelChapterInfo list = chapters("http://m.qu.la/book/24868/10539075.html");
        assertEquals("全职高手|蝴蝶蓝|笔趣阁", list.getName() + "|" + list.getAuthor() + "|" + list.getSite());
        assertEquals(7, list.getChapterList().size());
        assertEquals("http://m.qu.la/book/24868/10539079.html", list.getChapterList().get(6).getChapterUrl());
    }

    @Test
    public void cachedListsAskTheApiOnlyForNewerChapters() throws Exception {
        updateRules();
        final Map<String, NovelChapterInfo> stored = new HashMap<>();
        // A map-backed cache keyed by the entry's own URL rather than the given key; it reports
        // itself out of its update span on every call.
        translator.putChapterMemCache(new Cache<NovelChapterInfo>() {
            public void put(String key, NovelChapterInfo entry) {
                stored.put(entry.getUrl(), entry);
            }

            public void remove(String key) {
            }

            public NovelChapterInfo get(String key) {
                return stored.get(key);
            }

            public void clear() {
            }

            public void trim() {
            }

            public boolean isOutOfUpdateSpan() {
                return true;
            }

            public void updateTime(long timeStamp) {
            }
        });
        try {
            String toc = "http://www.37zw.com/4/4364/";
            chapters(toc);
            // Removing indices 2 to 4 leaves the first two cached entries. The next load is
            // expected to ask the API from offset 2 and bring the list back to five entries.
            stored.get(toc).getChapterList().subList(2, 5).clear();
            StubServer.start().clearReceived();
            assertEquals(5, chapters(toc).getChapterList().size());
            assertEquals("2", StubServer.start().received("novel-api.example").get(0).params.get("offset"));
            assertEquals("http://www.37zw.com/4/4364/2703250.html", stored.get(toc).getChapterList().get(4).getChapterUrl());
        } finally {
            // Drops the test cache so that later tests do not read from it.
            translator.putChapterMemCache(null);
        }
    }

    @Test
    public void aRedirectedPageIsParsedWithTheFinalUrlsRule() throws Exception {
        updateRules();
        // This URL matches no rule itself; the parse succeeds only through the page it is
        // redirected to.
        String moved = "http://www.x81zw.com/html/155/140875.html";
        assertFalse(translator.canTranslate(moved));
        assertEquals("第2章 夜雨", text(moved).getTitle());
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        updateRules();
        // An unreachable host gives REASON_HTTPFAIL, and a URL matching no rule gives
        // REASON_RULE_NOT_FOUND.
        assertEquals(TranslateException.REASON_HTTPFAIL, failure("http://nosuch.example/1.html", 99));
        assertEquals(TranslateException.REASON_RULE_NOT_FOUND, failure("http://m.qu.la/booklist/24868.html", 99));
        // An HTTP error status is reported as the reason code itself.
        assertEquals(404, failure("http://www.qushuba.com/shu34/1.html", 99));
        // 37zw sends a chapter past the end to the table of contents, which has no text
        assertEquals(TranslateException.REASON_EMPTY_CONTENT, failure("http://www.37zw.com/4/4364/2703251.html", 99));
        // Interrupting at PARSE_CONTENT_START gives REASON_MANUAL_INTERRUPT.
        assertEquals(TranslateException.REASON_MANUAL_INTERRUPT, failure(QUSHUBA, ReadNovelAsyncLoader.PROCESS.PARSE_CONTENT_START));
    }
}
