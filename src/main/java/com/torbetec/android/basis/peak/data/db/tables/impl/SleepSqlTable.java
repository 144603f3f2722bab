/*
 * Stores aggregate sleep summaries keyed by a text sleepId, each optionally linked to an Activity
 * row, and reads one back by id. insertSleep passes every argument through InsertContentValues and
 * inserts the result. createSleepData only builds an in-memory SleepDataShallow, and querySleep
 * fetches the matching row and rebuilds it through createSleepData. The COL_ constants index the
 * columns array, the table definition and the cursor alike, so the array order cannot change
 * without affecting all three. Failures are logged and reported, never thrown.
 */
package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.SleepTableOps;
import com.torbetec.android.core.Log;

/**
 * SqlTable for data for a period of sleep, in aggregate form.
 */
public class SleepSqlTable extends SqlTable implements SleepTableOps
{
    private static String logTag = SleepSqlTable.class.getSimpleName();

    /**
     * Thirteen entries; their order fixes both the table's column order and the cursor positions
     * that querySleep reads.
     */
    private static String[][] columns =
    {
        // field name, field type
        {"sleepId", "TEXT"},
        {"minutesOfDeep", "INTEGER"},
        {"minutesOfInterruptions", "INTEGER"},
        {"minutesOfLight", "INTEGER"},
        {"minutesOfRem", "INTEGER"},
        {"minutesOfUnknown", "INTEGER"},
        {"minutesOfTossesAndTurns", "INTEGER"},
        {"percentOfDeep", "FLOAT"},
        {"percentOfLight", "FLOAT"},
        {"percentOfRem", "FLOAT"},
        {"percentOfUnknown", "FLOAT"},
        {"quality", "FLOAT"},
        {"activityId", "TEXT"}
    };

    // column IDs
    private static final int COL_SLEEP_ID = 0;
    /**
     * Each constant equals the position of its entry in columns, so the constants run
     * consecutively from 0.
     */
    private static final int COL_MINUTES_OF_DEEP = 1;
    private static final int COL_MINUTES_OF_INTERRUPTIONS = 2;
    private static final int COL_MINUTES_OF_LIGHT = 3;
    private static final int COL_MINUTES_OF_REM = 4;
    private static final int COL_MINUTES_OF_UNKNOWN = 5;
    private static final int COL_MINUTES_OF_TOSSES_AND_TURNS = 6;
    private static final int COL_PERCENT_OF_DEEP = 7;
    private static final int COL_PERCENT_OF_LIGHT = 8;
    private static final int COL_PERCENT_OF_REM = 9;
    private static final int COL_PERCENT_OF_UNKNOWN = 10;
    private static final int COL_QUALITY = 11;
    private static final int COL_ACTIVITY_ID = 12;

    /**
     * Exposes the activityId column name to code outside this class, reading it from the same
     * array that the table definition uses.
     */
    public static String activityIdColumn() { return columns[COL_ACTIVITY_ID][0]; }

    private static String columnName(int columnId) { return columns[columnId][0]; }

    /**
     * sleepId is the primary key, so the table holds at most one row per id. activityId references
     * Activity(activityKey) and is not declared NOT NULL.
     */
    private static final String createSql =

        columnDefinition (columns, COL_SLEEP_ID) + " PRIMARY KEY NOT NULL," +
        columnDefinition (columns, COL_MINUTES_OF_DEEP) + "," +
        columnDefinition (columns, COL_MINUTES_OF_INTERRUPTIONS) + "," +
        columnDefinition (columns, COL_MINUTES_OF_LIGHT) + "," +
        columnDefinition (columns, COL_MINUTES_OF_REM) + "," +
        columnDefinition (columns, COL_MINUTES_OF_UNKNOWN) + "," +
        columnDefinition (columns, COL_MINUTES_OF_TOSSES_AND_TURNS) + "," +
        columnDefinition (columns, COL_PERCENT_OF_DEEP) + "," +
        columnDefinition (columns, COL_PERCENT_OF_LIGHT) + "," +
        columnDefinition (columns, COL_PERCENT_OF_REM) + "," +
        columnDefinition (columns, COL_PERCENT_OF_UNKNOWN) + "," +
        columnDefinition (columns, COL_QUALITY) + "," +
        columnDefinition (columns, COL_ACTIVITY_ID) + "," +

