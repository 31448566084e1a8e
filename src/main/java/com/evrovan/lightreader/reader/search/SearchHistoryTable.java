/*
 * Keeps the search history in the search_info table of the app database through one shared
 * instance. Writes update the row of a query that already exists, giving it the new time, and
 * insert otherwise; reads return rows ordered by time_stamp descending, capped at MAX_COUNT, and
 * delete the rows beyond that cap while reading. The insert, lookup and delete methods print and
 * swallow database exceptions instead of passing them to callers. The database handle is taken
 * once when the instance is created and shared by all methods.
 */
package com.evrovan.lightreader.reader.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.base.db.DBAdapter;
import com.evrovan.lightreader.base.db.DBHelper;
import com.taltevel.common.util.LoggerInternal;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史数据库表
 *
 */
public class SearchHistoryTable {
    /**
     * Taken from DBAdapter when the singleton is constructed; every method uses this handle.
     */
    private DBHelper.MySQLiteDatabase db = DBAdapter.getInstance(NovelLightApplication.getInstance()).getDb();
    private static SearchHistoryTable instance = null;

    /**
     * Synchronized so that two first calls on different threads cannot create two instances.
     */
    public static synchronized SearchHistoryTable getInstance() {
        if (null == instance) {
            instance = new SearchHistoryTable();
        }
        return instance;
    }

    private SearchHistoryTable() {
    }

    public static final String COLUMN_SEARCH_ID = "_id";
    // 搜索关键词
    public static final String COLUMN_SEARCH_QUERY = "query";
    // 搜索词搜索时间
    public static final String COLUMN_SEARCH_TIME_STAMP = "time_stamp";
  
    /**
     * 搜索记录表
     */
    public static final String TABLE_SEARCH_RECORD = "search_info";

    /**
     * 拼接建表sql
     */
    public static String getSearchRecordTableSQL() {
        // Produces: CREATE TABLE IF NOT EXISTS search_info (_id INTEGER PRIMARY KEY , query TEXT ,
        // time_stamp TEXT DEFAULT 0).
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(TABLE_SEARCH_RECORD);
        sql.append(" (");
        sql.append(COLUMN_SEARCH_ID).append(
                " INTEGER PRIMARY KEY").append(" , ");
        sql.append(COLUMN_SEARCH_QUERY).append(" TEXT , ");
        sql.append(COLUMN_SEARCH_TIME_STAMP).append(" TEXT DEFAULT 0");
        sql.append(")");
        return sql.toString();
    }

    /**
     * 插入一条搜索记录
     *
     * @param query       搜索文字
     * @param currentTime 当前时间
     */
    public void insertOrUpdateSearchRecord(String query,
                                           long currentTime) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("SearchHistoryTable -> insertOrUpdateSearchRecord query : " + query);
        }
        try {
            ContentValues cv = new ContentValues();

            // A null query is stored as an empty string.
            cv.put(COLUMN_SEARCH_QUERY,
                    (query == null ? "" : query));
            cv.put(COLUMN_SEARCH_TIME_STAMP, currentTime);

            // 查询是否已经有该关键字，若有则更新，无则插入
            if (isExist(query)) {
                // 更新
                String whereClause = COLUMN_SEARCH_QUERY + "=?";
                // The update matches every row with this query text and sets its time to
                // currentTime, so a repeated search moves to the front of the list.
                String whereArgs[] = {query};
                db.update(TABLE_SEARCH_RECORD, cv, whereClause,
                        whereArgs);
            } else {
                // 插入
                db.insertOrThrow(TABLE_SEARCH_RECORD, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }

    }

    public boolean isExist(String query) {
        String sql = "select * from " + TABLE_SEARCH_RECORD + " where " + COLUMN_SEARCH_QUERY
                + "=?";
        Cursor cursor = null;
        try {
            // The query is bound as a parameter rather than joined into the SQL. One or more
            // matching rows give true; a failing query gives false.
            cursor = db.rawQuery(sql, new String[]{query});
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Deletes every row whose query equals the text; used by the trimming pass in
     * getSearchRecordList and by the history item's delete button.
     */
    public void deleteSearchRecord(String query) {
        try {
            String whereClause = COLUMN_SEARCH_QUERY + "=?";
            String whereArgs[] = {query};
            db.delete(TABLE_SEARCH_RECORD, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }
    }
    

    public void clearSearchRecordFromDB() {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("SearchHistoryTable -> clearSearchRecordFromDB.");
        }
        try {
            final String sql = "DELETE FROM " + TABLE_SEARCH_RECORD;
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(db != null){
            }
        }
    }

    /**
     * Upper limit on the history rows returned by getSearchRecordList; rows past it are deleted
     * there.
     */
    public final static int MAX_COUNT = 15;

    public List<SearchRecord> getSearchRecordList() {
        String sql = "select " + COLUMN_SEARCH_QUERY + ", "
                + COLUMN_SEARCH_TIME_STAMP + " from " + TABLE_SEARCH_RECORD
                + " order by " + COLUMN_SEARCH_TIME_STAMP + " desc";
        Cursor cursor = null;
        List<SearchRecord> items = new ArrayList<SearchRecord>();
        cursor = db.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0) {
            // 超出上限的旧记录从库中删除
            if (cursor.getCount() > MAX_COUNT) {
                cursor.moveToPosition(MAX_COUNT);
                while (!cursor.isAfterLast()) {
                    deleteSearchRecord(cursor.getString(cursor
                            .getColumnIndex(COLUMN_SEARCH_QUERY)));
                    cursor.moveToNext();
                }
            }
            try {
                // The loop restarts from the first row after the trimming pass above; the cursor
                // still holds the deleted rows, so it stops at MAX_COUNT.
                for (cursor.moveToFirst(); !cursor.isAfterLast() && items.size() < MAX_COUNT; cursor
                        .moveToNext()) {
                    SearchRecord searchItem = new SearchRecord();
                    searchItem.setSearchText(cursor.getString(cursor
                            .getColumnIndex(COLUMN_SEARCH_QUERY)));
                    searchItem.setSearchStamp(cursor.getLong(cursor
                            .getColumnIndex(COLUMN_SEARCH_TIME_STAMP)));
                    items.add(searchItem);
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
        // An empty list, not null, when the table has no rows.
        return items;
    }
}
