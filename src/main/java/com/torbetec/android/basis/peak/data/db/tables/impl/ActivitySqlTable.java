/*
 * Stores one row per activity in the Activity table, keyed by activity id, and reads rows back as
 * ActivityDataShallow objects. The columns array fixes both the table layout in createSql and the
 * cursor positions used when reading. Its order must therefore match the indexes in
 * queryActivityShallow and in DaySqlTable's joined query, which reads these twelve columns at
 * positions 4 to 15. Timezone names are kept as plain text and are resolved through the timezone
 * table only when a getter asks for them. Each method fetches the database from DbInstance instead
 * of holding one.
 */
package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.ActivityTableOps;
import com.torbetec.android.basis.peak.data.db.tables.TimezoneTableOps;
import com.torbetec.android.core.Log;

public class ActivitySqlTable extends SqlTable implements ActivityTableOps {

    private static String tag = ActivitySqlTable.class.getSimpleName();

    /**
     * Primary-key column, also used by DaySqlTable to join Sleep rows to activities.
     */
    private static final String ACTIVITY_KEY = "activityKey";

    public static String getKeyColumn() {
        return ACTIVITY_KEY;
    }

    private static final String TEXT_TYPE = "TEXT";

    public static String getTextType() {
        return TEXT_TYPE;
    }

    /**
     * Index order is the contract: columnName(n), the CREATE TABLE text and the cursor indexes in
     * both this class and DaySqlTable all assume these twelve entries in this order.
     */
    private static String[][] columns = {
        {ACTIVITY_KEY, TEXT_TYPE}, // "activityKey"
        {"actualSeconds", "INTEGER"},
        {"calories", "FLOAT"},
        {"heartrateAverage", "FLOAT"},
        {"steps", "INTEGER"},
        {"distance", "FLOAT"},
        {"activityType", TEXT_TYPE},
        {"startTime", "INTEGER"},
        {"endTime", "INTEGER"},
        {"startTimezone", TEXT_TYPE},
        {"endTimezone", TEXT_TYPE},
        {"dayOfActivity", "INTEGER"}
    };

    private static String columnName(int n) {
        return columns[n][0];
    }

    /**
     * Index 11 is dayOfActivity, the column DaySqlTable matches against Day.dateTimestamp.
     */
    public static String getDayColumn() {
        return columnName(11);
    }

    /**
     * The last three clauses declare the two timezone columns as foreign keys to Timezone(name)
     * and dayOfActivity as a foreign key to Day(dateTimestamp).
     */
    private static final String createSql =
            columnDefinition(columns, 0) + " PRIMARY KEY NOT NULL," +
            columnDefinition(columns, 1) + "," +
            columnDefinition(columns, 2) + "," +
            columnDefinition(columns, 3) + "," +
            columnDefinition(columns, 4) + "," +
            columnDefinition(columns, 5) + "," +
            columnDefinition(columns, 6) + "," +
            columnDefinition(columns, 7) + "," +
            columnDefinition(columns, 8) + "," +
            columnDefinition(columns, 9) + TEXT_TYPE + "," +
            columnDefinition(columns, 10) + TEXT_TYPE + "," +
            columnDefinition(columns, 11) + "INTEGER," +
            foreignKeyClause(columns, 9) + " REFERENCES Timezone(name)," +
            foreignKeyClause(columns, 10) + " REFERENCES Timezone(name)," +
            foreignKeyClause(columns, 11) + " REFERENCES Day(dateTimestamp)";

    public ActivitySqlTable() {
        super("Activity", ACTIVITY_KEY, createSql);
    }

    /**
     * Delegates to the single-row read, which returns null when no row matches or the query fails.
     */
    @Override
    public final ActivityData queryActivity(String activityId) {
        return queryActivityShallow(activityId);
    }

