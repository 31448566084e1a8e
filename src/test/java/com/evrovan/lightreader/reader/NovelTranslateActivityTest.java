/*
 * Drives the reading-mode activity end to end under Robolectric. Chapters are opened through
 * TranslateOnlineHelper, as the app does, and the recorded intent is then built into the real
 * activity. Because loading is asynchronous, checks wait with Await.until on the WebView's last
 * loaded HTML and base URL, the link text, toasts, dialogs, started intents, shelf rows and the
 * event files. The helpers page(), menu() and button() press the same entry points that the page's
 * JavaScript buttons, the overflow menu and the dialogs use. The server records requests, so tests
 * can assert which paths and query parameters were fetched.
 */
package com.evrovan.lightreader.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrovan.bqdatacollect.BQStorage;
import com.evrovan.lightreader.Await;
import com.evrovan.lightreader.FreshInstall;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.home.DebugActivity;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.stub.StubServer;
import com.evrovan.translator.core.NovelTranslator;
import com.evrovan.translator.view.NovelTransJSInvoker;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading mode as the app opens it (TranslateOnlineHelper), on the stand-in's sample novel sites.
 */
@RunWith(RobolectricTestRunner.class)
public class NovelTranslateActivityTest {
    // 趣书吧 book 34 (斗破苍穹, 天蚕土豆): chapters 6315338..6315343; 八一中文网 book 155: 140874..140877
    private static final String QSB = "http://www.qushuba.com/shu34/";
    /**
     * Used only by the boundary test, where its last and first chapters are the ones turned past.
     */
    private static final String X81 = "http://www.x81zw.com/book/0/155/";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; the @Before method below and the tests depend on it for
        // rules, chapters and the chapter list API.
        StubServer.start();
    }

    @Before
    public void likeTheApp() throws Exception {
        FreshInstall.reset();
        // MainActivity fetches the rules at start; auto reading mode is on unless a test says otherwise
        NovelTranslator.getInstance().updateRulesFromRemote();
        Await.until("rules", () -> NovelTranslator.getInstance().canTranslate(QSB + "6315340.html"));
        // Set after the reset so that a test can switch it off again, as the consent test does.
        NovelLightPreference.getInstance().putBoolean("is_auto_trans", true);
    }

    /** Opens a chapter the way the shelf, the pages and the debug links do. */
    private static NovelTranslateActivity open(String url) throws Exception {
        // Robolectric does not start the target activity. The helper only records the intent on
        // this throwaway activity, and start() builds the reader from it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        TranslateOnlineHelper.transSkipPath(from, url, null, NovelTranslateActivity.FROM_SHELF);
        return start(shadowOf(from).getNextStartedActivity());
    }

    private static NovelTranslateActivity start(Intent intent) {
        // Fails early if the helper chose the original web page instead of reading mode.
        assertEquals(NovelTranslateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NovelTranslateActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(Activity reader) {
        return shadowOf((WebView) reader.findViewById(R.id.webview_reader_noveltrans));
    }

    private static String shown(Activity reader) {
        // The base URL of the last loadDataWithBaseURL call identifies which chapter or list is
        // rendered. Before the first load there is none, hence null.
        ShadowWebView.LoadDataWithBaseURL page = web(reader).getLastLoadDataWithBaseURL();
        return page == null ? null : page.baseUrl;
    }

    private static String link(Activity reader) {
        return ((TextView) reader.findViewById(R.id.tv_reader_noveltrans_link)).getText().toString();
    }

    private static void showing(Activity reader, String url) throws Exception {
        // Waiting on both the rendered page and the link text means they agree before the test
        // moves on.
        Await.until(url, () -> url.equals(shown(reader)) && url.equals(link(reader)));
    }

    /** The book's chapter list, loaded after its first chapter. */
    private static void listed(Activity reader) throws Exception {
        // A non-null chapter info is the signal that the list arrived. Tests that use the menu's
        // add or the back prompt wait for it first.
        Await.until("chapter list", () -> page(reader).getWebViewInterface().getCurrNovelChapterInfo() != null);
    }

    /** The page's own buttons call the invoker through the JavaScript name. */
    private static NovelTransJSInvoker page(Activity reader) {
        return (NovelTransJSInvoker) web(reader).getJavascriptInterface(NovelTransJSInvoker.getName());
    }

    private static void toast(int text) throws Exception {
        // Compares the toast against the resource text. The reset afterwards stops the next call
        // from matching this old toast.
        String expected = RuntimeEnvironment.getApplication().getString(text);
        Await.until(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static void menu(Activity reader, int item) {
        reader.findViewById(R.id.iv_reader_noveltrans_more).performClick();
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_menu_container);
        // items and dividers: add to shelf, back to the original page, refresh, chapter feedback
        items.getChildAt(item * 2).performClick();
    }

    private static void button(int id) throws Exception {
        // Waits for a showing dialog and clicks the given view. The reset means a later call, or
        // the assertNull in the back test, cannot see this dialog again.
        Await.until("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        ShadowDialog.reset();
    }

    private static Intent next(Activity activity, Class<?> expected) throws Exception {
        Await.until("started " + expected.getSimpleName(), () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second call waits for the following
        // start rather than returning this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String shelfPosition() {
        List<TransNovelBean> books = ShelfTable.getInstance().getBookList();
        // The first book of the shelf list, or null when the shelf is empty. Tests use it to see
        // which chapter the shelf points to.
        return books.isEmpty() ? null : books.get(0).getUrl();
    }

    /** The BQ events written so far (1: counts, 2: custom reports). */
    private static String bq(int target) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Events are read from the app's file named by user id and target. A missing file yields
        // "", so contains() checks keep waiting until something is written.
        File file = app.getFileStreamPath(BQStorage.getInstance(app).getUserId() + "_" + target);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void opensAChapterWithItsTitleAndTextAndKeepsTheShelfPosition() throws Exception {
        TransNovelBean book = new TransNovelBean();
        book.setName("斗破苍穹");
        book.setAuthor("天蚕土豆");
        book.setSite("趣书吧");
        book.setUrl(QSB + "6315338.html");
        // The book is already on the shelf at its first chapter, so opening a later chapter must
        // move the shelf position rather than add a row.
        ShelfTable.getInstance().addToBookRack(book);

        NovelTranslateActivity reader = open(QSB + "6315340.html");
        showing(reader, QSB + "6315340.html");
        String html = web(reader).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1 class=\"title\">第3章 旧友</h1>")
                && html.contains("<p>《斗破苍穹》第3章 旧友，第1段。他推开窗，远处传来钟声。</p>"));
        assertEquals(View.GONE, reader.findViewById(R.id.loading_view).getVisibility());
        // The shelf is updated after the page shows, so this has to wait rather than assert.
        Await.until("shelf position", () -> (QSB + "6315340.html").equals(shelfPosition()));

        // the chapter list is cached (ChapterMemCache): the next visit asks the API only for newer chapters
        StubServer.start().clearReceived();
        showing(open(QSB + "6315341.html"), QSB + "6315341.html");
        Await.until("shelf position", () -> (QSB + "6315341.html").equals(shelfPosition()));
        StubServer.Request api = StubServer.start().received("novel-api.example").get(0);
        // Six chapters (6315338..6315343) are already cached, so the next list request starts at
        // offset 6.
        assertEquals("6", api.params.get("offset"));
    }

    @Test
    public void turnsTwoPagesForwardAndOneBack() throws Exception {
        NovelTranslateActivity reader = open(QSB + "6315339.html");
        showing(reader, QSB + "6315339.html");
        // Calls the invoker's next, as the page's own next button does.
        page(reader).next();
        showing(reader, QSB + "6315340.html");
        page(reader).next();
        showing(reader, QSB + "6315341.html");
        page(reader).previous();
        showing(reader, QSB + "6315340.html");
    }

    @Test
    public void theFirstTurnAsksForConsent() throws Exception {
        // With auto reading mode off, the first page turn has to ask before continuing in reading
        // mode.
        NovelLightPreference.getInstance().putBoolean("is_auto_trans", false);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // the original page's reading-mode button
        TranslateOnlineHelper.openTranlatorPage(from, QSB + "6315340.html", null, NovelTranslateActivity.FROM_SEARCH);
        // The same intent is started twice below, once to decline and once to accept.
        Intent intent = shadowOf(from).getNextStartedActivity();

        NovelTranslateActivity declined = start(intent);
        showing(declined, QSB + "6315340.html");
        page(declined).next();
        // Declining sends the next chapter, 6315341, to the web page instead, finishes the reader,
        // and leaves the preference off.
        button(R.id.cancel_btn);
        assertEquals(QSB + "6315341.html", next(declined, NovelWebViewActivity.class).getStringExtra(NovelWebViewActivity.INTENT_URL));
        assertTrue(declined.isFinishing());
        assertFalse(NovelLightPreference.getInstance().getBoolean("is_auto_trans", false));

        NovelTranslateActivity accepted = start(intent);
        showing(accepted, QSB + "6315340.html");
        page(accepted).previous();
        // Accepting turns the page back to 6315339 in reading mode and stores the preference as
        // on.
        button(R.id.ok_btn);
        showing(accepted, QSB + "6315339.html");
        assertTrue(NovelLightPreference.getInstance().getBoolean("is_auto_trans", false));
    }

    @Test
    public void menuAddsToTheShelfOnce() throws Exception {
        NovelTranslateActivity reader = open(QSB + "6315340.html");
        showing(reader, QSB + "6315340.html");
        // Add to shelf is done once the chapter list is loaded, so the test waits for it.
        listed(reader);
        menu(reader, 0);
        toast(R.string.add_succeed);
        assertEquals(QSB + "6315340.html", shelfPosition());
        // A second add changes nothing: the toast says the book is already there, and the shelf
        // still holds one book.
        menu(reader, 0);
        toast(R.string.reader_trans_allready_in_bookrack);
        assertEquals(1, ShelfTable.getInstance().getBookList().size());
    }

    @Test
    public void menuGoesBackToTheOriginalPageRefreshesAndReportsTheChapter() throws Exception {
        NovelTranslateActivity reader = open(QSB + "6315340.html");
        showing(reader, QSB + "6315340.html");
        // After turning to 6315341, the later menu actions must use the chapter now showing, not
        // the one first opened.
        page(reader).next();
        showing(reader, QSB + "6315341.html");
        listed(reader);

        // refresh fetches the chapter showing again
        StubServer.start().clearReceived();
        menu(reader, 2);
        Await.until("fetched again", () -> !StubServer.start().received("www.qushuba.com").isEmpty());
        // The refetched path is the current chapter, 6315341.
        assertEquals("/shu34/6315341.html", StubServer.start().received("www.qushuba.com").get(0).path);
        showing(reader, QSB + "6315341.html");

        menu(reader, 3);
        String feedback = next(reader, CommonWebViewActivity.class).getStringExtra(CommonWebViewActivity.JUMP_URL);
        // The feedback URL carries type=errchapter and ends with the encoded chapter URL, author
        // and book, in that order.
        assertTrue(feedback, feedback.startsWith("http://light.reader.example") && feedback.contains("type=errchapter&")
                && feedback.endsWith("&chapter=" + Uri.encode(QSB + "6315341.html") + "&author=" + Uri.encode("天蚕土豆")
                + "&book=" + Uri.encode("斗破苍穹")));

        // not on the shelf: asked to add it first, then the current chapter opens on its site
        menu(reader, 1);
        // The book is not on the shelf yet, so going to the original page first asks to add it; OK
        // adds it at the current chapter.
        button(R.id.ok_btn);
        assertEquals(QSB + "6315341.html", next(reader, NovelWebViewActivity.class).getStringExtra(NovelWebViewActivity.INTENT_URL));
        assertTrue(reader.isFinishing());
        assertEquals(QSB + "6315341.html", shelfPosition());
        // out of reading mode now: nothing to add, and the original page is the one the WebView shows
        menu(reader, 0);
        toast(R.string.reader_trans_addbookrack_not_in_transmode);
        menu(reader, 1);
        assertEquals(QSB + "6315341.html", next(reader, NovelWebViewActivity.class).getStringExtra(NovelWebViewActivity.INTENT_URL));
    }

    @Test
    public void backAndCloseAskToAddABookNotOnTheShelf() throws Exception {
        NovelTranslateActivity declined = open(QSB + "6315340.html");
        showing(declined, QSB + "6315340.html");
        listed(declined);
        // The back key asks as well; cancelling finishes the reader without adding anything to the
        // shelf.
        declined.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        button(R.id.cancel_btn);
        assertTrue(declined.isFinishing());
        assertNull(shelfPosition());

        NovelTranslateActivity accepted = open(QSB + "6315340.html");
        showing(accepted, QSB + "6315340.html");
        listed(accepted);
        accepted.findViewById(R.id.iv_reader_noveltrans_back).performClick();
        button(R.id.ok_btn);
        assertTrue(accepted.isFinishing());
        assertEquals(QSB + "6315340.html", shelfPosition());

        // on the shelf: no question
        NovelTranslateActivity again = open(QSB + "6315341.html");
        showing(again, QSB + "6315341.html");
        listed(again);
        // The book was added just above, so closing finishes at once, and no dialog appears since
        // the last one was reset.
        again.findViewById(R.id.iv_reader_noveltrans_close).performClick();
        Await.until("finished", again::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCertificateErrorCancelsTheLoad() throws Exception {
        NovelTranslateActivity reader = open(QSB + "6315340.html");
        showing(reader, QSB + "6315340.html");
        // SslErrorHandler has no public constructor, so the shadow factory builds one. The error
        // argument is passed as null.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        web(reader).getWebViewClient().onReceivedSslError(reader.findViewById(R.id.webview_reader_noveltrans), handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void offlineTheFailedViewShows() throws Exception {
        StubServer.start().clearReceived();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // the connectivity service outlives the test's Application: online again afterwards
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network: the reader shows its failed view without requesting the chapter at
        // all.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            NovelTranslateActivity reader = open(QSB + "6315340.html");
            Await.until("failed view", () -> reader.findViewById(R.id.failed_view).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, reader.findViewById(R.id.loading_view).getVisibility());
            assertTrue(StubServer.start().received("www.qushuba.com").isEmpty());
            // Refresh while still offline only shows the network error toast.
            menu(reader, 2);
            toast(R.string.network_error_please_check_and_retry);

            // online again, refresh fetches the chapter it was opened on
            shadowOf(cm).setActiveNetworkInfo(online);
            menu(reader, 2);
            showing(reader, QSB + "6315340.html");
            assertEquals(View.GONE, reader.findViewById(R.id.failed_view).getVisibility());
        } finally {
            // Restores the saved network info even if an assertion above fails.
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void theChapterListLinksEachChapterAndOpensIt() throws Exception {
        NovelTranslateActivity reader = open(QSB + "6315340.html");
        showing(reader, QSB + "6315340.html");
        listed(reader);
        page(reader).openChapterList();
        // The list page is rendered with the book's directory as its base URL.
        Await.until("chapter list", () -> QSB.equals(shown(reader)));
        String html = web(reader).getLastLoadDataWithBaseURL().data;
        for (int i = 0; i < 6; i++) {
            // Each entry calls openChapter with its chapter URL and is titled by its position; for
            // example, i = 0 links 6315338 to "第1章".
            assertTrue(html, html.contains("novelTrans.openChapter('" + QSB + (6315338 + i) + ".html')\">第" + (i + 1) + "章 "));
        }
        page(reader).openChapter(QSB + "6315343.html");
        showing(reader, QSB + "6315343.html");
        assertTrue(web(reader).getLastLoadDataWithBaseURL().data.contains("<h1 class=\"title\">第6章 归途</h1>"));
    }

    @Test
    public void errorModeFailsTheReaderWithTheChosenCodeAndEachCodeHasItsReport() throws Exception {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Error mode makes the reader fail with the code chosen in the spinner.
        debug.findViewById(R.id.cb_error_mode).performClick();
        Spinner codes = debug.findViewById(R.id.sp_error_selector);
        // codes -1..-8 in the spinner's order, and the event each failure of the chapter is reported under
        String[] events = {"js_6_2_5", "js_6_2_2", "js_6_2_6", "js_6_2_9", "js_6_2_8", "js_6_2_7", "js_6_2_3", "js_6_2_4"};
        for (int i = 0; i < events.length; i++) {
            // Spinner position i selects code -(i+1); the sample site's row then opens a reader
            // with that code.
            codes.setSelection(i);
            debug.findViewById(R.id.rl_qushuba).performClick();
            NovelTranslateActivity reader = start(next(debug, NovelTranslateActivity.class));
            Await.until("failed view", () -> reader.findViewById(R.id.failed_view).getVisibility() == View.VISIBLE);
            String event = events[i];
            // Events are delimited by semicolons in the counts file, so the match is exact.
            Await.until(event, () -> bq(1).contains(";" + event + ";"));
            // For the second code the custom report carries empty name, author and title plus the
            // chapter URL. The failed reader refuses to add to the shelf, and going back to the
            // original page opens that same chapter.
            if (i == 1) {
                Await.until("report", () -> bq(2).contains(";zdy_6_2_2;name=&author=&title=&url=" + QSB + "6315340.html&"));
                menu(reader, 0);
                toast(R.string.reader_trans_cannot_add_to_bookrack);
                // the failed chapter is the one its site opens
                menu(reader, 1);
                assertEquals(QSB + "6315340.html", next(reader, NovelWebViewActivity.class).getStringExtra(NovelWebViewActivity.INTENT_URL));
            }
        }
    }

    @Test
    public void cannotTurnPastTheLastOrFirstChapter() throws Exception {
        NovelTranslateActivity last = open(X81 + "140877.html");
        showing(last, X81 + "140877.html");
        // Turning past the last chapter shows a toast, records js_6_2_7, and leaves the page
        // unchanged.
        page(last).next();
        toast(R.string.reader_trans_allready_last_page);
        Await.until("reported", () -> bq(1).contains(";js_6_2_7;"));
        assertEquals(X81 + "140877.html", shown(last));

        NovelTranslateActivity first = open(X81 + "140874.html");
        showing(first, X81 + "140874.html");
        // Turning back from the first chapter only shows the first-page toast.
        page(first).previous();
        toast(R.string.reader_trans_allready_first_page);
    }
}
