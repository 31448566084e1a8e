/*
 * Builds SQL text for schema changes: an ALTER TABLE statement filled in by String.format, and the
 * CREATE TABLE statement for the history table, using the table and column names from DBTable.
 */
package com.evrovan.lightreader.base.db;

public class CreateSQL {

    static String ADD_TABLE_CLOUMN = "ALTER TABLE %s ADD COLUMN %s %s";

    public static String getAddTableColumnSQL(String tableName, String columnName, String columnType) {
        // Arguments are pasted in unquoted, in table, column, type order; for example ("t", "c",
        // "TEXT") gives ALTER TABLE t ADD COLUMN c TEXT.
        return String.format(ADD_TABLE_CLOUMN, tableName, columnName, columnType);
    }

    public static String getHistoryTableSQL() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ")
                .append(DBTable.TABLE_HISTORY)
                .append("(").append(DBTable.COLUMN_HISTORY_ID).append(" INTEGER PRIMARY KEY ,")
                .append(DBTable.COLUMN_HISTORY_TITLE).append(" TEXT , ")
                .append(DBTable.COLUMN_HISTORY_URL).append(" TEXT , ")
                .append(DBTable.COLUMN_HISTORY_DATE).append(" INTEGER , ")
                .append(DBTable.COLUMN_HISOTRY_IS_BOOKMARK).append(" INTEGER")
                .append(")");
        return sb.toString();
    }
}
