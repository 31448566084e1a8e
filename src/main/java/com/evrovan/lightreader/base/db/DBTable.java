/*
 * Holds the history table name and its column names as constants, shared by the SQL builder and,
 * through inheritance, by the query code.
 */
package com.evrovan.lightreader.base.db;

public class DBTable {
    // table
    public static final String TABLE_HISTORY = "history_info";

    // column key
    public static final String COLUMN_HISTORY_ID = "_id";
    public static final String COLUMN_HISTORY_TITLE = "title";
    public static final String COLUMN_HISTORY_URL = "url";
    public static final String COLUMN_HISTORY_DATE = "date";
    public static final String COLUMN_HISOTRY_IS_BOOKMARK = "is_bookmark";

}
