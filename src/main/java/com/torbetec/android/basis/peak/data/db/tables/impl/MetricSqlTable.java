/*
 * Stores timed metric samples, one row per timestamp, and reads them back for a time range.
 * insertMetric writes a row from whichever values are non-null. queryMetrics selects the rows in
 * an inclusive range, sorted by ascending timestamp, and turns each row into a MetricDataShallow.
 * Both methods reach columns through the COL_ constants, and queryMetrics also uses those
 * constants as cursor positions. That works because createSql declares the columns in array order
 * and the query selects every column. Failures in either method are logged and reported rather
 * than thrown.
 */
package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.MetricTableOps;
import com.torbetec.android.core.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * SqlTable for metric samples keyed by timestamp.
 */
public class MetricSqlTable extends SqlTable implements MetricTableOps
{
    final static String logTag = MetricSqlTable.class.getSimpleName();

    /**
     * Order matters here: an entry's index is its COL_ constant, its position in createSql and its
     * position in query results.
     */
    private static String[][] columns =
    {
        // [0] = field name, [1] = field type
        {"timestamp", "INTEGER"}, //  This is the PK timestamp
        {"caloriesValue", "FLOAT"},
        {"gsrValue", "FLOAT"},
        {"heartRateValue", "INTEGER"},
        {"skinTempValue", "FLOAT"},
        {"stepsValue", "FLOAT"}
    };

    // column IDs
    private static final int COL_TIMESTAMP = 0;
    private static final int COL_CALORIES = 1;
    private static final int COL_GSR = 2;
    private static final int COL_HEART_RATE = 3;
    private static final int COL_SKIN_TEMP= 4;
    private static final int COL_STEPS = 5;

    private static String columnName(int columnId) { return columns[columnId][0]; }

    /**
     * timestamp is the primary key, so the table holds at most one row per timestamp value.
     */
    private static final String createSql =

            columnDefinition (columns, COL_TIMESTAMP) + " PRIMARY KEY NOT NULL," +

            columnDefinition (columns, COL_CALORIES) + "," +

            columnDefinition (columns, COL_GSR) + "," +

            columnDefinition (columns, COL_HEART_RATE) + "," +

            columnDefinition (columns, COL_SKIN_TEMP) + "," +

            columnDefinition (columns, COL_STEPS);

    // public access constructor
    public MetricSqlTable() { super("Metric", "timestamp", createSql); }

    @Override
    public final void insertMetric(long timestamp, Float caloriesValue, Float gsrValue, Integer heartRateValue, Float skinTempValue, Float stepsValue) {

        // use no transaction here: one atomic operation

        final SQLiteDatabase writableDb = DbInstance.getDatabase();

        // bind new values to the table columns
        ContentValues values = new ContentValues();

        // This line uses the literal key rather than columnName(COL_TIMESTAMP), so it must keep
        // matching columns[0][0].
        values.put("timestamp", timestamp);

        // A null argument leaves its column unbound. queryMetrics maps a NULL column back to a
        // null field.
        if (caloriesValue != null) values.put(columnName(COL_CALORIES), caloriesValue);

        if (gsrValue != null) values.put(columnName(COL_GSR), gsrValue);

        if (heartRateValue != null) values.put(columnName(COL_HEART_RATE), heartRateValue);

        if (skinTempValue != null) values.put(columnName(COL_SKIN_TEMP), skinTempValue);

        if (stepsValue != null) values.put(columnName(COL_STEPS), stepsValue);

        try {
            // With CONFLICT_IGNORE, inserting a timestamp that already exists keeps the stored row
            // and returns -1, so the later sample is dropped. For example, inserting timestamp 100
            // with heart rate 70 and then timestamp 100 with heart rate 80 leaves 70 stored.
            final long result = writableDb.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (result < 0) Crashlytics.log("Unknown error inserting into " + tableName);

            logStatus(this, "create", "result = " + result);

        } catch (Exception e) {

            Log.error(logTag, "create(): db.insertWithOnConflict error", e);

            Crashlytics.logException(e);
        }

    }

