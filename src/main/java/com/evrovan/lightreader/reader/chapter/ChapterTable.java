/*
 * Keeps chapter catalogues in one SQLite table, one row per catalogue URL, with each chapter list
 * stored as a JSON array string. insertOrUpdate is the write path: it asks checkMaxCountAndExist
 * whether the URL is present, and for a new URL that method first evicts the row with the smallest
 * timestamp once the row limit is reached; insertOrUpdate then updates or inserts. getChapter
 * reads a row back and rebuilds the list through json2ChapterList. Every access goes through a
 * lazily created singleton holding the database taken from DBAdapter.
 */
package com.evrovan.lightreader.reader.chapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.base.db.DBAdapter;
import com.evrovan.lightreader.base.db.DBHelper;
import com.evrovan.translator.core.NovelChapterInfo;
import com.taltevel.common.util.ListUtils;
import com.taltevel.common.util.LoggerInternal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterTable {

    private static final String TAG = "ChapterTable";

    /**
     * Obtained once in the constructor; every query and write below uses it.
     */
    private DBHelper.MySQLiteDatabase db;

    private static ChapterTable instance;

    private static final String TABLE_CHAPTER               = "table_chapter";

    private static final String COLUMN_CHAPTER_NOVELID      = "novel_id";   // 小说id
    private static final String COLUMN_CHAPTER_SITE         = "site";       // 网站名字
    private static final String COLUMN_CHAPTER_AUTHOR       = "author";     // 作者
    private static final String COLUMN_CHAPTER_NAME         = "name";       // 标题
    private static final String COLUMN_CHAPTER_URL          = "url";        // 链接
    private static final String COLUMN_CHAPTER_PIC          = "pic";        // 小说封面
    private static final String COLUMN_CHAPTER_LIST         = "chapter_list_json";// 目录章节列表(json字符串)
    /**
     * Holds System.currentTimeMillis() written as a decimal string on every insert or update;
     * eviction orders on this column.
     */
    private static final String COLUMN_CHAPTER_TIME_STAMP   = "time_stamp"; // 更新时间戳

    /**
     * Row limit. When a new URL arrives and at least this many rows exist, one oldest row is
     * deleted before the insert.
     */
    private int MAX_COUNT = 100;

    private ChapterTable() {
        super();
        // Requires the application instance to exist before the first getInstance call.
        db = DBAdapter.getInstance(NovelLightApplication.getInstance()).getDb();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ChapterTable getInstance() {
        if (instance == null) {
            instance = new ChapterTable();
        }
        return instance;
    }

    /**
     * IF NOT EXISTS makes running the statement again harmless. The url column has no unique
     * constraint, so one row per URL is kept only by the existence check in checkMaxCountAndExist.
     */
    public static String getChapterTableSQL() {

        StringBuffer strBuf = new StringBuffer();
        return strBuf.append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_CHAPTER).append(" (")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")

                .append(COLUMN_CHAPTER_NOVELID).append(" TEXT , ")
                .append(COLUMN_CHAPTER_SITE).append(" TEXT , ")
                .append(COLUMN_CHAPTER_AUTHOR).append(" TEXT , ")
                .append(COLUMN_CHAPTER_NAME).append(" TEXT , ")
                .append(COLUMN_CHAPTER_URL).append(" TEXT , ")
                .append(COLUMN_CHAPTER_PIC).append(" TEXT , ")
                .append(COLUMN_CHAPTER_LIST).append(" TEXT , ")
                .append(COLUMN_CHAPTER_TIME_STAMP).append(" TEXT DEFAULT 0")

                .append(")").toString();
    }

    /**
     * 插入目录（先判断是否存在，若存在则更新数据）
     *
     * @param chapterInfo
     * @return
     */
    public boolean insertOrUpdate(NovelChapterInfo chapterInfo) {
        // This logging sits outside the try, so a null chapterInfo with logging on throws to the
        // caller instead of returning false.
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d(TAG + " -> insertOrUpdate : " + chapterInfo.toString());
        }

        try {
            ContentValues value = new ContentValues();
            value.put(COLUMN_CHAPTER_NOVELID, chapterInfo.getNovelId());
            value.put(COLUMN_CHAPTER_SITE, chapterInfo.getSite());
            value.put(COLUMN_CHAPTER_AUTHOR, chapterInfo.getAuthor());
            value.put(COLUMN_CHAPTER_NAME, chapterInfo.getName());
            value.put(COLUMN_CHAPTER_URL, chapterInfo.getUrl());
            value.put(COLUMN_CHAPTER_PIC, chapterInfo.getPic());
            value.put(COLUMN_CHAPTER_LIST, chapterList2Json(chapterInfo.getChapterList()));

            // Each write stamps the current time, so eviction follows the last write and not the
            // first insert.
            value.put(COLUMN_CHAPTER_TIME_STAMP, String.valueOf(System.currentTimeMillis()));

            // This check can delete another row as a side effect before the insert below.
            if (checkMaxCountAndExist(chapterInfo)) {// 若已存在则更新数据
                updateChapter(chapterInfo);
            } else {// 若不存在则插入数据
                db.insertOrThrow(TABLE_CHAPTER, null, value);
            }
            // updateChapter catches its own exceptions, so the update branch reaches true whatever
            // the database did.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 删除
     *
     * @param url
     * @return
     */
    public boolean deleteChapter(String url) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d(TAG + " -> deleteChapter : " + url);
        }
        try {
            String whereClause = COLUMN_CHAPTER_URL + "=?";
            String[] whereArgs = {url};
            // Removes every row with this URL. A URL that matches nothing still returns true.
            db.delete(TABLE_CHAPTER, whereClause, whereArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rewrites all columns, including a fresh timestamp, on every row whose url equals
     * chapterInfo's URL.
     */
    public void updateChapter(NovelChapterInfo chapterInfo) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("ShelfChapter -> updateChapter : " + chapterInfo.toString());
        }
        try {
            ContentValues value = new ContentValues();
            value.put(COLUMN_CHAPTER_NOVELID, chapterInfo.getNovelId());
            value.put(COLUMN_CHAPTER_SITE, chapterInfo.getSite());
            value.put(COLUMN_CHAPTER_AUTHOR, chapterInfo.getAuthor());
            value.put(COLUMN_CHAPTER_NAME, chapterInfo.getName());
            value.put(COLUMN_CHAPTER_URL, chapterInfo.getUrl());
            value.put(COLUMN_CHAPTER_PIC, chapterInfo.getPic());
            value.put(COLUMN_CHAPTER_LIST, chapterList2Json(chapterInfo.getChapterList()));

            value.put(COLUMN_CHAPTER_TIME_STAMP, String.valueOf(System.currentTimeMillis()));

            String whereClause = COLUMN_CHAPTER_URL + "=?";
            String[] whereArgs = {chapterInfo.getUrl()};
            db.update(TABLE_CHAPTER, value, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NovelChapterInfo getChapter(String url) {
        // url 作为查询参数传入，避免拼接 sql
        String sql = "select * from " + TABLE_CHAPTER + " where " + COLUMN_CHAPTER_URL + "=?";
        // The query runs outside the try, so an exception from rawQuery reaches the caller instead
        // of becoming null.
        Cursor cursor = db.rawQuery(sql, new String[]{url});
        NovelChapterInfo chapterInfo = null;
        try {
            // Only the first matching row is read. When no row matches, the method returns null.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                chapterInfo = new NovelChapterInfo();
                chapterInfo.setNovelId(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NOVELID)));
                chapterInfo.setSite(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_SITE)));
                chapterInfo.setAuthor(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_AUTHOR)));
                chapterInfo.setName(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME)));
                chapterInfo.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_URL)));
                chapterInfo.setPic(cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_PIC)));
                // The list can come back null, for example when the stored text is "[]".
                chapterInfo.setChapterList(json2ChapterList(
                        cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_LIST))));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading columns yields null rather than a partly filled object.
            chapterInfo = null;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return chapterInfo;
    }

    /**
     * 将目录章节列表转化为json字符串
     *
     * @param chapterList
     * @return
     */
    private String chapterList2Json(List<NovelChapterInfo.Chapter> chapterList) {

        // A null or empty list serializes to "[]".
        JSONArray jaList = new JSONArray();

        try {
            JSONObject joItem;//每一集的json数据

            if (ListUtils.isNotEmpty(chapterList)) {

                for (NovelChapterInfo.Chapter item : chapterList) {//遍历每一集
                    joItem = new JSONObject();
                    joItem.put("chapterName", item.getChapterName());
                    joItem.put("chapterUrl", item.getChapterUrl());

                    jaList.put(joItem);
                }
            }
        } catch (Exception e) {
            // On a JSON error, the entries added so far are still returned as the string.
            e.printStackTrace();
        }

        return jaList.toString();
    }

    /**
     * 将json字符串转化为目录章节列表
     *
     * @param jsonArrayStr
     * @return
     */
    private List<NovelChapterInfo.Chapter> json2ChapterList(String jsonArrayStr) {

        // Stays null for an empty array or unparsable text. So an empty list written as "[]" comes
        // back as null, not as an empty list.
        List<NovelChapterInfo.Chapter> chapterList = null;

        try {
            JSONArray jaList = new JSONArray(jsonArrayStr);
            JSONObject joItem;//每一集的json数据

            if (jaList.length() > 0) {
                chapterList = new ArrayList<>();

                for (int i = 0; i < jaList.length(); i++) {

                    joItem = jaList.getJSONObject(i);
                    NovelChapterInfo.Chapter item = new NovelChapterInfo.Chapter(
                            joItem.getString("chapterName"), joItem.getString("chapterUrl"));

                    chapterList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chapterList;

    }

    /**
     * 判断是否存在，若不存在且达到最大数量则删除插入时间最老的
     *
     * @return
     */
    private boolean checkMaxCountAndExist(NovelChapterInfo chapterInfo) {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            // First query: is a row with this URL already present?
            String sql = "select * from " + TABLE_CHAPTER + " where " + COLUMN_CHAPTER_URL + "=?";

            cursor = db.rawQuery(sql, new String[]{chapterInfo.getUrl()});

            if (null != cursor && cursor.getCount() > 0) {// 判断是否存在
                isExist = true;
            } else {// 若不存在则判断count数
                if (null != cursor) {
                    // Closed here because the variable is reassigned next, and the finally block
                    // can close only the last cursor.
                    cursor.close();
                }
                // Ascending timestamp order puts the oldest-written row first.
                sql = "select * from " + TABLE_CHAPTER + " order by " + COLUMN_CHAPTER_TIME_STAMP + " asc";
                cursor = db.rawQuery(sql, null);
                int count = cursor.getCount();

                // Example: with 100 rows and a new URL, count 100 ≥ 100, so the first row's URL is
                // deleted and the following insert brings the table back to 100.
                if (count >= MAX_COUNT) {// 若達到最大限額則刪除插入時間最舊的
                    cursor.moveToFirst();

                    String url = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_URL));
                    // This deletes every row sharing that URL, not just the first one found.
                    deleteChapter(url);
                }
                isExist = false;
            }
        } catch (Exception e) {
            // An exception leaves isExist false, so insertOrUpdate goes on to attempt an insert.
            e.printStackTrace();
        } finally {
            // Both the existence cursor and the count cursor are released here or above.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return isExist;
    }

}
