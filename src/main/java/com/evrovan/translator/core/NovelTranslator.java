/*
 * Loads a novel page on a worker pool and reports progress, success or failure to a callback on
 * the main thread. Without a table of contents it fetches one page, picks a text rule by URL,
 * cleans the HTML, builds a DOM and extracts the text. With a table of contents it reads the
 * novel's name and author, asks a chapter API for chapters past those already cached, and falls
 * back to parsing the chapter list from the page or from a secondary page. Failures become
 * TranslateException reason codes. init must run before load, canTranslate or
 * updateRulesFromRemote, since it sets the executors, rule store and parser they use.
 */
package com.evrovan.translator.core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.evrovan.translator.cache.Cache;
import com.evrovan.translator.utils.HttpUtils;
import com.evrovan.translator.utils.HttpUtils.HtmlResult;
import com.evrovan.translator.utils.IOUtils;
import com.evrovan.translator.utils.ListUtils;
import com.evrovan.translator.utils.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.htmlcleaner.TagNode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * 一个具体小说的翻译器
 */

public class NovelTranslator implements ReadNovelAsyncLoader {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance to another thread.
     */
    private static volatile NovelTranslator instance;
    private LocalStorage localStorage;
    /**
     * Bound to the main looper in the constructor, so every callback post runs on the main thread
     * whichever thread created the singleton.
     */
    @NonNull
    private Handler mainHandler;
    @Nullable
    private ExecutorService translateExecutor, updateExecutor;
    private Cache<NovelChapterInfo> chapterCache;
    private ContentParser contentParser;
    private RuleStore ruleStore;
    @Nullable
    private String ruleSource;

    public static NovelTranslator getInstance() {
        if (instance == null) {
            synchronized (NovelTranslator.class) {
                if (instance == null) {
                    instance = new NovelTranslator();
                }
            }
        }
        return instance;
    }

    @NonNull
    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    @Deprecated
    public void init(@NonNull ExecutorService translateExecutor, @NonNull ExecutorService updateExecutor, @NonNull LocalStorage localStorage, @NonNull String ruleSource) {
        init(translateExecutor, updateExecutor, localStorage, true, true, ruleSource);
    }

    public void init(@NonNull ExecutorService translateExecutor, @NonNull ExecutorService updateExecutor, @NonNull LocalStorage localStorage, boolean foceCleanJS, boolean forceCleanCSS, @NonNull String ruleSource) {
        this.translateExecutor = translateExecutor;
        this.updateExecutor = updateExecutor;
        this.localStorage = localStorage;
        this.ruleSource = ruleSource;
        // The rule store is rebuilt on each call, so calling init again replaces every rule and
        // the parser that shares them.
        this.ruleStore = new RuleStore(localStorage, "1.0", this.ruleSource);
        contentParser = new ContentParser(ruleStore, foceCleanJS, forceCleanCSS);
    }


    /**
     * This is optional. While no cache is set, the useToc path fetches the chapter page every
     * time, and fetchChapterList starts from an empty list.
     */
    public void putChapterMemCache(Cache<NovelChapterInfo> cache) {
        this.chapterCache = cache;
    }

    public boolean canTranslate(String url) {
        // Depends on ruleStore from init; before init this dereferences null.
        return ruleStore.getTextRule(url) != null;
    }