    @Override
    public final List<MetricData> queryMetrics(long unixTimeStart, long unixTimeEnd) {

        final SQLiteDatabase readableDb = DbInstance.getDatabase();

        // Both bounds are passed as strings, one for each placeholder in the selection.
        final String[] SELECTION_ARGS = { String.valueOf(unixTimeStart), String.valueOf(unixTimeEnd) };

        // attempt to get the entire set of columns in a shallow representation
        Cursor cursor = null;
        try {

            // BETWEEN is inclusive at both ends: start 100 and end 200 return every row whose
            // timestamp is 100 through 200, including 100 and 200.
            cursor = readableDb.query (

                    // table to query against
                    tableName,

                    // all columns
                    null,

                    // all >= start, all <= stop
                    "timestamp BETWEEN ? AND ?",

                    // the values that will bound to the "?" items above
                    SELECTION_ARGS,

                    // no grouping
                    null,

                    // no having clause
                    null,

                    // sort by ascending timestamp
                    "timestamp ASC");

            if (cursor == null) {

                logEvent(this, "metricDataForTime", "QUERY (" + unixTimeStart + "," + unixTimeEnd + ") result = NULL");

                return null;

            } else {

                // position at the first row
                cursor.moveToFirst();

                // An empty range returns null rather than an empty list, so callers must check for
                // null as well as for data.
                if (cursor.getCount() <= 0) {

                    logEvent(this, "metricDataForTime", "QUERY (" + unixTimeStart + "," + unixTimeEnd + ") result = No columns");

                    return null;
                }

                List<MetricData> metricData = new ArrayList<MetricData>(cursor.getCount());

                for (int p = 0; p < cursor.getCount(); p++) {

                    // Each row is reached by absolute position, so the loop does not depend on the
                    // earlier moveToFirst.
                    cursor.moveToPosition(p);

                    // Each nullable column is checked with isNull first, because the typed getters
                    // do not report NULL and could turn a missing value into a number.
                    MetricData model = new MetricDataShallow(
                            cursor.getLong(COL_TIMESTAMP),
                            cursor.isNull(COL_CALORIES) ? null : cursor.getFloat(COL_CALORIES),
                            cursor.isNull(COL_GSR) ? null : cursor.getFloat(COL_GSR),
                            cursor.isNull(COL_HEART_RATE) ? null : cursor.getInt(COL_HEART_RATE),
                            cursor.isNull(COL_SKIN_TEMP) ? null : cursor.getFloat(COL_SKIN_TEMP),
                            cursor.isNull(COL_STEPS) ? null : cursor.getFloat(COL_STEPS));

                    metricData.add(model);
               }

                logEvent(this, "metricDataForTimeRange", "QUERY (" + unixTimeStart + "," + unixTimeEnd + ") result has " + metricData.size() + " elements");

                return metricData;
            }

        } catch (Exception e) {

            Log.error(logTag, "metricDataForTimeRange(): db.query error", e);

            Crashlytics.logException(e);

        } finally {

            // The finally block closes the cursor on every path, including the early returns
            // inside the try.
            if (cursor != null) cursor.close();
        }

        // This line is reached only after an exception, and the caller then gets null, just as for
        // an empty range.
        return null;
    }

    /**
     * Holds one row and has no setters. The getters name the values by position: first is
     * calories, second is gsr, third is skin temperature, fourth is steps, and getCount returns
     * heart rate.
     */
    public static class MetricDataShallow implements MetricData
    {
        private long timestamp;

        private Float caloriesValue;
        private Float gsrValue;
        private Integer heartRateValue;
        private Float skinTempValue;
        private Float stepsValue;

        public MetricDataShallow(long timestamp, Float caloriesValue, Float gsrValue, Integer heartRateValue, Float skinTempValue, Float stepsValue) {

            this.timestamp = timestamp;

            this.caloriesValue = caloriesValue;

            this.gsrValue = gsrValue;

            this.heartRateValue = heartRateValue;

            this.skinTempValue = skinTempValue;

            this.stepsValue = stepsValue;

        }

        @Override
        public final Float getFirstValue() {
            return caloriesValue;
        }

        @Override
        public final Float getSecondValue() {
            return gsrValue;
        }

        @Override
        public final Integer getCount() {
            return heartRateValue;
        }

        @Override
        public final Float getThirdValue() { return skinTempValue; }

        @Override
        public final Float getFourthValue() { return stepsValue; }

        /**
         * Return a JSON representation for this object.  Uses JSONObject to serialize.
         */
        private JSONObject toJson() {

            // timestampUUET is always present and each value is added only when it is non-null.
            // For example, timestamp 100 with heart rate 70 and nothing else gives
            // {"timestampUUET":100,"heartRateValue":70}.
            JSONObject json = null;
            try {

                json = new JSONObject();

                json.put("timestampUUET", this.timestamp);

                if (this.caloriesValue != null) json.put("caloriesValue", this.caloriesValue);

                if (this.gsrValue != null) json.put("gsrValue", this.gsrValue);

                if (this.heartRateValue != null) json.put("heartRateValue", this.heartRateValue);

                if (this.skinTempValue != null) json.put("skinTempValue", this.skinTempValue);

                if (this.stepsValue != null) json.put("stepsValue", this.stepsValue);

            } catch (Exception e) {

                // JSONObject.put rejects NaN and infinite numbers. Any such failure discards every
                // field already added and yields an empty object.
                Log.warn(logTag, "toJson(): a field could not be added to the json object", e);

                Crashlytics.logException(e);

                // just clobber the result
                json = new JSONObject();
            }

            return json;
        }

        /**
         * Returns the JSON text built by toJson. Because toJson catches its own failures, printing
         * a sample does not throw over a bad value.
         */
        @Override
        public String toString() {

            // synthesize a JSON object that contains the bean data
            return toJson().toString();
        }
    }

}
