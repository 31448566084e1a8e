/*
 * Checks the shelf table against a real SQLite file under Robolectric. It covers three things:
 * upgrading a hand-built version-1 database, the order and merge rules of addToBookRack and
 * updateBook, and that lookups close every cursor they open. The server is started once for the
 * class. FreshInstall.reset runs before and after each test, so every test sees a reset install.
 * The shelf() helper flattens the whole shelf into one string, so a single equality checks both
 * contents and order.
 */
package com.evrovan.lightreader.home.shelf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrovan.lightreader.FreshInstall;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.db.DBAdapter;
import com.evrovan.lightreader.base.db.DBHelper;
import com.evrovan.lightreader.home.SexSelectActivity;
import com.evrovan.lightreader.reader.TransNovelBean;
import com.evrovan.lightreader.reader.search.SearchHistoryTable;
import com.evrovan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShelfTableTest {

    /**
     * Runs once before any test in the class, so the server is up before the shelf code is first
     * touched.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    @After
    public void freshInstall() {
        FreshInstall.reset();
    }

    /**
     * Builds an unsaved bean holding only the four fields the assertions read. The pause after it
     * keeps books built one after another apart in time, which the newest-first expectations rely
     * on.
     */
    private static TransNovelBean book(String name, String author, String type, String url) throws InterruptedException {
        TransNovelBean book = new TransNovelBean();
        book.setName(name);
        book.setAuthor(author);
        book.setType(type);
        book.setUrl(url);
        // the time stamps are in milliseconds: let the clock move on between books
        Thread.sleep(5);
        return book;
    }

    private static String shelf() {
        List<String> rows = new ArrayList<>();
        for (TransNovelBean b : ShelfTable.getInstance().getBookList()) {
            rows.add(b.getName() + "/" + b.getType() + "/" + b.getUrl() + "/" + b.getGender());
        }
        return rows.toString();
    }

    @Test
    public void upgradeFromVersion1KeepsTheBooksAndAddsTheColumns() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NovelLightPreference.getInstance().putInt("sex_result", SexSelectActivity.SEX_GIRL);
        // openOrCreateDatabase needs the databases directory to exist, and a fresh Robolectric app
        // may not have it yet.
        app.getDatabasePath(DBHelper.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DBHelper.DATABASE_NAME), null);
        v1.execSQL(SearchHistoryTable.getSearchRecordTableSQL());
        // The version-1 shelf schema has no type, url or gender column, so the values that shelf()
        // prints for them must come from the upgrade.
        v1.execSQL("CREATE TABLE table_shelf (_id INTEGER PRIMARY KEY AUTOINCREMENT, xid TEXT , md TEXT , id TEXT , "
                + "site TEXT , author TEXT , name TEXT , current_url TEXT , pic TEXT , chapter_url TEXT , "
                + "extra_data TEXT , time_stamp TEXT DEFAULT 0)");
        // Only name, author, current_url and time_stamp are filled, passed as bind arguments.
        v1.execSQL("INSERT INTO table_shelf (name, author, current_url, time_stamp) VALUES (?, ?, ?, ?)",
                new Object[]{"诛仙", "萧鼎", "http://www.qushuba.com/shu36/1.html", "1500000000000"});
        // The user version tells DBHelper the file is old. Closing it lets the helper open the
        // file itself and run its upgrade.
        v1.setVersion(1);
        v1.close();

        // This first read opens the database through the helper, so it triggers the upgrade. The
        // migrated row reads back as a normal book whose url is the old current_url, with gender
        // 0.
        assertEquals("[诛仙/normal/http://www.qushuba.com/shu36/1.html/0]", shelf());
        assertTrue(DBAdapter.getInstance().existsTable("table_chapter"));
        // updateBook finds the row by name and author and writes a novel id, which the id lookup
        // below then finds. This shows the upgraded row accepts the new fields.
        TransNovelBean kept = book("诛仙", "萧鼎", TransNovelBean.TYPE_NORMAL, "http://www.qushuba.com/shu36/2.html");
        kept.setNovelId("n36");
        ShelfTable.getInstance().updateBook(kept, false);
        assertEquals("诛仙", ShelfTable.getInstance().queryExistNovel("n36", null, null, true).getName());
    }

    @Test
    public void newestFirstSuggestionsLastAndSameNameAndAuthorUpdated() throws Exception {
        ShelfTable table = ShelfTable.getInstance();
        table.addToBookRack(book("花千骨", "果果", TransNovelBean.TYPE_SUGG, "http://a/1"));
        table.addToBookRack(book("诛仙", "萧鼎", TransNovelBean.TYPE_NORMAL, "http://b/1"));
        table.addToBookRack(book("琅琊榜", "海宴", TransNovelBean.TYPE_SUGG, "http://c/1"));
        table.addToBookRack(book("盗墓笔记", "南派三叔", TransNovelBean.TYPE_NORMAL, "http://d/1"));
        // Normal books come first, newest first (盗墓笔记, added fourth, then 诛仙, added second).
        // Suggestions follow: 花千骨, added first, then 琅琊榜, added third.
        assertEquals("[盗墓笔记/normal/http://d/1/0, 诛仙/normal/http://b/1/0, 花千骨/sugg/http://a/1/0, 琅琊榜/sugg/http://c/1/0]", shelf());

        // the same name and author: the row is updated and moves to the top, as a normal book
        TransNovelBean added = book("花千骨", "果果", TransNovelBean.TYPE_NORMAL, "http://a/5");
        added.setGender(SexSelectActivity.SEX_BOY);
        added.setChapterListUrl("http://a/list");
        // Same name and author as the suggestion 花千骨, so that row is updated rather than a second
        // one added.
        table.addToBookRack(added);
        assertEquals("http://a/list", table.queryExistNovel(null, "花千骨", "果果", false).getChapterListUrl());
        // without isDisType the stored type and gender stay
        table.updateBook(book("诛仙", "萧鼎", TransNovelBean.TYPE_SUGG, "http://b/9"), false);
        // another author's book of the same name is another book
        table.addToBookRack(book("诛仙", "别人", TransNovelBean.TYPE_NORMAL, "http://e/1"));
        // Trace: the other author's 诛仙 is newest and sits on top. The updated 诛仙 keeps type normal
        // and gender 0 but takes url b/9 and now ranks above 花千骨, so updateBook moved it up too.
        // 花千骨 is now normal with gender 1, and the only remaining suggestion stays last.
        assertEquals("[诛仙/normal/http://e/1/0, 诛仙/normal/http://b/9/0, 花千骨/normal/http://a/5/1, "
                + "盗墓笔记/normal/http://d/1/0, 琅琊榜/sugg/http://c/1/0]", shelf());
    }

    @Test
    public void lookupsCloseTheirCursors() throws Exception {
        // A second connection to the same file, with a cursor factory that records every cursor it
        // makes, replaces the app's connection via setDB. Every query ShelfTable runs then passes
        // through it.
        DBHelper.MySQLiteDatabase db = DBAdapter.getInstance().getDb();
        List<Cursor> opened = new ArrayList<>();
        SQLiteDatabase counting = SQLiteDatabase.openDatabase(db.getDB().getPath(), (d, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            opened.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READWRITE);
        db.setDB(counting);
        // looked up by novel id, then by name and author, and added; then found by id and updated
        TransNovelBean book = book("诛仙", "萧鼎", TransNovelBean.TYPE_NORMAL, "http://b/1");
        book.setNovelId("n36");
        ShelfTable.getInstance().addToBookRack(book);
        book.setUrl("http://b/2");
        ShelfTable.getInstance().addToBookRack(book);
        assertEquals("http://b/2", ShelfTable.getInstance().queryExistNovel("n36", null, null, false).getUrl());
        // The count pins how many queries the two adds and the final lookup issue together, so an
        // added or dropped query also fails here.
        assertEquals(5, opened.size());
        for (Cursor cursor : opened) {
            assertTrue(cursor.isClosed());
        }
        // The test opened this connection, so the test closes it.
        counting.close();
    }
}
