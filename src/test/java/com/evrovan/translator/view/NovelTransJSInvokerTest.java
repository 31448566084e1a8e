/*
 * Drives the reader's JavaScript invoker against the stub server and checks what it reports back.
 * Translation rules are fetched first, and the test waits until they cover the chapter URL.
 * Entering that chapter then fires the content and chapter-list callbacks on the inner Context,
 * which only records them into the test's fields. The test checks those fields, the page loaded
 * into the WebView, and the failure reported when it turns past the final chapter.
 */
package com.evrovan.translator.view;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.evrovan.lightreader.Await;
import com.evrovan.stub.StubServer;
import com.evrovan.translator.core.DefaultLocalStorage;
import com.evrovan.translator.core.NovelChapterInfo;
import com.evrovan.translator.core.NovelTextInfo;
import com.evrovan.translator.core.NovelTranslator;
import com.evrovan.translator.core.TranslateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NovelTransJSInvokerTest {
    /**
     * Written by the Context callbacks and read by the test after polling; mFail is shared by the
     * content and chapter-list failure callbacks.
     */
    private NovelTextInfo mShown;
    private NovelChapterInfo mChapters;
    private TranslateException mFail;
    private PageType mFailPage;

    @Test
    public void entersAChapterAndCannotTurnPastTheLast() throws Exception {
        // Starts the stub server that answers the HTTP requests the translator makes, so rules and
        // book pages come from it.
        StubServer.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        NovelTranslator translator = NovelTranslator.getInstance();
        translator.init(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), new DefaultLocalStorage(activity), true, true, "key");
        translator.updateRulesFromRemote();
        String last = "http://www.x81zw.com/book/0/155/140877.html";
        // Rules are fetched in the background, so this polls until they cover the chapter URL;
        // entering any earlier could find no rule for the site.
        Await.until("rules", () -> translator.canTranslate(last));

        NovelTransJSInvoker.WebViewInterface reader = new NovelTransJSInvoker(new Context(activity)).getWebViewInterface();
        reader.enter(last, null);
        // Only the chapter list is awaited, yet mShown is read straight after, so the test relies
        // on the content callback having arrived by then.
        Await.until("chapter list", () -> mChapters != null);
        assertEquals(last, mShown.getCurrChapter());
        // The chapter is loaded with loadDataWithBaseURL, using the chapter URL as its base so
        // relative links in the page resolve against it.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals(last, page.baseUrl);
        assertTrue(page.data, page.data.contains("<h1 class=\"title\">第4章 风起</h1>")
                && page.data.contains("<p>《盗墓笔记》第4章 风起，第1段。"));
        // The book has four chapters and the entered URL is the final one, which is why the next
        // turn below must fail.
        assertEquals(4, mChapters.getChapterList().size());
        assertEquals("http://www.x81zw.com/book/0/155/", mChapters.getUrl());

        // The assertions follow with no wait, so the failure for the NEXT page must be delivered
        // before loadNextChapter returns.
        reader.loadNextChapter();
        assertEquals(PageType.NEXT, mFailPage);
        assertEquals(TranslateException.REASON_CANNOT_TURNPAGE, mFail.reason);
    }

    /**
     * Non-static, so each callback writes straight into the enclosing test's fields.
     */
    private class Context implements NovelTransContext {
        private final Activity mActivity;

        Context(Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public ActivityContext getActivityContext() {
            // Reports an activity that is never finishing or destroyed and is always in front, so
            // the invoker never stops for lifecycle reasons.
            return new ActivityContext() {
                public boolean isDestroyed2() {
                    return false;
                }

                public boolean isFinishOrDestroy() {
                    return false;
                }

                public boolean isActiveInFront() {
                    return true;
                }

                @NonNull
                public Activity getActivity() {
                    return mActivity;
                }

                public int getHeaderHeight() {
                    return 44;
                }
            };
        }

        /**
         * Returning false lets every load go ahead instead of being taken over by the host.
         */
        public boolean shouldInterceptLoad(String url, PageType pageType) {
            return false;
        }

        public void onLoadContentSuccess(@NonNull NovelTextInfo info, PageType pageType) {
            mShown = info;
        }

        public void onLoadContentFail(String url, PageType pageType, TranslateException e) {
            mFailPage = pageType;
            mFail = e;
        }

        public void onLoadChapterListSuccess(@NonNull NovelChapterInfo info) {
            mChapters = info;
        }

        /**
         * Stores into the same field as a content failure but leaves mFailPage untouched.
         */
        public void onLoadChapterListFail(String url, TranslateException e) {
            mFail = e;
        }

        /**
         * The remaining callbacks are not needed by this test and do nothing.
         */
        public void openChapterList(String url, String extraData) {
        }

        public void onControlBarStatus(boolean show) {
        }

        public void openBookrack() {
        }

        public void onCountEvent(String eventName) {
        }

        public void onEnumEvent(String key, String value) {
        }

        public void onCustomEvent(String action, String info) {
        }

        public void onProcess(String url, int process) {
        }
    }
}
