/*
 * Gives the app one shared database object built on DBHelper, with helpers that update, insert,
 * delete, drop and check tables, and that read and record entries in the history table. Each
 * helper goes through the db wrapper inherited from DBHelper, which reopens the handle as needed
 * and swallows most errors outside a transaction. The boolean helpers return false only when an
 * exception reaches them, and for update, insert and delete that happens only inside a
 * transaction. Callers get the instance through getInstance and must close any cursor they
 * receive.
 */
package com.evrovan.lightreader.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.VisibleForTesting;

import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.app.NovelLightApplication;
import com.taltevel.common.util.LoggerInternal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBAdapter extends DBHelper {

    /**
     * Created lazily by getInstance and shared until clear resets it.
     */
    private static DBAdapter instance = null;
    private static final String TAG = "DBAdapter";

    private DBAdapter(Context context) {
        super(context);
    }

    public synchronized static DBAdapter getInstance() {
        return getInstance(NovelLightApplication.getInstance());
    }

    /**
     * Stores the application context of the given one; once the instance exists, later calls
     * ignore their argument and return the same object.
     */
    public synchronized static DBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    @VisibleForTesting
    public static synchronized void clear() {
        // Only drops the reference; the next getInstance builds a new adapter and opens the
        // database again.
        instance = null;
    }

    /**
     * Static shortcut that goes through the getInstance overload using the application instance.
     */
    public static MySQLiteDatabase getDatabase() {
        return getInstance().getDb();
    }

    public boolean updateData(String table, ContentValues content, String whereClause, String[] whereArgs) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("DBAdapter -> updateData.");
        }
        boolean result = true;
        try {
            db.update(table, content, whereClause, whereArgs);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    public boolean insertData(String table, ContentValues content) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("DBAdapter -> insertData. 1");
        }
        boolean result = true;
        try {
            db.insert(table, null, content);
            // Empties the caller's ContentValues after the insert, so the same object no longer
            // holds its data; if the insert throws, it is left as it was.
            content.clear();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public boolean insertData(String table, List<ContentValues> contents) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("DBAdapter -> insertData. 2");
        }
        boolean result = true;
        try {
            // Rows are inserted one at a time without a transaction; if an insert throws, the loop
            // stops, earlier rows stay inserted, and the remaining rows are neither inserted nor
            // cleared.
            for (ContentValues content : contents) {
                db.insert(table, null, content);
                content.clear();
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * delete data
     * @param table
     * @return
     */
    public boolean deleteData(String table, String whereClause, String[] whereArgs) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("DBAdapter -> deleteData.");
        }
        boolean result = true;
        try {
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * delete data by SQL
     * @param sql
     * @return
     */
    public boolean deleteDataBySql(String sql) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("DBAdapter -> deleteDataBySql.");
        }
        boolean result = true;
        try {
            // Runs any statement it is given, not only deletes; outside a transaction the
            // wrapper's execSQL prints a failure instead of throwing, so true is returned then
            // too.
            db.execSQL(sql);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除一张表
     *
     * @param tableName
     */
    public void dropTable(String tableName) {
        // The name is concatenated unquoted; errors are printed by execSQL and reach the caller
        // only inside a transaction.
        String sql = "DROP TABLE IF EXISTS " + tableName;
        getDb().execSQL(sql);
    }

    /**
     * 是否存在该表
     *
     * @param tableName
     * @return
     */
    public boolean existsTable(String tableName) {
        List<String> tables = new ArrayList<String>();
        boolean result = false;
        // If the query fails outside a transaction, the wrapper returns an empty cursor, so the
        // result is false rather than an exception.
        Cursor cursor = db.rawQuery(
                "select name from sqlite_master where type='table' and name=?" ,
                new String[]{tableName});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            cursor.close();
        }
        return result;
    }

    // 获取搜索历史记录数据
    public Cursor getHistoryDataCursor() {
        if (Consts.DEBUG) LoggerInternal.d("getHistoryDataCursor");

        Cursor cursor = null;
        String[] projection = {COLUMN_HISTORY_ID, COLUMN_HISTORY_TITLE,
                COLUMN_HISTORY_URL, COLUMN_HISTORY_DATE, COLUMN_HISOTRY_IS_BOOKMARK};
        // Newest entries come first.
        String sortOrder = COLUMN_HISTORY_DATE + " DESC";
        try {
            // On failure the wrapper usually returns an empty cursor; inside a transaction it
            // rethrows, the catch here prints the error, and null is returned, so callers must
            // check for null before closing the cursor.
            cursor = db.query(TABLE_HISTORY, projection, null, null, null,
                    null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public void AddOrUpdateHistory(String userTypedUrl, String orginalHtml, String finalUrl) {
        if (Consts.DEBUG) LoggerInternal.d("DBAdapter -> AddOrUpdateHistory");
        // Both lookup values are required; a null in either makes the call do nothing.
        if ((orginalHtml == null) || (finalUrl == null)) return;

        String[] projection = {COLUMN_HISTORY_ID, COLUMN_HISTORY_URL,
                COLUMN_HISOTRY_IS_BOOKMARK};
        // Matches any row whose url equals either orginalHtml or finalUrl.
        String where = COLUMN_HISTORY_URL + " = ? OR " + COLUMN_HISTORY_URL + " = ?";
        Cursor cursor = null;
        try {
            if (db != null) {
                cursor = db.query(TABLE_HISTORY, projection, where, new String[]{orginalHtml, finalUrl}, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // update the date and title
                        if (Consts.DEBUG) LoggerInternal.d("DBAdapter -> AddOrUpdateHistory -> update.");
                        // When several rows match, only the first one returned is updated.
                        cursor.moveToFirst();
                        long historyId = cursor.getLong(cursor.getColumnIndex(COLUMN_HISTORY_ID));

                        ContentValues values = new ContentValues();
                        // A row flagged as a bookmark keeps its title, and other rows take
                        // userTypedUrl as their title; for example, a matched row with is_bookmark
                        // 1 only has its date set to now.
                        if (cursor.getInt(cursor.getColumnIndex(COLUMN_HISOTRY_IS_BOOKMARK)) != 1) {
                            values.put(COLUMN_HISTORY_TITLE, userTypedUrl);
                        }
                        values.put(COLUMN_HISTORY_DATE, new Date().getTime());
                        db.update(TABLE_HISTORY, values, COLUMN_HISTORY_ID + " = " + historyId, null);
                    } else {
                        if (Consts.DEBUG) LoggerInternal.d("DBAdapter -> AddOrUpdateHistory -> insert.");
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_HISTORY_TITLE, userTypedUrl);
                        // A new row stores orginalHtml as its url, not finalUrl, with the bookmark
                        // flag set to 0.
                        values.put(COLUMN_HISTORY_URL, orginalHtml);
                        values.put(COLUMN_HISTORY_DATE, new Date().getTime());
                        values.put(COLUMN_HISOTRY_IS_BOOKMARK, 0);
                        db.insert(TABLE_HISTORY, null, values);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if ((cursor != null) && (!cursor.isClosed()))
                cursor.close();
        }
    }
}
