package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.UserTableOps;

/**
 * Table of user ids with a single column, "userid", which is the primary key and is never null.
 */
public class UserSqlTable extends SqlTable implements UserTableOps {

	private static String logTag = UserSqlTable.class.getSimpleName();
	private static String[][] columns =
			{ {"userid", "TEXT"} };

	/**
	 * Yields the "userid" column definition followed by " PRIMARY KEY NOT NULL".
	 */
	private static final String columnDefinition = columnDefinition(columns, 0) + " PRIMARY KEY NOT NULL";

	public UserSqlTable() {
		super("User", columns[0][0], columnDefinition);
	}

	/*
	 * Saves a User record in the db
	 * @param userId - the id of the user
	 */
	@Override
	public final void saveUser(String userId) {

		if (userId == null) {
			Throwable throwable = new IllegalArgumentException("userId must not be null");
			com.torbetec.android.core.Log.error(logTag, "create() parameter userId invalid", throwable);
			Crashlytics.logException(throwable);
			return;
		}

		// A null userId is logged and reported, then ignored; it never reaches the insert.
		SQLiteDatabase db = DbInstance.getDatabase();

		ContentValues values = new ContentValues();
		values.put(columns[0][0], userId);
		try {
			// CONFLICT_IGNORE makes saving the same id twice a no-op, so this method is safe to
			// call repeatedly for one user.
			long result = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// insertWithOnConflict returns -1 on failure; only that case is reported as an error.
			if (result < 0) {
				Crashlytics.log("Unknown error inserting into " + tableName);
			}
			logStatus(this, "create", "result = " + result);
		} catch (Exception e) {
			com.torbetec.android.core.Log.error(logTag, "create(): db.insertWithOnConflict error", e);
			Crashlytics.logException(e);
		}
	}


	/* queries the db for a specific userId
	 * @param userId - the id of the user to retrieve
	 * @return true if the user for that id exists
	 */
	@Override
	public final boolean hasUser(String userId) {
		// A null userId is logged and reported, and the method answers false instead of throwing.
		if (userId == null) {
			Throwable throwable = new IllegalArgumentException("userId must not be null");
			com.torbetec.android.core.Log.error(logTag, "hasUserId() parameter userId invalid", throwable);
			Crashlytics.logException(throwable);
			return false;
		}

		SQLiteDatabase db = DbInstance.getDatabase();

		// The id is bound as an argument, so its text is never spliced into the SQL.
		String selection = columns[0][0] + "=?"; // selection criteria
		String[] selectionArgs = {userId}; // selection criteria parameters

		Cursor cursor = null;
		try {
			cursor = db.query(
					tableName,
					null,        // the array of columns to return (pass null to get all)
					selection,          // the columns for the WHERE clause
					selectionArgs,      // the values for the WHERE clause
					null,               // don't group the rows
					null,               // don't filter by row groups
					null                // The sort order
			);
			if (cursor == null) {
				logEvent(this, "hasUserId", "QUERY (" + userId + ") result = NULL");
				return false;
			}

			// Only the first row is checked; the primary key allows at most one match.
			cursor.moveToFirst();

			if (cursor.getCount() <= 0) {
				logEvent(this, "hasUserId", "QUERY (" + userId + ") result = No columns");
				return false;
			}

			// Column 0 is userid, the only column in the table, because the query asks for all
			// columns.
			if (cursor.isNull(0)) {
				logEvent(this, "hasUserId", "QUERY (" + userId + ") result = No columns");
				return false;
			} else {
				boolean equal = userId.equals(cursor.getString(0));
				logEvent(this, "hasUserId", "QUERY (" + userId + ") result = " + cursor.getString(0) + " match?: " + equal);
				return equal;
			}

		} catch (Exception e) {
			com.torbetec.android.core.Log.error(logTag, "hasUserId() db.query", e);
			Crashlytics.logException(e);
			// Any database failure counts as "no user", so callers cannot tell it apart from a
			// missing row.
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

}
