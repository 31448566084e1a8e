/*
 * Drives the app's web-page screens under Robolectric, checking their title views and the shadow
 * WebView. Most tests have a plain caller activity invoke a static launch helper, capture the
 * intent it starts and build the named activity from that intent. The stub server is started once
 * for the class, and the screens fetch pages and translation rules from it. The original-page test
 * walks one screen through hand-fired WebViewClient callbacks and main-looper idling, so each step
 * depends on the state the earlier ones left. The last tests use a minimal subclass of the
 * title-bar base activity and a bare BrowserTitleBarWebView.
 */
package com.evrovan.lightreader.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrovan.lightreader.Await;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.view.titlebar.CommonTitleBar;
import com.evrovan.lightreader.view.titlebar.CommonTitleBarBean;
import com.evrovan.lightreader.view.webview.BrowserTitleBarWebView;
import com.evrovan.stub.StubServer;
import com.evrovan.translator.core.NovelTranslator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The topic, detail, common and original-page screens, opened through their goXxx helpers. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Already carries a query string, so the expected loaded URL appends the source marker with &
     * rather than ?.
     */
    private static final String TOPIC = "http://light.reader.example/pages/topic.html?id=7";
    /**
     * A chapter URL that the fetched translator rules accept; the next chapter used later differs
     * only in its last number.
     */
    private static final String CHAPTER = "http://www.qushuba.com/shu34/6315340.html";

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Works for a helper that starts one activity from the caller. The class comes from the
     * captured intent's component, so T is unchecked and a wrong target type surfaces as a
     * ClassCastException at the caller's assignment. If the helper starts nothing,
     * getNextStartedActivity returns null and the call throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Consumer<Activity> go) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        go.accept(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Reads a TextView's text by id; a view of another type throws ClassCastException.
     */
    private static String title(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static ShadowWebView web(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview));
    }

    @Test
    public void topicLoadsItsPageFromNine() throws Exception {
        // The screen is expected to show the given title and to load the URL with &from=9
        // appended.
        Activity topic = open(c -> NovelTopicActivity.goToTopicActivity(c, TOPIC, "专题"));
        assertEquals("专题", title(topic, R.id.tv_title_middle));
        assertEquals(TOPIC + "&from=9", web(topic).getLastLoadedUrl());
        // A null title falls back to the topic string resource.
        Activity untitled = open(c -> NovelTopicActivity.goToTopicActivity(c, TOPIC, null));
        assertEquals(untitled.getString(R.string.topic), title(untitled, R.id.tv_title_middle));
    }

    @Test
    public void detailTitleBarTurnsOpaqueAfterFiftyPixels() throws Exception {
        String url = "http://light.reader.example/pages/detail.html?id=1";
        // With an empty title, the link view shows the URL itself.
        Activity detail = open(c -> NovelDetailActivity.goToDetailActivity(c, url, ""));
        assertEquals(url, title(detail, R.id.tv_topic_link));
        View bar = detail.findViewById(R.id.ll_topic_title);
        WebView page = detail.findViewById(R.id.webview);
        // 51 pixels is past the 50-pixel threshold, so the bar turns white and the link black.
        page.scrollTo(0, 51);
        assertEquals(Color.WHITE, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) detail.findViewById(R.id.tv_topic_link)).getCurrentTextColor());
        // Exactly 50 counts as not past the threshold, so the transparent bar and white text come
        // back.
        page.scrollTo(0, 50);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) detail.findViewById(R.id.tv_topic_link)).getCurrentTextColor());
    }

    @Test
    public void commonWebViewShowsTheTitleOrTheUrl() throws Exception {
        String url = "http://light.reader.example/pages/declaration.html";
        Activity titled = open(c -> CommonWebViewActivity.goActivity(c, url, "免责声明"));
        assertEquals("免责声明", title(titled, R.id.tv_title_middle));
        assertEquals(url, web(titled).getLastLoadedUrl());
        // A null title falls back to the URL.
        Activity untitled = open(c -> CommonWebViewActivity.goActivity(c, url, null));
        assertEquals(url, title(untitled, R.id.tv_title_middle));
    }

    @Test
    public void originalPageOffersReadingModeForTranslatablePages() throws Exception {
        // The rules are fetched first so that CHAPTER counts as translatable when the screen
        // opens; Await polls until canTranslate says so.
        NovelTranslator.getInstance().updateRulesFromRemote();
        Await.until("rules", () -> NovelTranslator.getInstance().canTranslate(CHAPTER));
        // Resets the TRANS_SHOW preference before opening; the test then expects the reading-mode
        // popup on the first translatable page.
        NovelLightPreference.getInstance().putBoolean(NovelLightPreference.TRANS_SHOW, false);
        // The third argument is extra data that the reading button later passes on unchanged.
        Activity page = open(c -> TranslateOnlineHelper.openOriginalPage(c, CHAPTER, "{\"id\":\"1\"}"));
        WebView webView = page.findViewById(R.id.webview);
        WebViewClient client = web(page).getWebViewClient();
        assertEquals(CHAPTER, web(page).getLastLoadedUrl());
        assertEquals(CHAPTER, title(page, R.id.tv_title_middle));
        View button = page.findViewById(R.id.tv_goto_novel_reader);
        View popup = page.findViewById(R.id.view_popshow);

        // The shadow WebView fires no client callbacks itself, so onPageStarted is called by hand;
        // idling 300 ms lets the delayed posts run.
        client.onPageStarted(webView, CHAPTER, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, popup.getVisibility());
        client.onPageFinished(webView, CHAPTER); // posts the popup again
        // Closing after that post and then idling shows that the close wins over the queued show.
        page.findViewById(R.id.im_pop_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, popup.getVisibility()); // closed stays closed
        // The button starts NovelTranslateActivity with the current URL and the extra data from
        // the opening call.
        button.performClick();
        Intent reader = shadowOf(page).getNextStartedActivity();
        assertEquals(NovelTranslateActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(CHAPTER, reader.getStringExtra(NovelTranslateActivity.INTENT_KEY_URL));
        assertEquals("{\"id\":\"1\"}", reader.getStringExtra(NovelTranslateActivity.INTENT_KEY_EXTRADATA));

        String other = "http://light.reader.example/pages/index.html";
        // A URL the rules do not match is left to the WebView (false). The title still changes at
        // once, and the reading button hides when that page starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, other));
        assertEquals(other, title(page, R.id.tv_title_middle));
        client.onPageStarted(webView, other, null);
        assertEquals(View.GONE, button.getVisibility());

        String next = "http://www.qushuba.com/shu34/6315341.html";
        // A matching chapter URL is intercepted (true) and loaded by the screen itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, next));
        assertEquals(next, web(page).getLastLoadedUrl());
        client.onPageStarted(webView, next, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, popup.getVisibility()); // shown once only

        // With two history entries, back goes through the WebView: there is one goBack call and
        // the activity keeps running. The close icon then finishes it.
        web(page).pushEntryToHistory(CHAPTER);
        web(page).pushEntryToHistory(next);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.findViewById(R.id.im_title_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void originalPageLoadsItsUrlAgainWhenRecreated() throws Exception {
        // Built by hand rather than through open, because recreate needs the ActivityController;
        // here the extra data is null.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TranslateOnlineHelper.openOriginalPage(caller, CHAPTER, null);
        ActivityController<NovelWebViewActivity> page =
                Robolectric.buildActivity(NovelWebViewActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        page.recreate(); // e.g. rotation: the manager gives back the earlier fragment
        // The recreated activity has loaded the chapter URL again.
        assertEquals(CHAPTER, web(page.get()).getLastLoadedUrl());
    }

    /** A page on the title-bar web view base (TitleBarWebViewActivity), which has no screen of its own. */
    public static class TitleBarPage extends CommonTitleBarWebViewActivity {
        /**
         * Builds a default-type title bar inside the given container, passing the activity as both
         * the first and the third argument.
         */
        @Override
        protected CommonTitleBar initTitleBar(FrameLayout container) {
            return new CommonTitleBar(this, CommonTitleBar.Type.defaulted, this, container);
        }

        /**
         * Menu clicks are ignored; no test here uses the menu.
         */
        @Override
        public void onMenuItemClick(CommonTitleBarBean.MenuType type) {
        }
    }

    @Test
    public void titleBarPageLoadsTheUrlOfANewIntent() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens on TOPIC, then builds a second intent for another URL and delivers it to the same
        // instance through newIntent.
        TitleBarWebViewActivity.gotoTitleBarWebViewActivity(caller, TitleBarPage.class, TOPIC);
        ActivityController<TitleBarPage> page =
                Robolectric.buildActivity(TitleBarPage.class, shadowOf(caller).getNextStartedActivity()).setup();
        String other = "http://light.reader.example/pages/declaration.html";
        TitleBarWebViewActivity.gotoTitleBarWebViewActivity(caller, TitleBarPage.class, other);
        page.newIntent(shadowOf(caller).getNextStartedActivity());
        // The page's WebView is expected as the first child of this container.
        ViewGroup container = page.get().findViewById(R.id.fl_webview_container);
        assertEquals(other, shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void titleBarWebViewGoesBackToTheEarlierPageAndItsTitle() {
        // A bare view on a plain activity; its history is filled through the shadow rather than by
        // loading pages.
        BrowserTitleBarWebView view = new BrowserTitleBarWebView(Robolectric.buildActivity(Activity.class).setup().get());
        ShadowWebView history = shadowOf(view);
        String[] urls = new String[4];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = "http://light.reader.example/pages/topic.html?id=" + i;
        }
        history.pushEntryToHistory(urls[0]); // untitled
        history.pushEntryToHistory(urls[1]);
        view.setCustomTitle(urls[1], "one");
        // tryGoBack returns true while an earlier entry exists; going back from urls[1] reports
        // urls[0] as current.
        assertTrue(view.tryGoBack());
        assertEquals(urls[0], view.getUrlCurr());

        // After that, two titled entries are pushed and one step back is taken, which should
        // restore the title set for urls[2].
        history.pushEntryToHistory(urls[2]);
        view.setCustomTitle(urls[2], "two");
        history.pushEntryToHistory(urls[3]);
        view.setCustomTitle(urls[3], "three");
        assertTrue(view.tryGoBack());
        assertEquals("two", view.getCustomTitle());
    }
}
