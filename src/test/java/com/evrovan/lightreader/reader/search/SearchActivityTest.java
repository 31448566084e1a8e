/*
 * Exercises the search screen under Robolectric. Each test opens a fresh SearchActivity, drives
 * the input box, the cancel/search button and the lists through helper methods, and checks the
 * WebView's last loaded URL and the search-history table. The history table is a shared singleton,
 * so it is emptied before each test. The results URL's from parameter is expected to tell how a
 * search started: -1 for a hot word, -4 for a suggestion and -3 for the enter key. The last two
 * tests type twice quickly and wait until both suggestion requests reach the stub server.
 */
package com.evrovan.lightreader.reader.search;

import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.lightreader.Await;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.view.FlowLayout;
import com.evrovan.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen as a user drives it: hot words, typing with suggestions, results, history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so the hot words fill more than one page
public class SearchActivityTest {
    /**
     * The screen opened most recently; every view helper below reads from it, so open must be
     * called first.
     */
    private SearchActivity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void clearHistory() {
        SearchHistoryTable.getInstance().clearSearchRecordFromDB(); // the table keeps the first test's database
    }

    /**
     * Builds a new screen through setup (create, start, resume) and makes it the one the helpers
     * act on.
     */
    private SearchActivity open() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        return mActivity = controller.get();
    }

    private TextView box() {
        return mActivity.findViewById(R.id.ed_search_text);
    }

    /**
     * The same view serves as cancel and as search; its tag tells which mode it is in.
     */
    private TextView button() {
        return mActivity.findViewById(R.id.tv_cancel);
    }

    private View clearIcon() {
        return mActivity.findViewById(R.id.im_search_clear);
    }

    /**
     * Clicks the box first, as a user would. Idling the main looper lets work posted by the text
     * change run before the assertions.
     */
    private void type(String text) {
        box().performClick();
        box().setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String resultUrl() {
        return shadowOf((android.webkit.WebView) mActivity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Reads the history rows as displayed, from top to bottom.
     */
    private List<String> shownHistory() {
        List<String> list = new ArrayList<>();
        ViewGroup rows = mActivity.findViewById(R.id.ll_search_history_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            list.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_search_history_item)).getText().toString());
        }
        return list;
    }

    /**
     * Reads the rows in the order the table returns them, which the tests expect to be newest
     * first.
     */
    private List<String> storedHistory() {
        List<String> list = new ArrayList<>();
        for (SearchRecord record : SearchHistoryTable.getInstance().getSearchRecordList()) {
            list.add(record.getSearchText());
        }
        return list;
    }

    @Test
    public void hotWordsAreCachedPagedAndSearched() throws Exception {
        open();
        // The first open is expected to write the fetched hot words to hotwordsjson in the cache
        // directory; Await polls until the file exists.
        final File cache = new File(NovelLightApplication.getInstance().getCacheDir(), "hotwordsjson");
        Await.until("hot words cached", cache::exists);
        assertTrue(new String(java.nio.file.Files.readAllBytes(cache.toPath()), "UTF-8").contains("斗破苍穹"));

        open(); // the next visit shows the cached words
        FlowLayout words = mActivity.findViewById(R.id.fl_search_hotwords_container);
        // Twelve words fill more than one page. The last word starts off the first page, with
        // position -1 and zero width, until the change link flips the page.
        assertEquals(12, words.getChildCount());
        assertTrue(words.getTotalPageNum() > 1);
        View last = words.getChildAt(11);
        assertEquals(-1, words.getPos(last));
        assertEquals(0, last.getWidth());
        mActivity.findViewById(R.id.ll_search_history_change).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(words.getPos(last) >= 0);
        assertTrue(last.getWidth() > 0);

        // Clicking a hot word fills the box, loads results with from=-1 and stores the word as the
        // only history entry.
        last.performClick();
        assertEquals("诛仙", box().getText().toString());
        assertEquals(ApiConsts.URL_SEARCH + URLEncoder.encode("诛仙", "utf-8") + "&from=-1", resultUrl());
        assertEquals("[诛仙]", storedHistory().toString());
    }

    @Test
    public void typingShowsSuggestionsWithTheTypedTextColoured() throws Exception {
        open();
        // While the box is empty, the button is in cancel mode and the clear icon is hidden.
        assertEquals("cancel", button().getTag());
        assertEquals(View.GONE, clearIcon().getVisibility());
        type("破苍");
        assertEquals("search", button().getTag());
        assertEquals(mActivity.getString(R.string.Commons_Search), button().getText().toString());
        assertEquals(View.VISIBLE, clearIcon().getVisibility());
        final RecyclerView list = mActivity.findViewById(R.id.rv_search_history_list);
        // The stub answers this text with one suggestion; Await polls because the reply arrives
        // asynchronously.
        Await.until("suggestions", () -> list.getChildCount() == 1);
        TextView item = list.getChildAt(0).findViewById(R.id.tv_search_suggestion_item);
        Spanned title = (Spanned) item.getText();
        assertEquals("斗破苍穹", title.toString());
        // The typed text sits at characters 1 to 3 of the suggestion, so the coloured span covers
        // [1, 3).
        ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(1, title.getSpanStart(span));
        assertEquals(3, title.getSpanEnd(span));
        assertEquals(Color.parseColor("#1e76c1"), span.getForegroundColor());

        // Picking a suggestion loads from=-4, puts the full title in the box, and drops both the
        // focus and the clear icon.
        list.getChildAt(0).performClick();
        assertEquals(ApiConsts.URL_SEARCH + URLEncoder.encode("斗破苍穹", "utf-8") + "&from=-4", resultUrl());
        assertEquals("斗破苍穹", box().getText().toString());
        assertFalse(box().isFocused());
        assertEquals(View.GONE, clearIcon().getVisibility());
    }

    @Test
    public void historyIsListedNewestFirstAndCanBeDeletedAndCleared() throws Exception {
        open();
        type("凡人修仙传");
        // The enter key searches with from=-3.
        box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(ApiConsts.URL_SEARCH + URLEncoder.encode("凡人修仙传", "utf-8") + "&from=-3", resultUrl());
        // Emptying the box between queries brings the history view back before the next search.
        type("");
        type("花千骨");
        button().performClick();
        type("");
        // The later query is listed first.
        assertEquals("[花千骨, 凡人修仙传]", shownHistory().toString());

        ViewGroup rows = mActivity.findViewById(R.id.ll_search_history_container);
        // Deleting the first row removes the query from both the displayed list and the table.
        rows.getChildAt(0).findViewById(R.id.im_search_history_delete).performClick();
        assertEquals("[凡人修仙传]", shownHistory().toString());
        assertEquals("[凡人修仙传]", storedHistory().toString());

        // Clearing hides the history panel and empties the table; a reopened screen shows no rows.
        mActivity.findViewById(R.id.ll_search_history_clear).performClick();
        assertEquals(View.GONE, mActivity.findViewById(R.id.view_search_history_rootview).getVisibility());
        assertTrue(storedHistory().isEmpty());
        open();
        assertTrue(shownHistory().isEmpty());
    }

    @Test
    public void cancelReturnsToTheResultsThenCloses() throws Exception {
        open();
        // After a search and an emptied box the button is back to cancel. The first cancel returns
        // to the results WebView and the second finishes the screen.
        type("诛仙");
        button().performClick();
        type("");
        assertEquals("cancel", button().getTag());
        button().performClick();
        assertTrue(mActivity.findViewById(R.id.webview).isShown());
        assertFalse(mActivity.isFinishing());
        button().performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void historyKeepsOneRowPerQueryAndTheNewestFifteen() {
        open();
        SearchHistoryTable table = SearchHistoryTable.getInstance();
        // Sixteen distinct queries with times 1001 to 1016, then q2 again at 2000. q2 becomes one
        // row at the top, q16 follows, and the oldest, q1, drops out to keep fifteen.
        for (int i = 1; i <= 16; i++) {
            table.insertOrUpdateSearchRecord("q" + i, 1000 + i);
        }
        table.insertOrUpdateSearchRecord("q2", 2000);
        List<String> stored = storedHistory();
        assertEquals(15, stored.size());
        assertEquals("q2", stored.get(0));
        assertEquals("q16", stored.get(1));
        assertFalse(stored.contains("q1"));
        // Reading the table a second time gives the same size, so reading does not change it.
        assertEquals(15, storedHistory().size());
    }

    /** Types two queries in turn and returns the suggestion list once both replies are handled. */
    private RecyclerView suggestionsAfter(String first, String second) throws Exception {
        open();
        // start() hands back the server, whose request log is cleared so only the requests made
        // below are counted.
        StubServer.start().clearReceived();
        box().performClick();
        // No idle between the two setText calls, so both requests go out before either reply is
        // handled.
        box().setText(first);
        box().setText(second);
        final RecyclerView list = mActivity.findViewById(R.id.rv_search_history_list);
        // Waits until exactly two requests reached /suggestion/api and the list has at least one
        // row.
        Await.until("both replies", () -> StubServer.start().received("light.reader.example").stream()
                .filter(r -> r.path.equals("/suggestion/api")).count() == 2 && list.getChildCount() > 0);
        // The extra sleep and idle give the later reply time to be handled, so a stale reply
        // applied wrongly would show in the count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    @Test
    public void aSuggestionReplyForAnOlderQueryIsDropped() throws Exception {
        // Both texts are sent; only the reply for the newer one may fill the list.
        RecyclerView list = suggestionsAfter("花", "斗破");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("斗破苍穹", ((TextView) list.getChildAt(0).findViewById(R.id.tv_search_suggestion_item)).getText().toString());
    }

    @Test
    public void aQueryAskedTwiceListsItsSuggestionsOnce() throws Exception {
        // the same query once trimmed, asked again before the first reply
        assertEquals(1, suggestionsAfter("斗破", "斗破 ").getAdapter().getItemCount());
    }
}
