/*
 * Robolectric tests of the JavaScript bridge that the web page screens register as JSInvoker,
 * calling its methods directly as a page would. open() starts a page screen through its goXxx
 * helper from a plain activity, builds the screen from that intent and takes the bridge from the
 * WebView shadow; next() then reads what the bridge started. The tests cover navigation intents,
 * the reading mode choice, adding and finding shelf books, preferences and system info, analytics
 * events reaching the upload, and closing screens.
 */
package com.evrovan.lightreader.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.bqdatacollect.DataSend;
import com.evrovan.lightreader.Await;
import com.evrovan.lightreader.BuildConfig;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.home.MainActivity;
import com.evrovan.lightreader.reader.CommonWebViewActivity;
import com.evrovan.lightreader.reader.NovelDetailActivity;
import com.evrovan.lightreader.reader.NovelTopicActivity;
import com.evrovan.lightreader.reader.NovelTranslateActivity;
import com.evrovan.lightreader.reader.NovelWebViewActivity;
import com.evrovan.lightreader.reader.search.SearchActivity;
import com.evrovan.stub.StubServer;
import com.evrovan.translator.core.NovelTranslator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bridge as the web pages call it, from the JSInvoker their WebViewFragment registers. */
@RunWith(RobolectricTestRunner.class)
public class JSInvokerTest {
    /**
     * A detail page url on the example host; detailPage() opens NovelDetailActivity with it.
     */
    private static final String DETAIL = "http://light.reader.example/pages/detail.html?id=1";
    /**
     * The page screen open() built last; next() reads the activities it starts.
     */
    private ActivityController<? extends Activity> mPage;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Opens a page screen with the intent its goXxx helper builds and gives the page's bridge. */
    private JSInvoker open(java.util.function.Consumer<Activity> go) {
        // A plain set-up activity as caller, so its shadow records the intent the helper starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        go.accept(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Only detail and topic screens are opened here; any class name but the detail one is
        // built as the topic screen.
        Class<? extends Activity> screen = intent.getComponent().getClassName().equals(NovelDetailActivity.class.getName())
                ? NovelDetailActivity.class : NovelTopicActivity.class;
        mPage = Robolectric.buildActivity(screen, intent).setup();
        WebView web = mPage.get().findViewById(R.id.webview);
        // Looked up under the name the page's JavaScript calls it by.
        return (JSInvoker) shadowOf(web).getJavascriptInterface("JSInvoker");
    }

    private JSInvoker detailPage() {
        return open(caller -> NovelDetailActivity.goToDetailActivity(caller, DETAIL, "详情"));
    }

    private Intent next() {
        // Pops the next activity the page screen started, so each check sees only the latest call.
        return shadowOf(mPage.get()).getNextStartedActivity();
    }

    @Test
    public void pageLinksOpenTheirScreens() {
        JSInvoker js = detailPage();
        // A query with a source code opens search with both extras.
        js.goToSearch("诛仙", "2");
        Intent intent = next();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("诛仙", intent.getStringExtra(SearchActivity.EXTRA_QUERY));
        assertEquals("2", intent.getStringExtra(SearchActivity.EXTRA_FROM));
        // The form with no arguments opens search without a query extra.
        js.goToSearch();
        intent = next();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.hasExtra(SearchActivity.EXTRA_QUERY));

