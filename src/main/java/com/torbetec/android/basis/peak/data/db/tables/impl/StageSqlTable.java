/*
 * Stores typed stages with optional start and end times and timezones, each optionally linked to
 * an Activity row. insertStage rejects a null type up front, then binds the remaining non-null
 * arguments and inserts the row. It logs any failure instead of throwing it. The table is built
 * from the columns array through the COL_ constants. Three foreign key clauses tie activityKey to
 * Activity and tie both timezone columns to Timezone.
 */
package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.StageTableOps;
import com.torbetec.android.core.Log;

/**
 * SqlTable for a single typed stage with start and end times, linked to an activity.
 */
public class StageSqlTable extends SqlTable implements StageTableOps
{
    private static String logTag = StageSqlTable.class.getSimpleName();

    /**
     * Entry order is the table's column order, and each COL_ constant below is the index of its
     * entry.
     */
    private static String[][] columns =
    {
        // field name, field type
        {"id", "INTEGER"}, // PK
        {"startTime", "INTEGER"},
        {"endTime", "INTEGER"},
        {"typeOf", "INTEGER"},
        {"activityKey", "TEXT"},
        {"startTimezone", "TEXT"},
        {"endTimezone", "TEXT"}
    };

    // column IDs
    private static final int COL_ID = 0;
    private static final int COL_START_TIME = 1;
    private static final int COL_END_TIME = 2;
    private static final int COL_TYPE_OF = 3;
    private static final int COL_ACTIVITY_KEY = 4;
    private static final int COL_START_TIMEZONE = 5;
    private static final int COL_END_TIMEZONE = 6;

    private static String columnName(int columnId) { return columns[columnId][0]; }

    /**
     * typeOf is declared NOT NULL. The time, activity and timezone columns accept NULL, so any of
     * them may be omitted on insert.
     */
    private static final String createSql =

        columnDefinition (columns, COL_ID) + " PRIMARY KEY NOT NULL," +
        columnDefinition (columns, COL_START_TIME) + "," +
        columnDefinition (columns, COL_END_TIME) + "," +
        columnDefinition (columns, COL_TYPE_OF) + " NOT NULL," +
        columnDefinition (columns, COL_ACTIVITY_KEY) + "," +
        columnDefinition (columns, COL_START_TIMEZONE) + "," +
        columnDefinition (columns, COL_END_TIMEZONE) + "," +

        // include a foreign key clause for each column that references another table
        foreignKeyClause(columns, COL_ACTIVITY_KEY) + " REFERENCES Activity(activityKey)," +
        foreignKeyClause(columns, COL_START_TIMEZONE) + " REFERENCES Timezone(name)," +
        foreignKeyClause(columns, COL_END_TIMEZONE) + " REFERENCES Timezone(name)";

    // public access constructor
    public StageSqlTable() { super("Stage", "id", createSql); }

    @Override
    public final void insertStage(Long startTime, Long stopTime, String typeOf, String relatedActivity, String startTimezone, String stopTimezone) {

        // A null typeOf is rejected before the database is touched. The exception is logged and
        // reported but not thrown, and the method returns with nothing inserted.
        if (typeOf == null) {

            IllegalArgumentException iae = new IllegalArgumentException("typeOf must not be null");

            Log.error(logTag, "create() parameter typeOf invalid", iae);

            Crashlytics.logException(iae);

            return;
        }

        // use no transaction here: one atomic operation

        final SQLiteDatabase writableDb = DbInstance.getDatabase();

        // bind new values to the table columns
        ContentValues values = new ContentValues();

        // stopTime and stopTimezone fill the endTime and endTimezone columns. Null arguments leave
        // their columns unbound, and no value is ever bound for id.
        if (startTime != null) values.put(columnName(COL_START_TIME), startTime);

        if (stopTime != null) values.put(columnName(COL_END_TIME), stopTime);

        // typeOf is bound unconditionally because the check above has already returned on null.
        values.put(columnName(COL_TYPE_OF), typeOf);

        if (relatedActivity != null) values.put(columnName(COL_ACTIVITY_KEY), relatedActivity);

        if (startTimezone != null) values.put(columnName(COL_START_TIMEZONE), startTimezone);

        if (stopTimezone != null) values.put(columnName(COL_END_TIMEZONE), stopTimezone);

        try {
            // With CONFLICT_IGNORE, a row that breaks a uniqueness or NOT NULL constraint is
            // skipped and -1 is returned, as on error. That also triggers the log below.
            final long result = writableDb.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (result < 0) Crashlytics.log("Unknown error inserting into " + tableName);

            logStatus (this, "create", "result = " + result);

        } catch (Exception e) {

            // Exceptions are logged and reported, then swallowed, so the caller sees no failure.
            Log.error(logTag, "create(): db.insertWithOnConflict error", e);

            Crashlytics.logException(e);
        }

    }
}