    private NovelTranslator() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void load(final String url, final boolean useToc, final LoadCallback callback) {
        if (translateExecutor == null) {
            throw new IllegalStateException("mTranslateExecutorService cannot be null");
        }
        // All network and parsing work below runs on the translate executor; only the callback
        // notifications are posted back to the main thread.
        translateExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    notifyProcess(callback, PROCESS.START);
                    if (useToc) {
                        NovelChapterInfo chapterInfo = null;
                        if (chapterCache != null) {
                            chapterInfo = chapterCache.get(url);
                        }
                        // A missing or invalid cached entry triggers a full page fetch; a valid
                        // entry is returned as-is unless the cache's update span has passed.
                        if (chapterInfo == null || !chapterInfo.isValid()) {
                            chapterInfo = fetchChapterContent(url, callback);
                            // 存入缓存，之后按已有章节数(offset)只向接口要新章节
                            if (chapterCache != null && chapterInfo.isValid()) {
                                chapterCache.put(url, chapterInfo);
                            }
                        } else if (chapterCache.isOutOfUpdateSpan()) {
                            long t1 = System.currentTimeMillis();
                            // refresh chapterList once the update span has passed
                            chapterInfo.setChapterList(fetchChapterList(url, chapterInfo).second);
                            long t2 = System.currentTimeMillis();

                            if (chapterInfo.isValid()) {
                                // chapterList is valid
                                chapterCache.updateTime(System.currentTimeMillis());
                                chapterInfo.setFetchUsedTime(t2 - t1);
                                chapterCache.put(chapterInfo.getNovelId(), chapterInfo);
                            } else {
                                // chapterList is invalid
                                chapterInfo = fetchChapterContent(url, callback);
                            }
                        }

                        notifySuccess(callback, chapterInfo);
                    } else {
                        NovelTextInfo result = fetchTextContent(url, callback);
                        notifySuccess(callback, result);
                    }


                } catch (IOException e) {
                    notifyFail(callback, new TranslateException(TranslateException.REASON_HTTPFAIL, e));
                } catch (TranslateException ex) {
                    notifyFail(callback, ex);
                } catch (RuntimeException e) {
                    notifyFail(callback, new TranslateException(TranslateException.REASON_PARSE_EX, e));
                }
            }
        });
    }

    @NonNull
    private NovelTextInfo fetchTextContent(String url, final LoadCallback callback) throws IOException {
        notifyProcess(callback, PROCESS.FETCH_CONTENT_START);
        // Fetch time covers only the HTTP request and response check; parse time starts at rule
        // lookup, so the two add up to less than the total elapsed time.
        long setp1 = System.currentTimeMillis();
        HtmlResult htmlResult = HttpUtils.requestManualHandleRedirect(url, getUserAgent(url));
        checkResponse(htmlResult);
        long setp2 = System.currentTimeMillis();
        notifyProcess(callback, PROCESS.FETCH_CONTENT_END);

        long fetchTime = setp2 - setp1;
        long setp3, setp4;

        NovelTextInfo textInfo = new NovelTextInfo();
        setp3 = System.currentTimeMillis();
        // Rule lookup uses both the requested URL and the post-redirect URL, so the response must
        // be fetched before a rule can be chosen.
        NovelTextRule rule = findTextRule(url, htmlResult);
        if (rule == null) {
            TranslateException e = new TranslateException(TranslateException.REASON_RULE_NOT_FOUND);
            // Each failure after the fetch carries the network time on the exception, so a caller
            // can still see how long the request took.
            e.fetchTime = fetchTime;
            throw e;
        }

        notifyProcess(callback, PROCESS.CLEAN_HTML_START);
        TagNode bodyNode = contentParser.cleanHtml(htmlResult);
        notifyProcess(callback, PROCESS.CLEAN_HTML_END);


        notifyProcess(callback, PROCESS.CREATE_DOM_START);
        Document document = contentParser.createDocument(bodyNode, htmlResult.encoding);
        notifyProcess(callback, PROCESS.CREATE_DOM_END);

        if (document == null) {
            TranslateException e = new TranslateException(TranslateException.REASON_PARSE_EX);
            e.fetchTime = fetchTime;
            throw e;
        }

        notifyProcess(callback, PROCESS.PARSE_CONTENT_START);
        contentParser.parseText(url, textInfo, rule, document);
        notifyProcess(callback, PROCESS.PARSE_CONTENT_END);

        // An empty extracted body counts as a failure even when the HTTP response and DOM were
        // fine.
        if (TextUtils.isEmpty(textInfo.getNovelContent())) {
            TranslateException e = new TranslateException(TranslateException.REASON_EMPTY_CONTENT);
            e.fetchTime = fetchTime;
            throw e;
        } else {
            setp4 = System.currentTimeMillis();
            textInfo.setFetchUsedTime(fetchTime);
            textInfo.setParseUsedTime(setp4 - setp3);
            return textInfo;
        }
    }

    /**
     * fetch chapter html and parse, throw Exception if fail
     */
    @NonNull
    private NovelChapterInfo fetchChapterContent(String url, final LoadCallback callback) throws IOException {
        notifyProcess(callback, PROCESS.FETCH_CHAPTER_START);

        long setp1 = System.currentTimeMillis();
        HtmlResult htmlResult = HttpUtils.requestManualHandleRedirect(url, getUserAgent(url));
        checkResponse(htmlResult);
        long setp2 = System.currentTimeMillis();
        notifyProcess(callback, PROCESS.FETCH_CHAPTER_END);

        long fetchTime = setp2 - setp1;
        long setp3, setp4;
        setp3 = System.currentTimeMillis();
        ChapterRule rule = findChapterRule(url, htmlResult);
        NovelChapterInfo chapterInfo = new NovelChapterInfo();
        // The URL is set before the rule check, although on a rule miss this object is discarded
        // with the exception.
        chapterInfo.setUrl(url);
        if (rule == null) {
            TranslateException e = new TranslateException(TranslateException.REASON_RULE_NOT_FOUND);
            e.fetchTime = fetchTime;
            throw e;
        }

        notifyProcess(callback, PROCESS.CLEAN_HTML_START);
        TagNode bodyNode = contentParser.cleanHtml(htmlResult);
        notifyProcess(callback, PROCESS.CLEAN_HTML_END);

        notifyProcess(callback, PROCESS.CREATE_DOM_START);
        Document document = contentParser.createDocument(bodyNode, htmlResult.encoding);
        notifyProcess(callback, PROCESS.CREATE_DOM_END);

        if (document == null) {
            TranslateException e = new TranslateException(TranslateException.REASON_PARSE_EX);
            e.fetchTime = fetchTime;
            throw e;
        }

        notifyProcess(callback, PROCESS.PARSE_CHAPTER_START);
        parseChapterInfo(url, chapterInfo, rule, htmlResult, document, callback);
        notifyProcess(callback, PROCESS.PARSE_CHAPTER_END);

        setp4 = System.currentTimeMillis();
        chapterInfo.setFetchUsedTime(fetchTime);
        chapterInfo.setParseUsedTime(setp4 - setp3);
        return chapterInfo;
    }

    @NonNull
    private NovelChapterInfo parseChapterInfo(String url, NovelChapterInfo chapterInfo, ChapterRule rule, HtmlResult htmlResult, Document document, LoadCallback callback) {
        try {
            // parseNovelInfo must run first because fetchChapterList builds its API query from the
            // name and author this step stores on chapterInfo.
            ChapterRule newRule = contentParser.parseNovelInfo(chapterInfo, rule, document);
            Pair<String, List<NovelChapterInfo.Chapter>> pair = fetchChapterList(url, chapterInfo);
            chapterInfo.setNovelId(pair.first);
            List<NovelChapterInfo.Chapter> chapterList = pair.second;
            // The API list wins when it has any chapters; the page is parsed for chapters only
            // when the API yields none.
            if (ListUtils.isNotEmpty(chapterList)) {
                chapterInfo.setChapterList(chapterList);
            } else {
                HtmlResult newPage = null;
                if (newRule.chapterUrlRule != null) {
                    // With a secondary-page rule, the chapter list is read from a page whose URL
                    // is derived from this one, and that response goes through the same status and
                    // empty-body checks.
                    String newUrl = buildFetchUrl(url, newRule.chapterUrlRule);
                    String userAgent = getUserAgent(newUrl);
                    newPage = HttpUtils.requestManualHandleRedirect(newUrl, userAgent);

                    checkResponse(newPage);

                    //重新取原页面对应的规则
                    newRule = findChapterRule(url, htmlResult);
                }
                if (newPage != null) {
                    //走fetchUrl
                    notifyProcess(callback, PROCESS.CLEAN_HTML_START);
                    TagNode newBodyNode = contentParser.cleanHtml(newPage);
                    notifyProcess(callback, PROCESS.CLEAN_HTML_END);

                    notifyProcess(callback, PROCESS.CREATE_DOM_START);
                    Document newDocument = contentParser.createDocument(newBodyNode, newPage.encoding);
                    notifyProcess(callback, PROCESS.CREATE_DOM_END);

                    newRule = contentParser.parseChapters(newPage.finalUrl, chapterInfo, newRule, newDocument);
                } else {
                    //根据当前页获取
                    newRule = contentParser.parseChapters(htmlResult.finalUrl, chapterInfo, rule, document);
                }
            }
            // The site is taken from whichever rule the final parsing step returned.
            chapterInfo.setSite(newRule.site);

            notifyProcess(callback, PROCESS.PARSE_CHAPTER_END);
            return chapterInfo;
        } catch (TranslateException e) {
            // Rethrown unchanged so a manual interrupt or HTTP status code is not rewrapped by the
            // catch-all below.
            throw e;
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it must be caught first to get the
            // timeout reason rather than the generic HTTP failure.
            throw new TranslateException(TranslateException.REASON_TIMEOUT, e);
        } catch (IOException e) {
            throw new TranslateException(TranslateException.REASON_HTTPFAIL, e);
        } catch (Exception e) {
            throw new TranslateException(TranslateException.REASON_PARSE_EX, e);
        }
    }


    /**
     * Never throws: any failure is printed and the pair holds whatever was gathered, so the id may
     * be null and the list may be only the cached chapters or empty. Example: with 120 cached
     * chapters the query sends offset=120, and new chapters are appended only when status is
     * append.
     */
    private Pair<String, List<NovelChapterInfo.Chapter>> fetchChapterList(String url, NovelChapterInfo chapterInfo) {
        String novelId = null;
        List<NovelChapterInfo.Chapter> chapterList = null;
        try {
            if (chapterCache != null) {
                // Without a cache, or with no entry for this URL, the offset is 0 and the API is
                // asked for the whole list.
                chapterList = chapterCache.get(url) == null ? null : chapterCache.get(url).getChapterList();
            }
            if (chapterList == null) {
                chapterList = new ArrayList<>();
            }

            String chapterApi = "http://novel-api.example/data/chapter/book";
            int offset = chapterList.size();
            String bookName = chapterInfo.getName();
            String author = chapterInfo.getAuthor();
            String host = UrlUtils.getHost(url);
            String finalUrl = chapterApi + "?title=" + encodeQueryParam(bookName) + "&author=" + encodeQueryParam(author) + "&host=" + encodeQueryParam(host) + "&offset=" + offset;
            HttpURLConnection httpURLConnection = HttpUtils.getDefaultConnection(finalUrl, null);
            httpURLConnection.connect();
            InputStream inputStream = httpURLConnection.getInputStream();
            String jsonResult = IOUtils.inputStream2String(inputStream, "utf-8");
            if (!TextUtils.isEmpty(jsonResult)) {
                JSONObject json = new JSONObject(jsonResult);
                JSONArray chapters = json.getJSONArray("chapters");
                novelId = json.getString("novelid");
                String status = json.getString("status");
                if (status.equals("append")) {
                    for (int i = 0; i < chapters.length(); i++) {
                        JSONObject chapter = chapters.getJSONObject(i);
                        String chapterName = chapter.getString("ch_name");
                        String chapterUrl = chapter.getString("ch_url");
                        chapterList.add(new NovelChapterInfo.Chapter(chapterName, chapterUrl));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Pair<>(novelId, chapterList);
    }

    private static String encodeQueryParam(String value) throws UnsupportedEncodingException {
        // String.valueOf turns a null name or author into the text null rather than throwing;
        // URLEncoder encodes a space as a plus sign.
        return URLEncoder.encode(String.valueOf(value), "utf-8");
    }

    private String getUserAgent(String url) {
        String userAgent;
        if (url.startsWith("http://www") || url.startsWith("www")) {
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";
        } else {
            userAgent = "Mozilla/5.0 (Linux; Android 5.1.1; SM-G9280 Build/LMY47X; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.121 Mobile Safari/537.36 ";
        }
        return userAgent;
    }

    private String buildFetchUrl(String url, @NonNull ChapterRule.ChapterUrlRule rule) {

        // Passes the rule's regex, the page URL and the fetch_url template to UrlUtils, which
        // returns the secondary page address.
        return UrlUtils.replaceUrlParams(rule.regex, url, rule.fetchUrl);
    }

    /**
     * 调用该方法后，会在规则更新线程池中更新
     */
    public void updateRulesFromRemote() {
        if (updateExecutor == null) {
            throw new IllegalStateException("mUpdateRulesExecutorService cannot be null");
        }
        // Returns at once; the rule download runs on the update executor, and nothing is reported
        // back to the caller.
        updateExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ruleStore.updateFromRemote();
            }
        });
    }

    private void checkResponse(HtmlResult htmlResult) throws IOException {
        // Any status outside 200 to 299 becomes a TranslateException whose reason is the status
        // code itself, for example 404, which the reason-message lookup reports as a bad HTTP
        // code.
        if (htmlResult.finalRespCode >= 300 || htmlResult.finalRespCode < 200) {
            throw new TranslateException(htmlResult.finalRespCode);
        }
        if (TextUtils.isEmpty(htmlResult.html)) {
            // An empty body with a good status is raised as IOException, which load and
            // parseChapterInfo map to the HTTP failure reason.
            throw new IOException("html is empty");
        }
    }

    /**
     * return null if cannot find rule
     */
    private @Nullable
    NovelTextRule findTextRule(String url, HtmlResult htmlResult) {
        NovelTextRule textRule = ruleStore.getTextRule(url);
        // After a redirect, a rule for the final URL takes precedence; the requested URL's rule is
        // kept only if none matches the final one.
        if (htmlResult.hasRedirect) {
            NovelTextRule redirectRule = ruleStore.getTextRule(htmlResult.finalUrl);
            if (redirectRule != null) {
                textRule = redirectRule;
            }
        }

        return textRule;
    }

    @Nullable
    private ChapterRule findChapterRule(String url, HtmlResult htmlResult) {
        ChapterRule chapterRule = ruleStore.getChapterRule(url);
        if (htmlResult.hasRedirect) {
            ChapterRule redirectRule = ruleStore.getChapterRule(htmlResult.finalUrl);
            if (redirectRule != null) {
                chapterRule = redirectRule;
            }
        }

        return chapterRule;
    }

    private void notifySuccess(final LoadCallback callback, final NovelTextInfo result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private void notifySuccess(final LoadCallback callback, final NovelChapterInfo result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private void notifyFail(final LoadCallback callback, final TranslateException exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(exception);
            }
        });
    }

    private void notifyProcess(final LoadCallback callback, final int process) {
        // Asked synchronously on the worker thread before each stage, so returning true stops the
        // work before that stage runs; the thrown interrupt reaches onFail through load's catch
        // blocks.
        if (callback.shouldInterruptOnProcess(process)) {
            throw new TranslateException(TranslateException.REASON_MANUAL_INTERRUPT);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProcess(process);
            }
        });
    }
}