        // A topic link passes its url and title on as extras.
        js.goToTopic("http://light.reader.example/pages/topic.html?id=7", "专题");
        intent = next();
        assertEquals(NovelTopicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://light.reader.example/pages/topic.html?id=7", intent.getStringExtra(NovelTopicActivity.JUMP_URL));
        assertEquals("专题", intent.getStringExtra(NovelTopicActivity.JUMP_TITLE));
        js.goToNovelDetail(DETAIL, "书");
        intent = next();
        assertEquals(NovelDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DETAIL, intent.getStringExtra(NovelDetailActivity.JUMP_URL));
        assertEquals("书", intent.getStringExtra(NovelDetailActivity.INTENT_TITLE));
        js.goToCommonWebView("http://light.reader.example/pages/feedback.html?", "反馈");
        intent = next();
        assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://light.reader.example/pages/feedback.html?", intent.getStringExtra(CommonWebViewActivity.JUMP_URL));
        assertEquals("反馈", intent.getStringExtra(CommonWebViewActivity.JUMP_TITLE));
        // The shelf link opens home on tab 2.
        js.goToShelf();
        intent = next();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(MainActivity.KEY_TAB_JUMP, -1));
        // Defaulting to true makes a missing reload extra fail, so home must be told explicitly
        // not to reload.
        assertFalse(intent.getBooleanExtra(MainActivity.KEY_TAB_RELOAD, true));
    }

    @Test
    public void readingModeGoesThroughTheAutoTransSetting() throws Exception {
        final String chapter = "http://www.qushuba.com/shu34/6315340.html";
        // Fetches the translation rules from the stub server; canTranslate turns true for the
        // chapter url once they are loaded.
        NovelTranslator.getInstance().updateRulesFromRemote();
        Await.until("rules", () -> NovelTranslator.getInstance().canTranslate(chapter));
        JSInvoker js = detailPage();
        // With auto-translate off, even a translatable chapter opens the plain web reader, passing
        // url and extra data.
        NovelLightPreference.getInstance().putBoolean(NovelLightPreference.IS_AUTO_TRANS, false);
        js.goToNovelTranslator(chapter, 1, "{\"id\":\"1\"}");
        Intent intent = next();
        assertEquals(NovelWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(chapter, intent.getStringExtra(NovelWebViewActivity.INTENT_URL));
        assertEquals("{\"id\":\"1\"}", intent.getStringExtra(NovelWebViewActivity.INTENT_EXTRA_DATA));

        // With auto-translate on, the same chapter opens the translating reader.
        NovelLightPreference.getInstance().putBoolean(NovelLightPreference.IS_AUTO_TRANS, true);
        js.goToNovelTranslator(chapter, 1, null);
        intent = next();
        assertEquals(NovelTranslateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(chapter, intent.getStringExtra(NovelTranslateActivity.INTENT_KEY_URL));
        // This other page url opens the plain reader despite auto-translate being on.
        js.goToNovelTranslator("http://light.reader.example/pages/index.html", 1, null);
        assertEquals(NovelWebViewActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aBookAddedByThePageIsOnTheShelf() throws Exception {
        JSInvoker js = detailPage();
        // A unique title keeps the existence checks apart from books other tests left on the
        // shelf.
        String title = "桥页书" + System.nanoTime();
        assertFalse(new JSONObject(js.isInShelf(title, "作者甲")).getBoolean("isExist"));
        JSONObject book = new JSONObject().put("title", title).put("author", "作者甲")
                .put("imgUrl", "http://img04.images.example/covers/1.png")
                .put("currChapter", "http://www.qushuba.com/shu34/6315340.html")
                .put("extraData", "md1,1001").put("from", "detail");
        // The bridge answers with the strings true and false, not JSON.
        assertEquals("true", js.addToBookRack(book.toString()));

        // The newly added book is first in the shelf list.
        JSONObject first = new JSONArray(js.getShelfList()).getJSONObject(0);
        assertEquals(title, first.getString("title"));
        assertEquals("作者甲", first.getString("author"));
        assertEquals("http://www.qushuba.com/shu34/6315340.html", first.getString("currChapter"));
        assertEquals("http://img04.images.example/covers/1.png", first.getString("imgUrl"));
        // A book the page adds is stored with type normal.
        assertEquals("normal", first.getString("type"));
        JSONObject inShelf = new JSONObject(js.isInShelf(title, "作者甲"));
        assertTrue(inShelf.getBoolean("isExist"));
        // isInShelf also returns the stored extraData and current chapter, so the page can resume
        // from them.
        assertEquals("md1,1001", inShelf.getString("extraData"));
        assertEquals("http://www.qushuba.com/shu34/6315340.html", inShelf.getString("currChapter"));

        // Text that is not JSON is refused with false instead of an exception.
        assertEquals("false", js.addToBookRack("{not json"));
    }

    @Test
    public void pageReadsSexAndSystemInfoAndShowsToasts() throws Exception {
        JSInvoker js = detailPage();
        // With no stored sex result the bridge reports 1; a stored 0 is returned as is.
        NovelLightPreference.getInstance().getEditor().remove(NovelLightPreference.SEX_RESULT).commit();
        assertEquals(1, js.getSex());
        NovelLightPreference.getInstance().putInt(NovelLightPreference.SEX_RESULT, 0);
        assertEquals(0, js.getSex());

        JSONObject info = new JSONObject(js.getSystemInfo());
        assertEquals("android", info.getString("os"));
        assertEquals(Build.MODEL, info.getString("mode"));
        // version is the app's version code, 1220 in this build.
        assertEquals(1220, info.getInt("version"));
        // eid is the build flavor; ppid only has to be non-empty.
        assertEquals(BuildConfig.FLAVOR, info.getString("eid"));
        assertFalse(info.getString("ppid").isEmpty());

        js.toast("已加入书架");
        // The toast text is shown exactly as the page passed it.
        assertEquals("已加入书架", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageEventsReachTheAnalyticsUpload() throws Exception {
        // Drops earlier posts, so body() can find only this test's uploads.
        StubServer.start().clearReceived();
        JSInvoker js = detailPage();
        js.onCountEvent("js_9_1_0");
        js.onCountEvent("js_9_1_0");
        js.onEnumEvent("mj_9_2_0", "3");
        js.onCustomEvent("zdy_9_3_0", "name=a");
        // the records are written in order on BQ's own thread: wait until it has done them
        Object writer = ReflectionHelpers.getStaticField(DataSend.class, "mDataSend");
        ((ExecutorService) ReflectionHelpers.getField(writer, "PUT_LOG_SERVICE")).submit(() -> { }).get();
        // uploaded as the daily alarm does (the stop of the last screen depends on the screens other tests left)
        BQLogAgent.uploadAllData();
        // Both the event and the custom lake must have a post that holds this test's _9_ keys.
        Await.until("uploads", () -> body("_event") != null && body("_custom") != null);
        Map<String, String> events = StubServer.parseForm(body("_event"));
        // Two count events sum to 2; the enum keeps its value 3.
        assertEquals("2", events.get("js_9_1_0"));
        assertEquals("3", events.get("mj_9_2_0"));
        // Custom records travel as raw record text, not as a form field.
        assertTrue(body("_custom").contains(";zdy_9_3_0;name=a;"));
    }

    /**
     * Returns the body of the first received POST whose product id ends with the lake suffix and
     * that holds _9_, or null until one arrives.
     */
    private static String body(String lake) throws Exception {
        for (StubServer.Request r : StubServer.start().received("pb.analytics.example")) {
            String id = r.params.get("uigs_productid");
            // Posts without this test's keys are passed over, as are requests with no product id.
            if ("POST".equals(r.method) && id != null && id.endsWith(lake) && r.bodyText().contains("_9_")) {
                return r.bodyText();
            }
        }
        return null;
    }

    @Test
    public void closeFinishesThePageButTheDetailCloseOnlyADetail() {
        JSInvoker topic = open(caller -> NovelTopicActivity.goToTopicActivity(caller,
                "http://light.reader.example/pages/topic.html?id=7", "专题"));
        Activity topicPage = mPage.get();
        // On a topic page the detail-only close does nothing, while closeActivity finishes the
        // page.
        topic.finishNovelDetailActivity();
        assertFalse(topicPage.isFinishing());
        topic.closeActivity();
        assertTrue(topicPage.isFinishing());

        JSInvoker detail = detailPage();
        // On a detail page the same call finishes the page.
        detail.finishNovelDetailActivity();
        assertTrue(mPage.get().isFinishing());
    }
}