    @Override
    public final void insertActivity(
            String activityId,
            Integer actualSeconds,
            Float calories,
            Float heartrateAverage,
            Integer steps,
            Float distanceInKilometers,
            String activityType,
            Long startTime,
            Long endTime,
            String startTimezone,
            String endTimezone,
            Long dayOfActivity) {

        SQLiteDatabase db = DbInstance.getDatabase();

        ContentValues cv = new ContentValues();
        // The key is always put, even when null. The PRIMARY KEY NOT NULL constraint then stops
        // the row; that surfaces as an exception or a negative result, both of which are logged
        // below.
        cv.put(columnName(0), activityId);

        // Each optional value is put only when non-null. With REPLACE below, re-inserting an
        // activity drops any column not supplied this time, because the old row is deleted first.
        if (actualSeconds != null) {
            cv.put(columnName(1), actualSeconds);
        }
        if (calories != null) {
            cv.put(columnName(2), calories);
        }
        if (heartrateAverage != null) {
            cv.put(columnName(3), heartrateAverage);
        }
        if (steps != null) {
            cv.put(columnName(4), steps);
        }
        if (distanceInKilometers != null) {
            cv.put(columnName(5), distanceInKilometers);
        }
        if (activityType != null) {
            cv.put(columnName(6), activityType);
        }
        if (startTime != null) {
            cv.put(columnName(7), startTime);
        }
        if (endTime != null) {
            cv.put(columnName(8), endTime);
        }
        if (startTimezone != null) {
            cv.put(columnName(9), startTimezone);
        }
        if (endTimezone != null) {
            cv.put(columnName(10), endTimezone);
        }
        if (dayOfActivity != null) {
            cv.put(columnName(11), dayOfActivity);
        }

        try {
            // With CONFLICT_REPLACE, an existing row with the same activityKey is deleted and this
            // one inserted in its place, so inserting is also how an activity is updated.
            long ret = db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // A negative row id means the insert did not happen even though nothing was thrown. It
            // is only logged, and the caller gets no signal either way.
            if (ret < 0) {
                Crashlytics.log("Unknown error inserting into " + tableName);
            }
            logStatus(ActivitySqlTable.this, "create", "result = " + ret);

        } catch (Exception e) {
            Log.error(tag, "create(): db.insertWithOnConflict error", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds an ActivityDataShallow from the given values without touching the database.
     * DaySqlTable uses it to turn joined rows into activities.
     */
    @Override
    public final ActivityData createActivityData(String activityId,
                                                 Integer actualSeconds,
                                                 Float calories,
                                                 Float heartrateAverage,
                                                 Integer steps,
                                                 Float distance,
                                                 String activityType,
                                                 Long startTime,
                                                 Long endTime,
                                                 String startTimezone,
                                                 String endTimezone,
                                                 Long dayOfActivity) {

        ActivityDataShallow ret = new ActivityDataShallow(
                activityId, actualSeconds, calories, heartrateAverage, steps, distance,
                activityType,
                startTime, endTime,
                startTimezone, endTimezone, dayOfActivity);

        return ret;
    }

    /**
     * Runs SELECT * with activityKey=? and maps the first row; the primary key allows at most one.
     * Returns null if the cursor is null, the result is empty or any exception is thrown. The
     * finally block closes the cursor in every case.
     */
    private ActivityDataShallow queryActivityShallow(String activityId) {

        Cursor cursor = null;
        ActivityDataShallow ret = null;

        SQLiteDatabase db = DbInstance.getDatabase();

        String where = columnName(0) + "=?";
        // String.valueOf turns a null id into the text "null", so a null id searches for that
        // literal key instead of failing.
        String whereArgs[] = new String[]{String.valueOf(activityId)};

        try {
            cursor = db.query(tableName, null, where, whereArgs, null, null, null);
            if (cursor == null) {
                logEvent(ActivitySqlTable.this, "activityQueryUnordered", "(shallow) QUERY (" + activityId + ") result = NULL");
            } else {
                // moveToFirst positions the cursor for reading, and getCount then tells an empty
                // result from a real row.
                cursor.moveToFirst();
                if (cursor.getCount() <= 0) {
                    logEvent(ActivitySqlTable.this, "activityQueryUnordered", "(shallow) QUERY (" + activityId + ") result = No columns");
                } else {
                    // Each column is checked with isNull first because the primitive getters
                    // cannot return null. For example, a row with no calories yields getCalories()
                    // == null rather than a number. The indexes follow the columns array because
                    // the query selects all columns.
                    ret = new ActivityDataShallow(
                            cursor.isNull(0) ? null : cursor.getString(0),
                            cursor.isNull(1) ? null : cursor.getInt(1),
                            cursor.isNull(2) ? null : cursor.getFloat(2),
                            cursor.isNull(3) ? null : cursor.getFloat(3),
                            cursor.isNull(4) ? null : cursor.getInt(4),
                            cursor.isNull(5) ? null : cursor.getFloat(5),
                            cursor.isNull(6) ? null : cursor.getString(6),
                            cursor.isNull(7) ? null : cursor.getLong(7),
                            cursor.isNull(8) ? null : cursor.getLong(8),
                            cursor.isNull(9) ? null : cursor.getString(9),
                            cursor.isNull(10) ? null : cursor.getString(10),
                            cursor.isNull(11) ? null : cursor.getLong(11));

                    // describeActivity needs a non-null argument; here ret was just built.
                    logEvent(ActivitySqlTable.this, "activityQueryUnordered",
                            "(shallow) QUERY (" + activityId + ") result = " +
                            ActivityDataShallow.describeActivity(ret));
                }
            }
        } catch (Exception e) {
            Log.error(tag, "activityQueryUnordered() db.query error", e);
            Crashlytics.logException(e);
            ret = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Plain value holder for one activity row. Every getter except the two timezone ones returns a
     * stored field; those two query the timezone table on every call, using the stored name.
     */
    public static class ActivityDataShallow implements ActivityData {
        private String activityId;
        private Integer actualSeconds;
        private Float calories, heartrateAverage, distance;
        private Integer steps;
        private String activityType;
        private Long startTime, endTime, dayOfActivity;
        private String startTimezone, endTimezone;

        public ActivityDataShallow(
                String activityId,
                Integer actualSeconds,
                Float calories,
                Float heartrateAverage,
                Integer steps,
                Float distance,
                String activityType,
                Long startTime,
                Long endTime,
                String startTimezone,
                String endTimezone,
                Long dayOfActivity) {

            this.activityId = activityId;
            this.actualSeconds = actualSeconds;
            this.calories = calories;
            this.heartrateAverage = heartrateAverage;
            this.steps = steps;
            this.distance = distance;
            this.activityType = activityType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.startTimezone = startTimezone;
            this.endTimezone = endTimezone;
            this.dayOfActivity = dayOfActivity;

        }

        public final String getActivityId() {
            return activityId;
        }

        public final Integer getActualSeconds() {
            return actualSeconds;
        }

        public final Float getCalories() {
            return calories;
        }

        public final Float getHeartrateAverage() {
            return heartrateAverage;
        }

        public final Integer getSteps() {
            return steps;
        }

        /**
         * Not part of ActivityData, so it is reachable only through this concrete type.
         */
        public final Float getDistance() {
            return distance;
        }

        public final String getActivityType() {
            return activityType;
        }

        public final Long getStartTime() {
            return startTime;
        }

        public final Long getEndTime() {
            return endTime;
        }

        /**
         * Resolves the stored name through DbInstance's timezone table on each call. The result
         * therefore reflects that table at call time and depends on what queryTimezone returns for
         * a missing or null name.
         */
        public final TimezoneTableOps.TimezoneData getStartTimezone() {
            return DbInstance.getTimezoneTable().queryTimezone(startTimezone);
        }

        public final TimezoneTableOps.TimezoneData getEndTimezone() {
            return DbInstance.getTimezoneTable().queryTimezone(endTimezone);
        }

        public final Long getDayOfActivity() {
            return dayOfActivity;
        }

        /**
         * Returns a short label such as ActivityDataShallow::activityId=run-42, with ? in place of
         * a null id. A null activity throws NullPointerException.
         */
        public static String describeActivity(ActivityDataShallow activity) {

            String tag = ActivityDataShallow.class.getSimpleName();

            StringBuilder b = new StringBuilder();
            b.append(tag)
                    .append("::")
                    .append("activityId=")
                    .append(activity.activityId == null ? "?" : activity.activityId);

            return b.toString();
        }
    }
}
