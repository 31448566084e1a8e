/*
 * Opens and versions the app's SQLite database and wraps the raw handle in MySQLiteDatabase,
 * through which every database call passes. Construction opens the database via DatabaseHelper,
 * whose SQLiteOpenHelper callbacks create the search history, shelf and chapter tables on first
 * open. On upgrade they step the schema forward one version at a time, and on a downgrade or a
 * failed upgrade they drop and recreate all tables. The wrapper reopens a closed handle before
 * each call, logs statements, and swallows errors unless a transaction is active, in which case it
 * rethrows them. Failed queries yield EmptyCursor instead of an exception.
 */
package com.evrovan.lightreader.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.lightreader.reader.chapter.ChapterTable;
import com.evrovan.lightreader.reader.search.SearchHistoryTable;
import com.taltevel.common.util.LoggerInternal;

import java.util.ArrayList;
import java.util.Arrays;

public class DBHelper extends DBTable {
	private static final String TAG = "DBHelper";
	public static final String DATABASE_NAME = "novellightreader.db";
	/**
	 * Created in open; MySQLiteDatabase.checkDBIsOpen also uses it to reopen the handle, so it
	 * must be set before any wrapper call.
	 */
	private DatabaseHelper dbHelper;//SQLiteOpenHelper的继承类

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
	 * version needs a matching step in the onUpgrade chain.
	 */
	public static final int DB_VERSION = 5 ;
	protected MySQLiteDatabase db;//数据库操作类
	protected Context mContext;
	/**
	 * Static, so the open calls of all DBHelper instances are serialized on one lock.
	 */
	private static final Object mLocker = new Object();

	public DBHelper(Context context) {
		this.mContext = context;
		if (db == null) {
			db = new MySQLiteDatabase();
		}
		// A newly made wrapper holds no handle, so isOpen is false and open runs here.
		if (!db.isOpen()) {
			open();
		}

	}

	public MySQLiteDatabase getDb() {
		return this.db;
	}

	/**
	 * 数据库连接
	 *
	 * @throws SQLException
	 */
	private void open() throws SQLException {
		// A new DatabaseHelper is made on each open, replacing the one the wrapper uses for later
		// reopens.
		dbHelper = new DatabaseHelper(mContext);
		synchronized (mLocker) {
			try {
				if (db != null  ){
					if (db.isOpen())
					db.close();
				}
				// getWritableDatabase is where SQLiteOpenHelper creates, upgrades or downgrades
				// the schema, so the DatabaseHelper callbacks run while this lock is held.
				db.setDB(dbHelper.getWritableDatabase());
			} catch (Exception e) {
				try {
					// One retry after a 1.5 second pause on the calling thread; if it also fails,
					// the error is only printed, and the next wrapper call tries to reopen through
					// checkDBIsOpen.
					Thread.sleep(1500);
					if (db != null  ){
						if (db.isOpen())
							db.close();
					}
					db.setDB(dbHelper.getWritableDatabase());

				} catch (Exception e2) {
					e2.printStackTrace();
				}

			}
		}

	}

	/**
	 * 关闭
	 */
	public void close() {
		// Errors while closing, including a wrapper that holds no handle, are printed and not
		// thrown.
		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void upgrade1To2(SQLiteDatabase db) {
		ShelfTable.upgrade1To2(db);
	}

	private void upgrade2To3(SQLiteDatabase db) {
		ShelfTable.upgrade2To3(db);
	}

	/**
	 * Version 4 adds the chapter table by running its full create statement.
	 */
	private void upgrade3To4(SQLiteDatabase db) {
		db.execSQL(ChapterTable.getChapterTableSQL());
	}

	private void upgrade4To5(SQLiteDatabase db) {
		ShelfTable.upgrade3To4(db);
	}


	protected class DatabaseHelper extends SQLiteOpenHelper {
		Context thisContext = null ;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DB_VERSION);
			this.thisContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database has no schema yet, and creates the tables of the current
			// version directly, so no upgrade step runs on a fresh install.
			initDB(db, thisContext);
		}