        // include a foreign key clause for each column that references another table
        foreignKeyClause(columns, COL_ACTIVITY_ID) + " REFERENCES Activity(activityKey)";


    // public access constructor
    public SleepSqlTable() { super("Sleep", "sleepId", createSql); }

    /**
     * All thirteen values go through InsertContentValues, whose put methods return the builder so
     * the calls chain. The insert uses CONFLICT_IGNORE, so an existing sleepId keeps its stored
     * row and the new values are dropped.
     */
    @Override
    public final void insertSleep(String sleepId, Integer minutesOfDeep, Integer minutesOfInterruptions, Integer minutesOfLight, Integer minutesOfRem, Integer minutesOfUnknown, Integer minutesOfTossesAndTurns, Float percentOfDeep, Float percentOfLight, Float percentOfRem, Float percentOfUnknown, Float quality, String activityId) {

        // use no transaction here: one atomic operation

        final SQLiteDatabase writableDb = DbInstance.getDatabase();

        // bind new values to the table columns
        final InsertContentValues ricv = new InsertContentValues().
            putString(columnName(COL_SLEEP_ID), sleepId).
            putInteger(columnName(COL_MINUTES_OF_DEEP), minutesOfDeep).
            putInteger(columnName(COL_MINUTES_OF_INTERRUPTIONS), minutesOfInterruptions).
            putInteger(columnName(COL_MINUTES_OF_LIGHT), minutesOfLight).
            putInteger(columnName(COL_MINUTES_OF_REM), minutesOfRem).
            putInteger(columnName(COL_MINUTES_OF_UNKNOWN), minutesOfUnknown).
            putInteger(columnName(COL_MINUTES_OF_TOSSES_AND_TURNS), minutesOfTossesAndTurns).
            putFloat(columnName(COL_PERCENT_OF_DEEP), percentOfDeep).
            putFloat(columnName(COL_PERCENT_OF_LIGHT), percentOfLight).
            putFloat(columnName(COL_PERCENT_OF_REM), percentOfRem).
            putFloat(columnName(COL_PERCENT_OF_UNKNOWN), percentOfUnknown).
            putFloat(columnName(COL_QUALITY), quality).
            putString(columnName(COL_ACTIVITY_ID), activityId);

        try {
            // -1 comes back both on error and when CONFLICT_IGNORE skips a row, so this log also
            // fires for a repeated sleepId.
            final long result = writableDb.insertWithOnConflict(tableName, null, ricv.getValues(), SQLiteDatabase.CONFLICT_IGNORE);

            if (result < 0) Crashlytics.log("Unknown error inserting into " + tableName);

            logStatus (this, "create", "result = " + result);

        } catch (Exception e) {

            // The exception is caught here and not rethrown, so the caller gets no signal that the
            // row was not written.
            Log.error(logTag, "create(): db.insertWithOnConflict error", e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Returns a SleepDataShallow holding the arguments exactly as given. querySleep relies on this
     * concrete type when it casts for describe.
     */
    @Override
    public final SleepData createSleepData(String sleepId, Integer minutesOfDeep, Integer minutesOfInterruptions, Integer minutesOfLight, Integer minutesOfRem, Integer minutesOfUnknown, Integer minutesOfTossesAndTurns, Float percentOfDeep, Float percentOfLight, Float percentOfRem, Float percentOfUnknown, Float quality, String activityId) {

        // does not commit yet

        return new SleepDataShallow(sleepId, minutesOfDeep, minutesOfInterruptions, minutesOfLight, minutesOfRem, minutesOfUnknown, minutesOfTossesAndTurns, percentOfDeep, percentOfLight, percentOfRem, percentOfUnknown, quality, activityId);
    }

    @Override
    public final SleepTableOps.SleepData querySleep(String sleepId) {

        final SQLiteDatabase readableDb = DbInstance.getDatabase();

        // String.valueOf turns a null id into the text "null", so a null sleepId searches for that
        // literal key instead of failing.
        final String[] SELECTION_ARGS = { String.valueOf(sleepId) };

        // attempt to get the entire set of columns in a shallow representation
        Cursor cursor = null;
        try {

            // Selecting every column keeps the cursor's column order equal to the table's order,
            // which the COL_ constants rely on.
            cursor = readableDb.query (

                // table to query against
                tableName,

                // all columns
                null,

                // just the single sleep id
                "sleepId=?",

                // the values that will bound to the "?" items above
                SELECTION_ARGS,

                // no grouping
                null,

                // no having clause
                null,

                // sort order
                null);

            if (cursor == null) {

                logEvent(this, "sleepDataForId", "(shallow) QUERY (" + sleepId + ") result = NULL");

                return null;

            } else {

                // position at the first (and only) row
                cursor.moveToFirst();

                // An id with no match returns null, the same result as a null cursor or a query
                // error, so callers cannot tell these cases apart.
                if (cursor.getCount() <= 0) {

                    logEvent(this, "sleepDataForId", "(shallow) QUERY (" + sleepId + ") result = No columns");

                    return null;
                }

                // count is always 1 here
                SleepData sleepData = createSleepData(
                    cursor.isNull(COL_SLEEP_ID) ? null : cursor.getString(COL_SLEEP_ID),
                    cursor.isNull(COL_MINUTES_OF_DEEP) ? null : cursor.getInt(COL_MINUTES_OF_DEEP),
                    cursor.isNull(COL_MINUTES_OF_INTERRUPTIONS) ? null : cursor.getInt(COL_MINUTES_OF_INTERRUPTIONS),
                    cursor.isNull(COL_MINUTES_OF_LIGHT) ? null : cursor.getInt(COL_MINUTES_OF_LIGHT),
                    cursor.isNull(COL_MINUTES_OF_REM) ? null : cursor.getInt(COL_MINUTES_OF_REM),
                    cursor.isNull(COL_MINUTES_OF_UNKNOWN) ? null : cursor.getInt(COL_MINUTES_OF_UNKNOWN),
                    cursor.isNull(COL_MINUTES_OF_TOSSES_AND_TURNS) ? null : cursor.getInt(COL_MINUTES_OF_TOSSES_AND_TURNS),
                    cursor.isNull(COL_PERCENT_OF_DEEP) ? null : cursor.getFloat(COL_PERCENT_OF_DEEP),
                    cursor.isNull(COL_PERCENT_OF_LIGHT) ? null : cursor.getFloat(COL_PERCENT_OF_LIGHT),
                    cursor.isNull(COL_PERCENT_OF_REM) ? null : cursor.getFloat(COL_PERCENT_OF_REM),
                    cursor.isNull(COL_PERCENT_OF_UNKNOWN) ? null : cursor.getFloat(COL_PERCENT_OF_UNKNOWN),
                    cursor.isNull(COL_QUALITY) ? null : cursor.getFloat(COL_QUALITY),
                    cursor.isNull(COL_ACTIVITY_ID) ? null : cursor.getString(COL_ACTIVITY_ID));

                // The cast holds because createSleepData always returns a SleepDataShallow. The
                // log names only the sleep id.
                logEvent(this, "sleepDataForId", "(shallow) QUERY (" + sleepId + ") result = " + SleepDataShallow.describe((SleepDataShallow)sleepData));

                return sleepData;
            }

        } catch (Exception e) {

            Log.error(logTag, "sleepDataForId(): db.query error", e);

            Crashlytics.logException(e);

        } finally {

            // Closing in finally covers the early returns and the exception path alike.
            if (cursor != null) cursor.close();
        }

        // This line is reached only when the query or the row mapping threw.
        return null;
    }

    /**
     * Holds one sleep summary as nullable boxed values, so a column that was NULL stays distinct
     * from zero.
     */
    public static final class SleepDataShallow implements SleepData {

        /**
         * This field has no getter; only describe reads it.
         */
        private String sleepId;
        private Integer minutesOfDeep;
        private Integer minutesOfInterruptions;
        private Integer minutesOfLight;
        private Integer minutesOfRem;
        private Integer minutesOfUnknown;
        private Integer minutesOfTossesAndTurns;
        /**
         * Percentages are kept as given; nothing here checks that they sum to any total or fall
         * within a range.
         */
        private Float percentOfDeep;
        private Float percentOfLight;
        private Float percentOfRem;
        private Float percentOfUnknown;
        private Float quality;
        private String activityId;

        /**
         * Stores each argument as given, nulls included, with no validation.
         */
        public SleepDataShallow(String sleepId, Integer minutesOfDeep, Integer minutesOfInterruptions, Integer minutesOfLight, Integer minutesOfRem, Integer minutesOfUnknown, Integer minutesOfTossesAndTurns, Float percentOfDeep, Float percentOfLight, Float percentOfRem, Float percentOfUnknown, Float quality, String activityId) {
            this.sleepId = sleepId;
            this.minutesOfDeep = minutesOfDeep;
            this.minutesOfInterruptions = minutesOfInterruptions;
            this.minutesOfLight = minutesOfLight;
            this.minutesOfRem = minutesOfRem;
            this.minutesOfUnknown = minutesOfUnknown;
            this.minutesOfTossesAndTurns = minutesOfTossesAndTurns;
            this.percentOfDeep = percentOfDeep;
            this.percentOfLight = percentOfLight;
            this.percentOfRem = percentOfRem;
            this.percentOfUnknown = percentOfUnknown;
            this.quality = quality;
            this.activityId = activityId;
        }

        /**
         * Each getter returns the stored value, which is null when the column was NULL or the
         * argument was null.
         */
        @Override
        public final Integer getMinutesOfDeep() {
            return minutesOfDeep;
        }

        @Override
        public final Integer getMinutesOfInterruptions() {
            return minutesOfInterruptions;
        }

        @Override
        public final Integer getMinutesOfLight() {
            return minutesOfLight;
        }

        @Override
        public final Integer getMinutesOfRem() {
            return minutesOfRem;
        }

        @Override
        public final Integer getMinutesOfUnknown() {
            return minutesOfUnknown;
        }

        @Override
        public final Integer getMinutesOfTossesAndTurns() {
            return minutesOfTossesAndTurns;
        }

        @Override
        public final Float getPercentOfDeep() {
            return percentOfDeep;
        }

        @Override
        public final Float getPercentOfLight() {
            return percentOfLight;
        }

        @Override
        public final Float getPercentOfRem() {
            return percentOfRem;
        }

        @Override
        public final Float getPercentOfUnknown() {
            return percentOfUnknown;
        }

        @Override
        public final Float getQuality() { return quality; }

        /**
         * Returns activityId, the value held in the activityId column, not sleepId.
         */
        @Override
        public final String getSleepKey() {
            return activityId;
        }

        public static String describe( SleepDataShallow sleepData) {

            // A null argument yields "?" rather than throwing. A null sleepId inside a non-null
            // object also prints as "?".
            if (sleepData == null) return "?";

            // single line
            StringBuilder sb = new StringBuilder();

            // The nested class's simple name is used as the prefix, giving single-line output such
            // as SleepDataShallow::sleepId=abc.
            sb.append(SleepSqlTable.SleepDataShallow.class.getSimpleName()).append("::");

            sb.append("sleepId=").append(sleepData.sleepId == null ? "?" : sleepData.sleepId);

            return sb.toString();
        }
    }
}
