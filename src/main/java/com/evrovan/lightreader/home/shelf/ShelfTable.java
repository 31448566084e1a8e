/*
 * Keeps the books of the reader's shelf in one SQLite table, through a lazily created singleton
 * that holds a single database handle. Static helpers give the create statement and the column
 * additions run when the schema moves from version 1 to 2, 2 to 3 and 3 to 4. getBookList reads
 * every row, newest first. addToBookRack, updateBook and deleteBook each call isExist, which goes
 * through queryExistNovel: it looks a book up by novel id first and falls back to name plus
 * author. getId and wrapBookInfoJson derive a hash key and a JSON array from book data without
 * touching the table.
 */
package com.evrovan.lightreader.home.shelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.db.CreateSQL;
import com.evrovan.lightreader.base.db.DBAdapter;
import com.evrovan.lightreader.base.db.DBHelper;
import com.evrovan.lightreader.home.SexSelectActivity;
import com.evrovan.lightreader.reader.TransNovelBean;
import com.evrovan.translator.core.NovelChapterInfo;
import com.taltevel.common.util.ListUtils;
import com.taltevel.common.util.LoggerInternal;
import com.taltevel.common.util.MD5Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表：书架
 */
public class ShelfTable {

    private static final String TAG = "ShelfTable";
    // 表:收藏
    private static final String TABLE_SHELF = "table_shelf";

    /**
     * Text column named "id", separate from the autoincrement "_id" primary key that the create
     * statement adds.
     */
    private static final String COLUMN_SHELF_ID = "id";
    private static final String COLUMN_SHELF_NOVELID = "novel_id";// 小说
    private static final String COLUMN_SHELF_MD = "md";// md5
    private static final String COLUMN_SHELF_XID = "xid";
    private static final String COLUMN_SHELF_SITE = "site";// 站名
    private static final String COLUMN_SHELF_PIC = "pic";// 图片
    private static final String COLUMN_SHELF_AUTHOR = "author";// 作者
    private static final String COLUMN_SHELF_NAME = "name";// 小说名字
    private static final String COLUMN_SHELF_CHAPTER_URL = "chapter_url";// 章节列表链接
    private static final String COLUMN_SHELF_CURRENT_URL = "current_url";// 当前章节链接
    private static final String COLUMN_SHELF_EXTRA_DATA = "extra_data";// 网站额外数据
    /**
     * Stored as text, so getBookList's descending order compares strings. For example
     * "1700000000000" sorts ahead of "0", which puts books stamped "0" at the end.
     */
    private static final String COLUMN_SHELF_TIME_STAMP = "time_stamp";
    private static final String COLUMN_SHELF_TYPE = "type"; // 正常小说或推荐小说
    private static final String COLUMN_SHELF_GENDER = "gender"; // 男生或女生

    private static ShelfTable instance;
    /**
     * Handle taken once in the constructor and shared by every instance method; the static upgrade
     * helpers use the database passed to them instead.
     */
    private DBHelper.MySQLiteDatabase db;

    private ShelfTable() {
        db = DBAdapter.getInstance(NovelLightApplication.getInstance()).getDb();
    }

    /**
     * 单例
     */
    public synchronized static ShelfTable getInstance() {
        // Creation is lazy, and the synchronized method keeps two threads from building two
        // instances with separate handles.
        if (instance == null) {
            instance = new ShelfTable();
        }
        return instance;
    }

    /**
     * 获取表创建语句
     */
    public static String getShelfTableSQL() {
        StringBuffer sb = new StringBuffer();
        // Columns added by the upgrade methods also appear here, so a fresh install starts with
        // the final layout and needs no upgrade step.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SHELF).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COLUMN_SHELF_NOVELID).append(" TEXT , ")
                .append(COLUMN_SHELF_XID).append(" TEXT , ")
                .append(COLUMN_SHELF_MD).append(" TEXT , ")
                .append(COLUMN_SHELF_ID).append(" TEXT , ")
                .append(COLUMN_SHELF_SITE).append(" TEXT , ")
                .append(COLUMN_SHELF_AUTHOR).append(" TEXT , ")
                .append(COLUMN_SHELF_NAME).append(" TEXT , ")
                .append(COLUMN_SHELF_CURRENT_URL).append(" TEXT , ")
                .append(COLUMN_SHELF_PIC).append(" TEXT , ")
                .append(COLUMN_SHELF_CHAPTER_URL).append(" TEXT , ")
                .append(COLUMN_SHELF_EXTRA_DATA).append(" TEXT , ")
                .append(COLUMN_SHELF_TYPE).append(" TEXT , ")
                .append(COLUMN_SHELF_TIME_STAMP).append(" TEXT DEFAULT 0 , ")
                .append(COLUMN_SHELF_GENDER).append(" TEXT DEFAULT 0")
                .append(")");
        return sb.toString();
    }

