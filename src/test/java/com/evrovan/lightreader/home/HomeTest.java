/*
 * Runs the app's start and home flows under Robolectric against StubServer. These cover splash to
 * gender choice or home, gender choice to the recommend tab, tab switching and back handling in
 * MainActivity, the web tabs' error page and pull-to-refresh, and the delayed upgrade check.
 * FreshInstall.reset() and clearing the stub's request record run both before and after each test,
 * so stored preferences and recorded requests do not carry over between tests. Home intents come
 * from MainActivity.goActivity itself through home(), and tabs are found by fragment tag. Waits on
 * background work poll with Await.until and then drain the main looper so that answers posted back
 * can run.
 */
package com.evrovan.lightreader.home;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evrovan.bqdatacollect.BQAnalysisConfig;
import com.evrovan.lightreader.Await;
import com.evrovan.lightreader.FreshInstall;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.JSInvoker;
import com.evrovan.lightreader.view.SwipeRefreshLayoutCompat;
import com.evrovan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, gender choice, home tabs, web tabs and the upgrade check, as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Preference key polled for the push token that the Application's init writes.
     */
    private static final String TOKEN = "uemng_push_device_token";
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    @After
    public void freshInstall() throws Exception {
        FreshInstall.reset();
        StubServer.start().clearReceived();
    }

    /**
     * Calls goActivity on a ContextWrapper whose startActivity only records the intent. The test
     * thus gets the exact intent the app would send, with its tab and reload extras, without
     * starting anything. It returns null if goActivity starts nothing.
     */
    private static Intent home(Context context, int tab, boolean reload) {
        Intent[] started = new Intent[1];
        MainActivity.goActivity(new android.content.ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                started[0] = intent;
            }
        }, tab, reload);
        return started[0];
    }

    /**
     * Fragments are looked up by their class name as tag. Null means the tab was never created.
     */
    private static Fragment tab(MainActivity main, Class<?> type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /**
     * Returns the shadow of the WebView inside a tab's view, which records loaded URLs, history
     * entries and reload or goBack calls. The tab must already have a view, or this throws.
     */
    private static ShadowWebView web(MainActivity main, Class<?> type) {
        return shadowOf((android.webkit.WebView) tab(main, type).getView().findViewById(R.id.webview));
    }

    /**
     * A tab counts as shown only when its fragment exists, is added and is not hidden.
     */
    private static boolean shown(MainActivity main, Class<?> type) {
        Fragment f = tab(main, type);
        return f != null && f.isAdded() && !f.isHidden();
    }

    /**
     * Sets the shadow ConnectivityManager's active network to Wi-Fi, either fully connected or
     * fully disconnected, in both its detailed and coarse state. In J4 this decides whether the
     * web tab shows its error page.
     */
    private void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    // J1
    @Test
    public void firstLaunchAsksGenderLaterLaunchOpensHome() throws Exception {
        // On the first run the splash is expected to finish and go to SexSelectActivity, because
        // sex_is_select is not yet stored.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(SexSelectActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // the Application's init: push token stored, BQ files up to 2 MB
        Await.until("push token", () -> NovelLightPreference.getInstance().getString(TOKEN, "").length() > 0);
        // MAX_FILE_LENGTH is read by reflection. 2 * 1024 * 1024 = 2097152 bytes.
        assertEquals(2 * 1024 * 1024, (int) ReflectionHelpers.getStaticField(BQAnalysisConfig.class, "MAX_FILE_LENGTH"));

        // With the gender marked as chosen, the same launcher intent leads to MainActivity
        // instead.
        NovelLightPreference.getInstance().putBoolean("sex_is_select", true);
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the home screen asks for the reading-mode rules with the translator's app key
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // The rules request runs off the main thread, so the test polls the stub's record for the
        // novel-api host and only then reads the appkey parameter of the first request.
        Await.until("rules request", () -> !StubServer.start().received("novel-api.example").isEmpty());
        assertEquals("YOUR_TRANSLATOR_APP_KEY", StubServer.start().received("novel-api.example").get(0).params.get("appkey"));
    }

    // J2
    @Test
    public void genderChoiceIsStoredAndOpensRecommend() {
        // Tapping the girl image is expected to store SEX_GIRL and the chosen flag, finish the
        // screen, and start MainActivity on TAB_RECOMMEND with reload set.
        SexSelectActivity choice = Robolectric.buildActivity(SexSelectActivity.class).setup().get();
        choice.findViewById(R.id.im_sex_girl).performClick();
        NovelLightPreference preference = NovelLightPreference.getInstance();
        assertEquals(SexSelectActivity.SEX_GIRL, preference.getInt("sex_result", -1));
        assertTrue(preference.getBoolean("sex_is_select", false));
        assertTrue(choice.isFinishing());

        Intent next = shadowOf(choice).getNextStartedActivity();
        assertEquals(MainActivity.TAB_RECOMMEND, next.getIntExtra(MainActivity.KEY_TAB_JUMP, -1));
        assertTrue(next.getBooleanExtra(MainActivity.KEY_TAB_RELOAD, false));
        // Only create and start are run; by then the recommend tab is expected to be shown with
        // its page loaded.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).create().start();
        assertTrue(shown(controller.get(), RecommendFragment.class));
        assertEquals(ApiConsts.URL_RECOMMEND, web(controller.get(), RecommendFragment.class).getLastLoadedUrl());
    }

    // J3
    @Test
    public void tabsSwitchFollowExtrasAndBackStepsBackInRecommend() {
        // Starting on TAB_RANK builds only that tab, so the recommend fragment lookup returns
        // null.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home(app, MainActivity.TAB_RANK, false)).setup();
        MainActivity main = controller.get();
        assertTrue(shown(main, RankFragment.class));
        assertNull(tab(main, RecommendFragment.class));
        assertTrue(main.findViewById(R.id.tab_rank).isSelected());

        main.findViewById(R.id.tab_shelf).performClick();
        assertTrue(shown(main, ShelfFragment.class));
        assertFalse(shown(main, RankFragment.class));
        // The selected tab's label is expected to take the text_222222 colour.
        assertEquals(app.getResources().getColor(R.color.text_222222), ((TextView) main.findViewById(R.id.tv_tab_shelf)).getCurrentTextColor());

        // a jump to the recommend tab shows it and asks the page to refresh its shelf
        controller.newIntent(home(app, MainActivity.TAB_RECOMMEND, false));
        assertTrue(shown(main, RecommendFragment.class));
        assertFalse(shown(main, ShelfFragment.class));
        ShadowWebView recommend = web(main, RecommendFragment.class);
        // Without reload the page is not loaded again; the last load is the refreshShelf script
        // call on the existing page.
        assertEquals("javascript:refreshShelf()", recommend.getLastLoadedUrl());

        // with reload it loads the page again
        main.findViewById(R.id.tab_shelf).performClick();
        // Switching away first and then jumping with reload set makes the recommend URL the last
        // load again.
        controller.newIntent(home(app, MainActivity.TAB_RECOMMEND, true));
        assertEquals(ApiConsts.URL_RECOMMEND, recommend.getLastLoadedUrl());

        // back goes back in the page while it can, then leaves
        recommend.pushEntryToHistory(ApiConsts.URL_RECOMMEND);
        recommend.pushEntryToHistory("http://light.reader.example/pages/book.html");
        // With two history entries, the first back press is spent on one goBack in the page and
        // the activity stays. The second press finishes it.
        back(main);
        assertEquals(1, recommend.getGoBackInvocations());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    /**
     * Sends a down and up pair for the back key, as a real key press would, then drains the main
     * looper so any posted work runs.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // J4
    @Test
    public void webTabsLoadTheirPagesAndRetryAfterTheErrorPage() {
        // Offline from the start, the recommend tab shows its error page over an invisible
        // WebView. Its JSInvoker bridge is still attached and pull-to-refresh is enabled.
        online(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home(app, MainActivity.TAB_RECOMMEND, false)).setup().get();
        View page = tab(main, RecommendFragment.class).getView();
        View error = ((android.view.ViewGroup) page.findViewById(R.id.error_page_container)).getChildAt(0);
        ShadowWebView recommend = web(main, RecommendFragment.class);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.webview).getVisibility());
        assertTrue(recommend.getJavascriptInterface("JSInvoker") instanceof JSInvoker);
        assertTrue(page.findViewById(R.id.sr_refresh).isEnabled());

        // A retry while still offline keeps the error page. After going online, the retry hides it
        // and loads the recommend URL.
        error.findViewById(R.id.tv_btn_refresh).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        online(true);
        error.findViewById(R.id.tv_btn_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(ApiConsts.URL_RECOMMEND, recommend.getLastLoadedUrl());

        // pull-to-refresh reloads; the spinner stops when the page's progress ends
        SwipeRefreshLayoutCompat pull = page.findViewById(R.id.sr_refresh);
        // The layout keeps its refresh listener in the private mListener field. The test reads it
        // by reflection and calls onRefresh directly, which is expected to reload the page once.
        pull.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        assertEquals(1, recommend.getReloadInvocations());
        // Progress 100 through the WebChromeClient is expected to stop the spinner, but only after
        // posted work that two seconds of looper time let run.
        recommend.getWebChromeClient().onProgressChanged((android.webkit.WebView) page.findViewById(R.id.webview), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(pull.isRefreshing());

        // The rank tab loads its own URL with the same bridge, but its pull-to-refresh is
        // disabled.
        main.findViewById(R.id.tab_rank).performClick();
        View rank = tab(main, RankFragment.class).getView();
        assertEquals(ApiConsts.URL_RANK, web(main, RankFragment.class).getLastLoadedUrl());
        assertTrue(web(main, RankFragment.class).getJavascriptInterface("JSInvoker") instanceof JSInvoker);
        assertFalse(((SwipeRefreshLayoutCompat) rank.findViewById(R.id.sr_refresh)).isEnabled());
    }

    // J6
    @Test
    public void upgradeDialogOffersTheDownloadOfANewerVersion() throws Exception {
        // The upgrade check waits on the main looper, so three seconds are run before polling for
        // the dialog. Its message is expected to begin with the release notes the stub serves.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home(app, MainActivity.TAB_RECOMMEND, false)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Await.until("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("1. 阅读模式支持更多网站"));
        // The positive button starts an ACTION_VIEW intent for the download link of the newer APK.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/download/lightreader-v1.2.3.apk", download.getDataString());
    }

    @Test
    public void noUpgradeDialogWhenTheAppIsAsNew() throws Exception {
        // Raising the installed versionCode to 1230 is expected to make the offered version not
        // newer, so no dialog may appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1230;
        Robolectric.buildActivity(MainActivity.class, home(app, MainActivity.TAB_RECOMMEND, false)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Await.until("upgrade config read", () -> !StubServer.start().received("updates.example").isEmpty());
        // The request is first seen on the stub. A short sleep and a looper drain then give the
        // answer time to reach the main thread before the check that no dialog exists.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noUpgradeDialogOnAHomeScreenLeftBeforeTheCheck() throws Exception {
        // one screen is left with back and stays finishing, the other is destroyed
        MainActivity left = Robolectric.buildActivity(MainActivity.class, home(app, MainActivity.TAB_RECOMMEND, false)).setup().get();
        // The first screen is left with back and stays finishing.
        back(left);
        assertTrue(left.isFinishing());
        // The second screen goes through pause, stop and destroy before the delayed check can run.
        Robolectric.buildActivity(MainActivity.class, home(app, MainActivity.TAB_RECOMMEND, false)).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Await.until("upgrade config read", () -> !StubServer.start().received("updates.example").isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // only the finishing screen asked, and it shows nothing
        assertEquals(1, StubServer.start().received("updates.example").size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void outOfRangeTabIdsOpenRecommend() {
        // TAB_NONE and 3 are outside the tab ids and are both expected to land on the recommend
        // tab with its button selected.
        for (int id : new int[]{MainActivity.TAB_NONE, 3}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, home(app, id, false)).setup().get();
            assertTrue(shown(main, RecommendFragment.class));
            assertTrue(main.findViewById(R.id.tab_recommend).isSelected());
        }
    }
}
