/*
 * Defines the Event table and writes rows into it through insertEvent. The static columns array
 * pairs each column name with its type, the COL_ constants index into it, and createSql is built
 * from both when the class loads. A column's position in the array, its constant and its place in
 * the table definition must therefore stay in step. insertEvent binds the non-null arguments and
 * inserts one row, logging failures rather than throwing them.
 */
package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.EventTableOps;
import com.torbetec.android.core.Log;

/**
 * SqlTable for data for a single event.
 */
public class EventSqlTable extends SqlTable implements EventTableOps
{
    private static String logTag = EventSqlTable.class.getSimpleName();

    /**
     * The timezone column takes its type from TimezoneSqlTable.textColumnType(), which is the type
     * of the Timezone name column that its foreign key references.
     */
    private static String[][] columns =
    {
        // field name, field type
        {"id", "INTEGER"},
        {"timestamp", "INTEGER"},
        {"timezone", TimezoneSqlTable.textColumnType()},
        {"typeOf", "TEXT"},
        {"activityKey", ActivitySqlTable.getTextType()}
    };

    // column IDs
    private static final int COL_ID = 0;
    private static final int COL_TIMESTAMP = 1;
    private static final int COL_TIMEZONE = 2;
    private static final int COL_TYPE_OF = 3;
    private static final int COL_ACTIVITY_KEY = 4;

    private static String columnName(int columnId) { return columns[columnId][0]; }

    /**
     * SQL requires column definitions before table-level constraints such as foreign keys, so new
     * columns belong above the foreignKeyClause lines.
     */
    private static final String createSql =

        columnDefinition (columns, COL_ID) + " PRIMARY KEY," +

        columnDefinition (columns, COL_TIMESTAMP) + " NOT NULL," +

        columnDefinition (columns, COL_TIMEZONE) + "," +

        columnDefinition (columns, COL_TYPE_OF) + " NOT NULL," +

        columnDefinition (columns, COL_ACTIVITY_KEY) + "," +

        // include a foreign key clause for each column that references another table
        foreignKeyClause(columns, COL_TIMEZONE) + " REFERENCES Timezone(name)," +
        foreignKeyClause(columns, COL_ACTIVITY_KEY) + " REFERENCES Activity(activityKey)";

    // public access constructor
    public EventSqlTable() { super("Event", "id", createSql); }

    @Override
    public final void insertEvent(long timestamp, String timezone, String typeOf, String activityKey) {

        // use no transaction here: one atomic operation

        final SQLiteDatabase writableDb = DbInstance.getDatabase();

        // bind new values to the table columns
        ContentValues values = new ContentValues();

        // The timestamp is always bound. No value is ever bound for id, so its value is left to
        // the database.
        values.put(columnName(COL_TIMESTAMP), timestamp);

        if (timezone != null) values.put(columnName(COL_TIMEZONE), timezone);

        if (typeOf != null) values.put(columnName(COL_TYPE_OF), typeOf);

        if (activityKey != null) values.put(columnName(COL_ACTIVITY_KEY), activityKey);

        try {
            // CONFLICT_IGNORE skips a row that breaks a uniqueness or NOT NULL constraint instead
            // of failing. The call then returns -1, the same value it returns on error, so the log
            // below fires in both cases.
            final long result = writableDb.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (result < 0) Crashlytics.log("Unknown error inserting into " + tableName);

            logStatus (this, "create", "result = " + result);

        } catch (Exception e) {

            // Errors are logged and reported but not rethrown, so the caller cannot tell a failed
            // insert from a successful one.
            Log.error(logTag, "create(): db.insertWithOnConflict error", e);

            Crashlytics.logException(e);
        }
    }
}