    /**
     * 1升2的数据库升级
     *
     * @param db the db
     */
    public static void upgrade1To2(SQLiteDatabase db) {
        // Rows already on the shelf receive the column default when the type column is added.
        db.execSQL(CreateSQL.getAddTableColumnSQL(TABLE_SHELF, COLUMN_SHELF_TYPE, "TEXT DEFAULT normal"));
    }

    /**
     * 2升3的数据库升级
     *
     * @param db the db
     */
    public static void upgrade2To3(SQLiteDatabase db) {
        db.execSQL(CreateSQL.getAddTableColumnSQL(TABLE_SHELF, COLUMN_SHELF_NOVELID, "TEXT"));
    }

    /**
     * 3升4的数据库升级
     *
     * @param db the db
     */
    public static void upgrade3To4(SQLiteDatabase db) {
        // Existing rows get the gender chosen on the sex selection screen as their column default,
        // read from the "sex_result" preference. When nothing was saved, SEX_BOY is used.
        int sex = NovelLightPreference.getInstance().getInt("sex_result", SexSelectActivity.SEX_BOY);
        db.execSQL(CreateSQL.getAddTableColumnSQL(TABLE_SHELF, COLUMN_SHELF_GENDER, "TEXT DEFAULT " + sex));
    }

    /**
     * 获取书架图书列表
     */
    public ArrayList<TransNovelBean> getBookList() {
        // Columns are fetched by name through getColumnIndex below, so the order in this select
        // list does not matter.
        String sql = "select xid, novel_id, id, md, site, author, name, " +
                "current_url, pic, chapter_url, extra_data, type, time_stamp, gender from " + TABLE_SHELF
                + " order by time_stamp desc";
        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<TransNovelBean> items = new ArrayList<TransNovelBean>();

        // An empty or null result yields an empty list, never null; the cursor is still closed in
        // the else branch.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    TransNovelBean item = new TransNovelBean();
                    item.setXid(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_XID)));
                    item.setNovelId(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_NOVELID)));
                    item.setId(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_ID)));
                    item.setMd(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_MD)));
                    item.setSite(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_SITE)));
                    item.setAuthor(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_AUTHOR)));
                    item.setName(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_NAME)));
                    item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_CURRENT_URL)));
                    item.setPic(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_PIC)));
                    item.setType(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_TYPE)));
                    item.setExtraData(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_EXTRA_DATA)));
                    item.setChapterListUrl(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_CHAPTER_URL)));
                    // Gender is stored as text, so it is parsed here. A value that does not parse
                    // throws, the catch ends the loop, and the method returns only the rows read
                    // before it.
                    item.setGender(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_GENDER))));
                    // With no stored picture but a known id, a cover link is built by putting the
                    // id in place of the ${md} placeholder of the template.
                    if (TextUtils.isEmpty(item.getPic()) && !TextUtils.isEmpty(item.getId())) {
                        String picUrl = "http://img04.images.example/v2/thumb/resize/w/146/h/196?appid=YOUR_APP_ID&name=${md}.jpg&from=vrv4piracy";
                        item.setPic(picUrl.replace("${md}", item.getId()));
                    }
                    items.add(item);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return items;
    }


    /**
     * 添加图书
     */
    public void addToBookRack(TransNovelBean novelBean) {
        // Logging is checked first, so novelBean.toString() is only built when logs are shown.
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d(TAG + " -> addToBookRack : " + novelBean.toString());
        }
        try {
            ContentValues value = new ContentValues();
            value.put(COLUMN_SHELF_NOVELID, novelBean.getNovelId());
            value.put(COLUMN_SHELF_XID, novelBean.getXid());
            value.put(COLUMN_SHELF_ID, novelBean.getId());
            value.put(COLUMN_SHELF_MD, novelBean.getMd());
            value.put(COLUMN_SHELF_SITE, novelBean.getSite());
            value.put(COLUMN_SHELF_AUTHOR, novelBean.getAuthor());
            value.put(COLUMN_SHELF_NAME, novelBean.getName());
            value.put(COLUMN_SHELF_CURRENT_URL, novelBean.getUrl());
            value.put(COLUMN_SHELF_PIC, novelBean.getPic());
            value.put(COLUMN_SHELF_EXTRA_DATA, novelBean.getExtraData());
            value.put(COLUMN_SHELF_CHAPTER_URL, novelBean.getChapterListUrl());
            value.put(COLUMN_SHELF_GENDER, String.valueOf(novelBean.getGender()));
            // Books of the suggested type get the stamp "0", so they sort after the books the user
            // added in getBookList.
            if (TextUtils.equals(novelBean.getType(), TransNovelBean.TYPE_SUGG)) {
                value.put(COLUMN_SHELF_TIME_STAMP, "0");
            } else {
                value.put(COLUMN_SHELF_TIME_STAMP, String.valueOf(System.currentTimeMillis()));
            }
            // The existence check matches by novel id, or by name and author. A match goes to
            // updateBook with isDisType true, which builds its own values, including type, gender
            // and the current time.
            if (isExist(novelBean.getNovelId(), novelBean.getName(), novelBean.getAuthor(), false)) {
                updateBook(novelBean, true);
            } else {
                // The type is written only on insert; existing rows change type only through
                // updateBook with isDisType true.
                value.put(COLUMN_SHELF_TYPE, novelBean.getType());
                // insertOrThrow raises on failure instead of returning -1, and the catch below
                // swallows it, so callers cannot tell whether the insert happened.
                db.insertOrThrow(TABLE_SHELF, null, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a matching book was found before deleting. Any exception also yields
     * false.
     */
    public boolean deleteBook(TransNovelBean novelBean) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d(TAG + " -> deleteBook : " + novelBean.toString());
        }
        try {
            if (isExist(novelBean.getNovelId(), novelBean.getName(), novelBean.getAuthor(), false)) {
                // Deletion matches name and author only, so every row with that pair is removed,
                // whatever its novel id or type.
                String whereClause = COLUMN_SHELF_NAME + "=? and " + COLUMN_SHELF_AUTHOR + "=?";
                String[] whereArgs = new String[] { novelBean.getName(),
                        novelBean.getAuthor() };
                db.delete(TABLE_SHELF, whereClause, whereArgs);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Refreshes a stored book from novelBean. When isDisType is false, type and gender keep their
     * stored values. Nothing is written if no match is found.
     */
    public void updateBook(TransNovelBean novelBean, boolean isDisType) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d(TAG + " -> updateBook : " + novelBean.toString());
        }
        try {
            ContentValues value = new ContentValues();
            value.put(COLUMN_SHELF_NOVELID, novelBean.getNovelId());
            value.put(COLUMN_SHELF_XID, novelBean.getXid());
            value.put(COLUMN_SHELF_ID, novelBean.getId());
            value.put(COLUMN_SHELF_MD, novelBean.getMd());
            value.put(COLUMN_SHELF_SITE, novelBean.getSite());
            value.put(COLUMN_SHELF_AUTHOR, novelBean.getAuthor());
            value.put(COLUMN_SHELF_NAME, novelBean.getName());
            value.put(COLUMN_SHELF_CURRENT_URL, novelBean.getUrl());
            value.put(COLUMN_SHELF_PIC, novelBean.getPic());
            if (isDisType) {
                value.put(COLUMN_SHELF_TYPE, novelBean.getType());
                value.put(COLUMN_SHELF_GENDER, String.valueOf(novelBean.getGender()));
            }
            value.put(COLUMN_SHELF_EXTRA_DATA, novelBean.getExtraData());
            value.put(COLUMN_SHELF_CHAPTER_URL, novelBean.getChapterListUrl());
            // The stamp is always reset to now, which moves the book to the top of getBookList.
            // This includes rows first added as suggestions with "0".
            value.put(COLUMN_SHELF_TIME_STAMP, String.valueOf(System.currentTimeMillis()));
            if (isExist(novelBean.getNovelId(), novelBean.getName(), novelBean.getAuthor(), false)) {
                String whereClause = COLUMN_SHELF_NAME + "=? and " + COLUMN_SHELF_AUTHOR + "=?";
                String[] whereArgs = new String[] { novelBean.getName(), novelBean.getAuthor() };
                // Like deleteBook, the update targets every row with this name and author, even
                // when isExist matched on novel id.
                db.update(TABLE_SHELF, value, whereClause, whereArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A book counts as valid only when site, name and author are all non-empty. getId depends on
     * this, because those three fields form its hash input.
     */
    public static boolean isValidNovel(NovelChapterInfo novelBean) {
        return !TextUtils.isEmpty(novelBean.getSite()) && !TextUtils.isEmpty(novelBean.getName())
                && !TextUtils.isEmpty(novelBean.getAuthor());
    }

    /**
     * isDisType is passed through to queryExistNovel, where true restricts the match to rows of
     * the normal type.
     */
    public boolean isExist(String novelId, String name, String author, boolean isDisType) {
        return queryExistNovel(novelId, name, author, isDisType) != null;
    }

    /**
     * Returns the first matching row as a bean, or null when nothing matches or any step throws.
     * The finally block closes the cursor on every path, including the early return.
     */
    public TransNovelBean queryExistNovel(String novelId, String name, String author, boolean isDisType) {
        Cursor cursor = null;
        try {
            String sql;

            // With an empty novel id the cursor stays null, and the lookup goes straight to the
            // name and author query.
            if (!TextUtils.isEmpty(novelId)) { // 先根据novelId查询小说信息
                if (isDisType) {
                    // The normal type constant is spliced into the SQL text, while the user values
                    // go in as bound arguments.
                    sql = "select * from " + TABLE_SHELF + " where " + COLUMN_SHELF_NOVELID + "=?"
                            + " and " + COLUMN_SHELF_TYPE + "='" + TransNovelBean.TYPE_NORMAL + "'";
                } else {
                    sql = "select * from " + TABLE_SHELF + " where " + COLUMN_SHELF_NOVELID + "=?";
                }
                cursor = db.rawQuery(sql, new String[] { novelId });
            }

            // A skipped or empty id lookup falls back to name and author. For example, a book
            // stored before the novel_id column existed has no id there, so it is only found this
            // way.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                if (isDisType) {
                    sql = "select * from " + TABLE_SHELF + " where " + COLUMN_SHELF_NAME + "=?"
                            + " and " + COLUMN_SHELF_AUTHOR + "=? and " + COLUMN_SHELF_TYPE + "='"
                            + TransNovelBean.TYPE_NORMAL + "'";
                } else {
                    sql = "select * from " + TABLE_SHELF + " where " + COLUMN_SHELF_NAME + "=?"
                            + " and " + COLUMN_SHELF_AUTHOR + "=?";
                }
                // null values are matched as the text "null", as a concatenated query would
                cursor = db.rawQuery(sql, new String[] { String.valueOf(name), String.valueOf(author) });
            }

            // Only the first row is read, so when several rows share a name and author, the one
            // SQLite returns first wins.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    TransNovelBean bean = new TransNovelBean();
                    bean.setXid(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_XID)));
                    bean.setNovelId(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_NOVELID)));
                    bean.setId(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_ID)));
                    bean.setMd(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_MD)));
                    bean.setSite(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_SITE)));
                    bean.setAuthor(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_AUTHOR)));
                    bean.setName(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_NAME)));
                    bean.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_CURRENT_URL)));
                    bean.setPic(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_PIC)));
                    bean.setExtraData(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_EXTRA_DATA)));
                    bean.setType(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_TYPE)));
                    bean.setChapterListUrl(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_CHAPTER_URL)));
                    // Same parsing as in getBookList; a gender that does not parse is caught below
                    // and makes the method return null.
                    bean.setGender(Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_SHELF_GENDER))));
                    // Same cover fallback as getBookList, so a book shows the same picture on the
                    // shelf and in a single lookup.
                    if (TextUtils.isEmpty(bean.getPic()) && !TextUtils.isEmpty(bean.getId())) {
                        String picUrl = "http://img04.images.example/v2/thumb/resize/w/146/h/196?appid=YOUR_APP_ID&name=${md}.jpg&from=vrv4piracy";
                        bean.setPic(picUrl.replace("${md}", bean.getId()));
                    }
                    cursor.moveToNext();
                    return bean;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Gets the id.
     */
    public static String getId(NovelChapterInfo novelInfo) {
        // Stays null when novelInfo is null or fails isValidNovel.
        String ret = null;
        if (novelInfo != null && isValidNovel(novelInfo)) {
            // The key is the MD5 of the three fields joined with no separator: site "a", name "b"
            // and author "c" hash the string "abc".
            ret = MD5Util.md5(novelInfo.getSite() + novelInfo.getName() + novelInfo.getAuthor());
            // Logged only in debug builds.
            if (Consts.DEBUG) {
                LoggerInternal.d(TAG, "genId: ret = " + ret);
            }
        }

        return ret;
    }

    /**
     * 封装小说基本信息json数据
     *
     * @param bookList 小说信息
     * @return the string
     */
    public static String wrapBookInfoJson(List<TransNovelBean> bookList) {
        // A null or empty list gives the text "[]".
        JSONArray ja = new JSONArray();
        if (ListUtils.isNotEmpty(bookList)) {
            try {
                // A JSONException ends the loop, and the array returned holds only the objects
                // added before it.
                for (TransNovelBean item : bookList) {
                    JSONObject jo = new JSONObject();
                    // Several keys differ from the bean's names: name goes out as "title", the
                    // current chapter url as "currChapter", the picture as "imgUrl" and the
                    // chapter list url as "chapterUrl". In org.json, putting a null value removes
                    // the key, so null fields are simply missing from that object.
                    jo.put("site", item.getSite());
                    jo.put("title", item.getName());
                    jo.put("author", item.getAuthor());
                    jo.put("currChapter", item.getUrl());
                    jo.put("imgUrl", item.getPic());
                    jo.put("chapterUrl", item.getChapterListUrl());
                    jo.put("extraData", item.getExtraData());
                    jo.put("type", item.getType());
                    // Gender goes out as a JSON number, while the table keeps it as text.
                    jo.put("gender", item.getGender());
                    ja.put(jo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ja.toString();
    }

}
