/*
 * Stores one summary row per day in the Day table and reads a day back together with its
 * activities and any sleep details. queryDay normalizes the timestamp to the start of its day and
 * runs a join of Day, Activity and Sleep. Each joined row becomes an ActivityData from the
 * activity table's createActivityData, plus a SleepData from the sleep table for sleep activities,
 * all collected into one DayDataResolved. Because the join selects every column, the cursor
 * indexes depend on the column order of all three tables: Day at 0 to 3, Activity at 4 to 15 and
 * Sleep from 16.
 */
package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.ActivityTableOps;
import com.torbetec.android.basis.peak.data.db.tables.DayTableOps;
import com.torbetec.android.basis.peak.data.db.tables.SleepTableOps;
import com.torbetec.android.basis.peak.util.DateUtil;
import com.torbetec.android.core.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DaySqlTable extends SqlTable implements DayTableOps {

    private static String tag = DaySqlTable.class.getSimpleName();

    /**
     * The order fixes both the CREATE TABLE text and cursor positions 0 to 3 in the joined query.
     */
    private static String[][] columns = {
            {"dateTimestamp", "INTEGER"},
            {"calories", "INTEGER"},
            {"restingHeartrate", "FLOAT"},
            {"steps", "INTEGER"}
    };

    private static String columnName(int n) {
        return columns[n][0];
    }

    private static final String createSql =
            columnDefinition(columns, 0) + " PRIMARY KEY NOT NULL," +
            columnDefinition(columns, 1) + "," +
            columnDefinition(columns, 2) + "," +
            columnDefinition(columns, 3);

    public DaySqlTable() {
        super("Day", columnName(0), createSql);
    }

    @Override
    public final void insertDay(Long dateTimestamp, Integer calories, Float restingHeartrate, Integer steps) {
        SQLiteDatabase db = DbInstance.getDatabase();

        ContentValues cv = new ContentValues();
        // A null dateTimestamp leaves the NOT NULL key out, so no row is stored, and that outcome
        // is only logged.
        if (dateTimestamp != null) {
            cv.put(columnName(0), dateTimestamp);
        }
        if (calories != null) {
            cv.put(columnName(1), calories);
        }
        if (restingHeartrate != null) {
            cv.put(columnName(2), restingHeartrate);
        }
        if (steps != null) {
            cv.put(columnName(3), steps);
        }

        try {
            // CONFLICT_IGNORE keeps an existing row for the same date unchanged, unlike the
            // replacing insert for activities. The call then returns -1, so the log line below is
            // written for a duplicate as well as for an error.
            long ret = db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            if (ret < 0) {
                Crashlytics.log("Unknown error inserting into " + tableName);
            }
            logStatus(DaySqlTable.this, "create", "result = " + ret);

        } catch (Exception e) {
            Log.error(tag, "create(): db.insertWithOnConflict error", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns an open cursor, positioned on its first row, that the caller must close. Returns
     * null when nothing matches or the query fails, and in those cases any cursor opened here has
     * already been closed.
     */
    private Cursor queryDayCursor(long dayTimestamp, boolean includeSleep) {

        // We must normalize the day first
        long dayTimestampNormalized = DateUtil.startOfDay(new Date(dayTimestamp)).getTime();

        Cursor cursor = null;

        SQLiteDatabase db = DbInstance.getDatabase();

        String where = columnName(0) + "=?";
        String whereArgs[] = new String[]{String.valueOf(dayTimestampNormalized)};

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            // The INNER JOIN keeps only days with at least one activity whose dayOfActivity
            // matches. A Day row with no activities therefore yields no rows, and queryDay returns
            // null. The LEFT OUTER JOIN keeps activities that have no Sleep row, leaving the Sleep
            // columns null.
            String tables = "Day INNER JOIN Activity ON " +
                    joinCondition("Activity", ActivitySqlTable.getDayColumn(), "Day", columnName(0)) + " " +
                    "LEFT OUTER JOIN Sleep ON " +
                    joinCondition("Sleep", SleepSqlTable.activityIdColumn(), "Activity", ActivitySqlTable.getKeyColumn());

            qb.setTables(tables);
            // A null projection selects every column of the joined tables in table order, which is
            // what the fixed indexes in queryDayWithActivities rely on.
            cursor = qb.query(db, null, where, whereArgs, null, null, null);

            if (cursor == null) {
                logEvent(DaySqlTable.this, "queryDayData",
                        "QUERY(" + dayTimestampNormalized + ") [" + new SimpleDateFormat("", Locale.US).format(new Date(dayTimestampNormalized)) + "] result = NULL");
            } else {
                cursor.moveToFirst();
                if (cursor.getCount() <= 0) {
                    logEvent(DaySqlTable.this, "queryDayData",
                            "QUERY (" + dayTimestampNormalized + ") [" + new SimpleDateFormat("", Locale.US).format(new Date(dayTimestampNormalized)) + "] result = No columns");
                    // Closed here so an empty result does not leave a cursor open; the caller
                    // treats null as no day.
                    cursor.close();
                    cursor = null;
                } else {
                    logEvent(DaySqlTable.this, "queryDayData",
                            "QUERY (" + dayTimestampNormalized + ") [" + new SimpleDateFormat("", Locale.US).format(new Date(dayTimestampNormalized)) + "] result = " + cursor.getCount());
                }
            }
        } catch (Exception e) {
            Log.error(tag, "queryDayData(): db.query error", e);
            Crashlytics.logException(e);
            // The inner try keeps a failure to close from escaping the error handling.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {}
            }
            cursor = null;
        }

        return cursor;
    }

    @Override
    public final DayData queryDay(long dayTimestamp) {
        return queryDayWithActivities(dayTimestamp);
    }

    /**
     * Builds the day from the first joined row, then walks every row to add one activity detail
     * per row. The Day columns repeat on each row, so only row 0 is read for them. The cursor is
     * closed in finally, and any exception thrown while building a detail then reaches the caller.
     */
    private DayData queryDayWithActivities(long dayTimestamp) {

        DayDataResolved ret = null;

        Cursor cursor = queryDayCursor(dayTimestamp, true);

        if (cursor != null) {

            try {
                cursor.moveToPosition(0);
                // dateTimestamp is read as a nullable Long, but DayDataResolved unboxes it to
                // long; the NOT NULL primary key keeps it non-null.
                ret = new DayDataResolved(
                        cursor.isNull(0) ? null : cursor.getLong(0),    // dateTimestamp
                        cursor.isNull(1) ? null : cursor.getInt(1),     // calories
                        cursor.isNull(2) ? null : cursor.getFloat(2),   // resting heartrate
                        cursor.isNull(3) ? null : cursor.getInt(3));    // steps

                for (int ix=0; ix < cursor.getCount(); ix++) {
                    cursor.moveToPosition(ix);

                    // Indexes 4 to 15 are the twelve Activity columns in ActivitySqlTable's
                    // columns order, shifted by Day's four.
                    ActivityTableOps.ActivityData activity = DbInstance.getActivityTable().createActivityData(

                            // See the 'columns' in ActivitySqlTable for field documentation

                            cursor.isNull(4) ? null : cursor.getString(4),      // activityId
                            cursor.isNull(5) ? null : cursor.getInt(5),         // actualSeconds
                            cursor.isNull(6) ? null : cursor.getFloat(6),       // calories
                            cursor.isNull(7) ? null : cursor.getFloat(7),       // heartrateAverage
                            cursor.isNull(8) ? null : cursor.getInt(8),         // steps
                            cursor.isNull(9) ? null : cursor.getFloat(9),       // distance
                            cursor.isNull(10) ? null : cursor.getString(10),    // activityType
                            cursor.isNull(11) ? null : cursor.getLong(11),      // startTime
                            cursor.isNull(12) ? null : cursor.getLong(12),      // endTime
                            cursor.isNull(13) ? null : cursor.getString(13),    // startTimezone
                            cursor.isNull(14) ? null : cursor.getString(14),    // endTimezone
                            cursor.isNull(15) ? null : cursor.getLong(15));     // dayOfActivity

                    // The type match ignores case, so Sleep or SLEEP count too. A null type is not
                    // sleep, so that activity is added without sleep data.
                    if ( !"sleep".equalsIgnoreCase(activity.getActivityType())) {
                        ret.addActivityDetail(activity, null);
                    } else if (cursor.isNull(16)) { // sleep activity without a joined Sleep row
                        logEvent(DaySqlTable.this, "dayDataQueryEager",
                                "activity " + activity.getActivityId() + " type is reported as 'sleep' but it is missing the sleepId field");
                    } else {
                        // Sleep columns start at 16. Unlike the activity fields, null sleep
                        // numbers become 0 or 0.0f. The values go to createSleepData by position,
                        // so their order must track both the Sleep table layout and SleepTableOps'
                        // parameter order. The last argument falls back to column 16 when column
                        // 28 is null.
                        SleepTableOps.SleepData sleep = DbInstance.getSleepTable().createSleepData(
                                cursor.getString(16), // sleep id
                                cursor.isNull(17) ? 0 : cursor.getInt(17),      // intValue1
                                cursor.isNull(18) ? 0 : cursor.getInt(18),      // intValue2
                                cursor.isNull(19) ? 0 : cursor.getInt(19),      // intValue3
                                cursor.isNull(20) ? 0 : cursor.getInt(20),      // intValue4
                                cursor.isNull(21) ? 0 : cursor.getInt(21),      // intValue5
                                cursor.isNull(22) ? 0 : cursor.getInt(22),      // intValue6
                                cursor.isNull(23) ? 0.0f : cursor.getFloat(23), // floatValue1
                                cursor.isNull(24) ? 0.0f : cursor.getFloat(24), // floatValue2
                                cursor.isNull(25) ? 0.0f : cursor.getFloat(25), // floatValue3
                                cursor.isNull(26) ? 0.0f : cursor.getFloat(26), // floatValue4
                                cursor.isNull(27) ? 0.0f : cursor.getFloat(27), // floatValue5
                                cursor.isNull(28) ? cursor.getString(16) : cursor.getString(28)); // sleepKey
                        ret.addActivityDetail(activity, sleep);
                    }
                }

            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e2) {}
            }
        }

        return ret;
    }

    /**
     * Mutable result holder. The list starts empty and grows only through addActivityDetail, and
     * getActivityDetails returns that same list, not a copy.
     */
    public static class DayDataResolved implements DayData {
        private long dateTimestamp;
        private Integer calories;
        private Float restingHeartrate;
        private Integer steps;
        private ArrayList<ActivityDataDetail> activityDetails;

        public DayDataResolved(Long dateTimestamp, Integer calories, Float restingHeartrate, Integer steps) {
            this.activityDetails = new ArrayList<>();
            this.dateTimestamp = dateTimestamp;
            this.calories = calories;
            this.restingHeartrate = restingHeartrate;
            this.steps = steps;
        }

        public final long getDateTimestamp() {
            return this.dateTimestamp;
        }

        public final Integer getCalories() {
            return this.calories;
        }

        public final Float getRestingHeartrate() {
            return this.restingHeartrate;
        }

        public final Integer getSteps() {
            return this.steps;
        }

        public final List<ActivityDataDetail> getActivityDetails() {
            return this.activityDetails;
        }

        /**
         * Wraps the pair in an anonymous ActivityDataDetail that captures both references; sleep
         * is null for non-sleep activities. Returns this so calls can chain.
         */
        public final DayDataResolved addActivityDetail(final ActivityTableOps.ActivityData activity, final SleepTableOps.SleepData sleep) {

            ActivityDataDetail detail = new ActivityDataDetail() {
                public final ActivityTableOps.ActivityData getActivity() {
                    return activity;
                }
                public final SleepTableOps.SleepData getSleep() {
                    return sleep;
                }
            };

            this.activityDetails.add(detail);
            return this;
        }
    }
}