		private void initDB(SQLiteDatabase db, Context context) {
			if (Consts.DEBUG) LoggerInternal.d(TAG, "initDB: ");
			db.execSQL(SearchHistoryTable.getSearchRecordTableSQL());
			db.execSQL(ShelfTable.getShelfTableSQL());
			db.execSQL(ChapterTable.getChapterTableSQL());
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				//高版本至低版本，处理为先删除所有表结构，再重新创建新版本的表结构
				clearDB(db);
				initDB(db, thisContext);
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "oldVersion:" + oldVersion + "  newVersion:" + newVersion);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				if (newVersion > oldVersion) {
					// Each step below runs only when curVersion equals its starting version, and
					// then advances it, so one call walks the whole chain; for example, oldVersion
					// 2 and newVersion 5 run upgrade2To3, upgrade3To4 and upgrade4To5 in that
					// order.
					int curVersion = oldVersion;

					if (LoggerInternal.isShowLog()) {
						LoggerInternal.d(TAG, "old version : " + oldVersion
								+ " -> new version : " + newVersion);
					}

					if (curVersion == 1) {
						upgrade1To2(db);
						curVersion++;
					}
					if (curVersion == 2) {
						upgrade2To3(db);
						curVersion++;
					}
					if (curVersion == 3) {
						upgrade3To4(db);
						curVersion++ ;
					}
					// The final step does not advance curVersion, so a step added after it would
					// also need the increment here.
					if (curVersion == 4) {
						upgrade4To5(db);
					}
				} else if (oldVersion > newVersion) {
					clearDB(db);
					initDB(db, thisContext);
				}
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "oldVersion:" + oldVersion + "  newVersion:" + newVersion);
				}
			} catch (Exception e) {
				// Any failure during the steps falls back to dropping every table and recreating
				// the current schema, so existing rows are lost.
				clearDB(db);
				initDB(db, thisContext);
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "DB upgrade error! 数据库升级发生错误");
				}
				e.printStackTrace();
			}

		}

		/**
		 * Drops every table that listDBTables returns; nothing happens when the list is empty.
		 */
		private void clearDB(SQLiteDatabase db) {
			if (Consts.DEBUG) LoggerInternal.d(TAG, "clearDB: ");
			ArrayList<String> tables = listDBTables(db);
			if (tables == null || tables.size() <= 0){
				return;
			}
			String sqlDeleteFormat = "DROP TABLE IF EXISTS %s ;";
			for (String tableName : tables){
				String sql = String.format(sqlDeleteFormat, tableName);
				db.execSQL(sql);
			}
		}

		/**
		 * 列出数据库的所有表
		 */
		public ArrayList<String> listDBTables(SQLiteDatabase db){
			ArrayList<String> tables = new ArrayList<String>();
			try {
				// 查询每一个数据库里面的表名称
				Cursor c = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
				if (c != null) {
					while (c.moveToNext()) {
						String tableName = c.getString(0);
						// android_metadata and sqlite_sequence are internal tables kept out of the
						// list, so clearDB does not try to drop them.
						if (tableName.equals("android_metadata") || tableName.equals("sqlite_sequence")){
							continue;
						}
						tables.add(tableName);
						if (LoggerInternal.isShowLog()) {
							LoggerInternal.d(TAG, "Table Name = " + tableName);
						}
					}
					c.close();
				}
			}catch (Exception e){}
			return tables;
		}
	}


	/**
	 * A non-static inner class, so it reaches the enclosing DBHelper's dbHelper to reopen the
	 * handle. Each operation first calls checkDBIsOpen; in the methods that catch, errors outside
	 * a transaction are printed and a default result is returned, while inside a transaction they
	 * are rethrown.
	 */
	public class MySQLiteDatabase {

		private SQLiteDatabase mydb = null;

		/**
		 * Reopens through dbHelper when no handle is held or the handle was closed; a failure is
		 * printed and rethrown only during a transaction.
		 */
		public void checkDBIsOpen() {
			try {
				if (mydb == null || !mydb.isOpen()) {
					mydb = dbHelper.getWritableDatabase();
					mydb.setLockingEnabled(false);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				if (inTransaction()) {
					throw e;
				}
			}

		}

		public void execSQL(String sql) throws SQLException {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "sql:" + sql);
			}
			try {
				checkDBIsOpen();
				mydb.execSQL(sql);
			} catch (Throwable e) {
				// Outside a transaction a failed statement is printed and dropped.
				e.printStackTrace();
				if (inTransaction()) {
					throw e;
				}
			}

		}

		public Cursor rawQuery(String sql, String[] selectionArgs) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "rawQuery sql:" + sql + " args:" + Arrays.toString(selectionArgs));
			}
			Cursor c = null;
			try {
				checkDBIsOpen();
				c = mydb.rawQuery(sql, selectionArgs);
			} catch (Throwable t) {
				t.printStackTrace();
				// A failed query yields an EmptyCursor, so outside a transaction callers receive a
				// cursor with zero rows rather than null; the three query overloads below use the
				// same fallback.
				c = new EmptyCursor();
				if (inTransaction()) {
					throw t;
				}
			}

			return c;
		}

		public void execSQL(String sql, Object[] bindArgs)
				throws SQLException {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "execSQL sql:" + sql + " args:" + Arrays.toString(bindArgs));
			}
			try {
				checkDBIsOpen();
				mydb.execSQL(sql, bindArgs);
			} catch (Throwable e) {
				e.printStackTrace();
				if (inTransaction()) {
					throw e;
				}
			}

		}

		public boolean isOpen() {
			return mydb != null && mydb.isOpen();
		}

		private void close() {
			mydb.close();
		}

		public void setDB(SQLiteDatabase mdb) {
			this.mydb = mdb;
		}

		public SQLiteDatabase getDB() {
			return this.mydb;
		}

		public Cursor query(String table, String[] columns,
							String selection, String[] selectionArgs, String groupBy,
							String having, String orderBy) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "query sql:" + table);
			}
			Cursor c = null;
			try {
				checkDBIsOpen();
				c = mydb.query(table, columns, selection, selectionArgs,
						groupBy, having, orderBy);
			} catch (Throwable e) {
				e.printStackTrace();
				c = new EmptyCursor();
				if (inTransaction()) {
					throw e;
				}
			}

			return c;
		}

		public Cursor query(String table, String[] columns,
							String selection, String[] selectionArgs, String groupBy,
							String having, String orderBy, String limit) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "query sql:" + table);
			}
			Cursor c = null;
			try {
				checkDBIsOpen();
				c = mydb.query(table, columns, selection, selectionArgs,
						groupBy, having, orderBy, limit);
			} catch (Throwable e) {
				e.printStackTrace();
				c = new EmptyCursor();
				if (inTransaction()) {
					throw e;
				}
			}
			return c;
		}

		public Cursor query(boolean distinct, String table, String[] columns,
							String selection, String[] selectionArgs, String groupBy,
							String having, String orderBy, String limit) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "query sql:" + table);
			}
			Cursor c = null;
			try {
				checkDBIsOpen();
				c = mydb.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			} catch (Throwable e) {
				e.printStackTrace();
				c = new EmptyCursor();
				if (inTransaction()) {
					throw e;
				}
			}
			return c;
		}
		public int update(String table, ContentValues values,
						  String whereClause, String[] whereArgs) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "update sql:" + table);
			}
			// Returns the affected row count, or 0 when the update failed outside a transaction;
			// unlike the execSQL and query wrappers it catches only Exception, so an Error always
			// propagates.
			int numSuc = 0;
			try {
				checkDBIsOpen();
				numSuc = mydb.update(table, values, whereClause, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
				if (inTransaction()) {
					throw e;
				}
			}
			return numSuc;
		}

		public long insert(String table, String nullColumnHack,
						   ContentValues values) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "insert sql:" + table);
			}
			// -1 is the result on failure, both from SQLiteDatabase.insert itself and when an
			// exception is swallowed here.
			long rwoId = -1;
			try {
				checkDBIsOpen();
				rwoId = mydb.insert(table, nullColumnHack, values);
			} catch (Exception e) {
				e.printStackTrace();
				if (inTransaction()) {
					throw e;
				}
			}

			return rwoId;
		}

		public int delete(String table, String whereClause, String[] whereArgs) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "delete sql:" + table);
			}
			int numSuc = 0;
			try {
				checkDBIsOpen();
				numSuc = mydb.delete(table, whereClause, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
				if (inTransaction()) {
					throw e;
				}
			}

			return numSuc;
		}

		public void truncate(String tableName) {
			try {
				// A null or empty name is skipped; otherwise every row is deleted but the table
				// itself stays.
				if (!TextUtils.isEmpty(tableName)) {
					String sql = "DELETE FROM " + tableName;
					execSQL(sql);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				if (inTransaction()) {
					throw e;
				}
			}

		}

		/**
		 * Callers pair this with setTransactionSuccessful and endTransaction; while the
		 * transaction is open, the wrappers above rethrow errors instead of swallowing them, and
		 * these three methods catch nothing.
		 */
		public void beginTransaction() {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "beginTransaction");
			}
			checkDBIsOpen();
			mydb.beginTransaction();
		}

		public void setTransactionSuccessful() {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "setTransactionSuccessful");
			}
			checkDBIsOpen();
			mydb.setTransactionSuccessful();
		}

		public void endTransaction() {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "endTransaction");
			}
			checkDBIsOpen();
			mydb.endTransaction();
		}

		public boolean inTransaction() {
			// False when no handle has been set yet, which makes the catch blocks swallow errors.
			return mydb != null && mydb.inTransaction();
		}

		/**
		 * Unlike insert, neither this method nor insertWithOnConflict catches errors, so a
		 * constraint failure reaches the caller even outside a transaction.
		 */
		public void insertOrThrow(String table, String nullColumnHack,
								  ContentValues values) {
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.i(TAG, "insertOrThrow");
			}
			checkDBIsOpen();
			mydb.insertOrThrow(table, nullColumnHack, values);
		}

		public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
			checkDBIsOpen();
			return mydb.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
		}
	}

	/**
	 * A cursor with no rows and no columns, handed out when a query fails.
	 */
	public static class EmptyCursor extends AbstractCursor {

		@Override
		public int getCount() {
			// With a count of 0, AbstractCursor's move methods such as moveToFirst and moveToNext
			// return false, so iteration loops end at once.
			return 0;
		}

		@Override
		public String[] getColumnNames() {
			return new String[0];
		}

		@Override
		public String getString(int column) {
			return null;
		}

		@Override
		public short getShort(int column) {
			return 0;
		}

		@Override
		public int getInt(int column) {
			return 0;
		}

		@Override
		public long getLong(int column) {
			return 0;
		}

		@Override
		public float getFloat(int column) {
			return 0;
		}

		@Override
		public double getDouble(int column) {
			return 0;
		}

		@Override
		public boolean isNull(int column) {
			// Every column reads as SQL NULL, matching the null and zero getters above.
			return true;
		}
	}
}
