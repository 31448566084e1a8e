/*
 * Tests the two screens under temp/: a grid of sites that opens pages in BrowserActivity, and that
 * browser with its address bar, refresh and navigation icons. Screens are started through their
 * static launchers and built from the captured intent. Closing is asserted only after
 * idleWithFocus, because the finish is expected to follow delayed work that needs a focused view.
 */
package com.evrovan.lightreader.temp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older temp/ screens: the site grid and the address-bar browser. */
@RunWith(RobolectricTestRunner.class)
public class TempScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Returns null when the activity started nothing.
     */
    private static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Robolectric's activity reports no focused view and its WebView cannot take the focus: the
     * window's focused view, or else the page, stands in for the delayed keyboard hiding.
     */
    private static void idleWithFocus(Activity page) {
        View focused = page.getWindow().getDecorView().findFocus();
        shadowOf(page).setCurrentFocus(focused != null ? focused : page.findViewById(R.id.webview));
        // Runs 100 ms of delayed main-looper work once a focused view is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static BrowserActivity browser(Intent intent) {
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void gridShowsTheEightSitesAndOpensOneInTheBrowser() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.goActivity(caller);
        MainActivity grid = Robolectric.buildActivity(MainActivity.class, started(caller)).setup().get();
        GridView sites = grid.findViewById(R.id.temp_gv_website);
        String[] names = grid.getResources().getStringArray(R.array.temp_website_name);
        // Eight cells, each showing the name at the same index of the string array and a non-null
        // logo.
        assertEquals(8, sites.getAdapter().getCount());
        for (int i = 0; i < 8; i++) {
            View cell = sites.getAdapter().getView(i, null, sites);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.tv_website_name)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.iv_website_logo)).getDrawable());
        }
        // Clicking the second cell opens the browser at the second site's address.
        sites.performItemClick(sites.getAdapter().getView(1, null, sites), 1, 0);
        BrowserActivity page = browser(started(grid));
        assertEquals("http://www.37zw.com/", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // The search link opens the browser with the input focused and the button reading cancel;
        // tapping it finishes the browser once delayed work runs.
        grid.findViewById(R.id.temp_tv_search).performClick();
        BrowserActivity keyword = browser(started(grid));
        TextView cancel = keyword.findViewById(R.id.tv_browser_search);
        assertTrue(keyword.findViewById(R.id.et_browser_input).hasFocus());
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        idleWithFocus(keyword);
        assertTrue(keyword.isFinishing());
    }

    @Test
    public void browserLoadsAddressesSearchesTextAndNavigates() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone's screen
        BrowserActivity.goActivity(caller, "http://www.qushuba.com/");
        BrowserActivity page = browser(started(caller));
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        EditText input = page.findViewById(R.id.et_browser_input);
        View refresh = page.findViewById(R.id.iv_browser_refresh);
        TextView search = page.findViewById(R.id.tv_browser_search);
        input.requestFocus(); // the bar shows the address, ready to be typed over
        assertEquals("http://www.qushuba.com/", input.getText().toString());
        input.setText("www.x81zw.com");
        assertEquals("搜索", search.getText().toString());
        search.performClick();
        assertEquals("http://www.x81zw.com", web.getLastLoadedUrl());
        input.setText("斗破苍穹");
        // Text that is not an address, sent through the IME search action, loads the search prefix
        // plus the Uri-encoded text.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(BrowserActivity.SOGOU_SEARCH + Uri.encode("斗破苍穹"), web.getLastLoadedUrl());

        refresh.performClick(); // clears the bar while typing
        assertEquals("", input.getText().toString());
        input.clearFocus(); // the page takes the focus (Robolectric's WebView cannot)
        refresh.performClick(); // and reloads the page when not typing
        assertEquals(1, web.getReloadInvocations());
        web.getWebViewClient().onPageStarted(webView, "http://www.x81zw.com", null);
        refresh.performClick(); // a page that is loading is stopped, not reloaded
        assertEquals(1, web.getReloadInvocations());
        // Finishes the load so that the loading state does not affect the navigation checks below.
        web.getWebViewClient().onPageFinished(webView, "http://www.x81zw.com");

        // Two history entries: back, forward and back move between them, and a further back with
        // no earlier entry finishes the browser.
        web.pushEntryToHistory("http://www.qushuba.com/");
        web.pushEntryToHistory("http://www.x81zw.com");
        View back = page.findViewById(R.id.iv_navigation_back);
        back.performClick();
        assertEquals("http://www.qushuba.com/", webView.getUrl());
        page.findViewById(R.id.iv_navigation_forward).performClick();
        assertEquals("http://www.x81zw.com", webView.getUrl());
        back.performClick();
        back.performClick(); // no page left: the browser closes
        idleWithFocus(page);
        assertTrue(page.isFinishing());
    }
}
