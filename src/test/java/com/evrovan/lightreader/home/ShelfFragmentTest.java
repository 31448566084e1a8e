/*
 * Tests the shelf tab of MainActivity, whose grid is backed by ShelfTable. Each test starts from
 * the same first-launch state. @Before resets the install, stores the girl choice, adds one book
 * by hand and opens MainActivity on TAB_SHELF. It then waits for the is_suggest_novel flag and
 * switches tabs away and back so the grid rereads the table. Tests read cells by child position
 * and check the suggestion request, the stored order and types, cover loading through ImageLoader,
 * edit mode and where taps lead. leave() resets the install again after each test.
 */
package com.evrovan.lightreader.home;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.lightreader.Await;
import com.evrovan.lightreader.FreshInstall;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.lightreader.reader.NovelTranslateActivity;
import com.evrovan.lightreader.reader.NovelWebViewActivity;
import com.evrovan.lightreader.reader.SettingActivity;
import com.evrovan.lightreader.reader.TransNovelBean;
import com.evrovan.lightreader.reader.search.SearchActivity;
import com.evrovan.stub.StubServer;
import com.evrovan.translator.core.NovelTranslator;
import com.taltevel.common.imagecache.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shelf tab on a first launch after choosing "girl", with one book the user added: the
 * suggested books arrive from the stand-in and the grid shows them after it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfFragmentTest {
    /**
     * Link of the hand-added book, also the page expected in the web-view and reading-mode
     * intents.
     */
    private static final String READ_URL = "http://www.qushuba.com/shu34/6315340.html";
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private View shelf;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void firstLaunchOnShelf() throws Exception {
        FreshInstall.reset();
        StubServer.start().clearReceived();
        NovelLightPreference.getInstance().putInt("sex_result", SexSelectActivity.SEX_GIRL);
        NovelLightPreference.getInstance().putBoolean("sex_is_select", true);
        TransNovelBean own = new TransNovelBean();
        own.setName("斗破苍穹");
        own.setAuthor("天蚕土豆");
        own.setUrl(READ_URL);
        ShelfTable.getInstance().addToBookRack(own);

        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.KEY_TAB_JUMP, MainActivity.TAB_SHELF);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shelf = main.getSupportFragmentManager().findFragmentByTag(ShelfFragment.class.getName()).getView();
        // The flag is polled because the suggestion request finishes off the main thread.
        Await.until("suggested books", () -> NovelLightPreference.getInstance().getBoolean("is_suggest_novel", false));
        // the shelf rereads the table when it is shown again
        main.findViewById(R.id.tab_recommend).performClick();
        main.findViewById(R.id.tab_shelf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void leave() {
        FreshInstall.reset();
    }

    /**
     * Returns the grid's attached child at that position. This matches the adapter position only
     * while the grid is unscrolled, and it is null past the laid-out cells.
     */
    private View item(int position) {
        return ((RecyclerView) shelf.findViewById(R.id.rv_home_shelf)).getChildAt(position);
    }

    private String count() {
        return ((TextView) shelf.findViewById(R.id.tv_shelf_total_num)).getText().toString();
    }

    // J5
    @Test
    public void suggestedBooksOfTheChosenGenderComeLast() throws Exception {
        // Takes the first request to the complete endpoint. Its type is expected to be female for
        // the stored SEX_GIRL, and its pageSize 8.
        StubServer.Request asked = StubServer.start().received("light.reader.example").stream()
                .filter(r -> r.path.equals("/data/shelf/complete")).findFirst().get();
        assertEquals("female", asked.params.get("type"));
        assertEquals("8", asked.params.get("pageSize"));

        List<TransNovelBean> books = ShelfTable.getInstance().getBookList();
        List<String> names = new ArrayList<>();
        // The own book must stay at index 0 with TYPE_NORMAL and every later book must be
        // TYPE_SUGG. The joined names then pin the full order of all 5 books.
        for (TransNovelBean book : books) {
            names.add(book.getName());
            assertEquals(book == books.get(0) ? TransNovelBean.TYPE_NORMAL : TransNovelBean.TYPE_SUGG, book.getType());
        }
        assertEquals("[斗破苍穹, 花千骨, 何以笙箫默, 琅琊榜, 微微一笑很倾城]", names.toString());
        assertEquals(SexSelectActivity.SEX_GIRL, books.get(1).getGender());
        assertEquals("1007", books.get(1).getId());
        // Only suggested cells show the suggestion badge: it is hidden on cell 0 and visible on
        // cell 4.
        assertEquals(View.GONE, item(0).findViewById(R.id.im_book_sugg).getVisibility());
        assertEquals(View.VISIBLE, item(4).findViewById(R.id.im_book_sugg).getVisibility());
    }

    // J7
    @Test
    public void gridShowsCountAndCovers() throws Exception {
        // The grid has 3 columns, and the count label is expected to show the 5 books.
        RecyclerView grid = shelf.findViewById(R.id.rv_home_shelf);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("共5本", count());
        assertEquals("花千骨", ((TextView) item(1).findViewById(R.id.tv_shelf_novel_name)).getText().toString());
        // Covers load in the background. A cell hides its name overlay on the placeholder once its
        // image arrives, so the test polls until cells 1 and 4 both have it hidden.
        Await.until("covers", () -> item(1).findViewById(R.id.tv_shelf_pic_name).getVisibility() == View.GONE
                && item(4).findViewById(R.id.tv_shelf_pic_name).getVisibility() == View.GONE);
        assertNotNull(((ImageView) item(1).findViewById(R.id.im_shelf_pic)).getDrawable());
        // the book with no cover keeps its name on the placeholder
        assertEquals(View.VISIBLE, item(0).findViewById(R.id.tv_shelf_pic_name).getVisibility());
    }

    @Test
    public void aCellReusedForAnotherBookKeepsThatBooksLook() throws Exception {
        // a newly added book whose cover is still on its way when its cell is reused
        ImageLoader.setPauseWork(true);
        // With ImageLoader paused, the new book's cover request cannot finish before its cell is
        // rebound. The cover URL carries a query string, so the stub is later matched on the path
        // alone.
        TransNovelBean added = new TransNovelBean();
        added.setName("凡人修仙传");
        added.setAuthor("忘语");
        added.setPic("http://img04.images.example/covers/2.png?v=2");
        ShelfTable.getInstance().addToBookRack(added);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the tabs take a click again
        main.findViewById(R.id.tab_recommend).performClick();
        main.findViewById(R.id.tab_shelf).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = shelf.findViewById(R.id.rv_home_shelf);
        // The newly added book is expected at adapter position 0, ahead of the own book.
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
        // scrolling binds the cell to the next book, the own one without a cover
        grid.getAdapter().bindViewHolder(cell, 1);
        // After work resumes, the cover for the first binding loads late. The test waits until the
        // stub has served it, then gives the result time to reach the main thread.
        ImageLoader.setPauseWork(false);
        Await.until("the first book's cover", () -> StubServer.start().received("img04.images.example").stream()
                .anyMatch(r -> r.path.equals("/covers/2.png")));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The late cover must not land on the rebound cell: the cell keeps the own book's name and
        // its visible name overlay.
        assertEquals("斗破苍穹", ((TextView) cell.itemView.findViewById(R.id.tv_shelf_novel_name)).getText().toString());
        assertEquals(View.VISIBLE, cell.itemView.findViewById(R.id.tv_shelf_pic_name).getVisibility());
    }

    @Test
    public void editModeDeletesABookAndIgnoresTaps() {
        TextView edit = shelf.findViewById(R.id.tv_shelf_edit);
        // Entering edit mode changes the button label, and taps on a cell then start nothing.
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("完成", edit.getText().toString());
        item(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Deleting cell 1 drops the count to 4, removes that book from ShelfTable and moves the
        // next book into cell 1.
        item(1).findViewById(R.id.im_book_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("共4本", count());
        assertFalse(ShelfTable.getInstance().isExist(null, "花千骨", "果果", false));
        assertEquals("何以笙箫默", ((TextView) item(1).findViewById(R.id.tv_shelf_novel_name)).getText().toString());

        // Leaving edit mode restores the label and hides the delete icons again.
        edit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("编辑", edit.getText().toString());
        assertEquals(View.GONE, item(0).findViewById(R.id.im_book_edit).getVisibility());
    }

    @Test
    public void tapsOpenTheBookTheSearchOrTheSettings() throws Exception {
        // With is_auto_trans unset after the reset, the own book opens in NovelWebViewActivity.
        // After setting the flag and waiting for rules that accept READ_URL, the same tap goes to
        // NovelTranslateActivity.
        item(0).performClick();
        Intent original = shadowOf(main).getNextStartedActivity();
        assertEquals(NovelWebViewActivity.class.getName(), original.getComponent().getClassName());
        assertEquals(READ_URL, original.getStringExtra(NovelWebViewActivity.INTENT_URL));

        NovelLightPreference.getInstance().putBoolean("is_auto_trans", true);
        Await.until("reading-mode rules", () -> NovelTranslator.getInstance().canTranslate(READ_URL));
        item(0).performClick();
        Intent reading = shadowOf(main).getNextStartedActivity();
        assertEquals(NovelTranslateActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals(READ_URL, reading.getStringExtra(NovelTranslateActivity.INTENT_KEY_URL));

        // A suggested book is expected to open SearchActivity with its name as the query.
        item(2).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("何以笙箫默", search.getStringExtra(SearchActivity.EXTRA_QUERY));

        // The title bar's right icon opens SettingActivity.
        shelf.findViewById(R.id.im_title_right).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
