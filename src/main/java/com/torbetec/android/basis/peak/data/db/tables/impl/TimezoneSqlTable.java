/*
 * Keeps one offset per named timezone and hands out name-only timezone objects. updateTimezone
 * inserts a row or replaces the existing row with the same name. queryTimezone does not read the
 * table; it just wraps the given name in a TimezoneDataUnresolved. Both methods handle a null name
 * by logging an IllegalArgumentException rather than throwing it.
 */
package com.torbetec.android.basis.peak.data.db.tables.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.DbInstance;
import com.torbetec.android.basis.peak.data.db.SqlTable;
import com.torbetec.android.basis.peak.data.db.tables.TimezoneTableOps;
import com.torbetec.android.core.Log;

import org.json.JSONObject;

/**
 * SqlTable for host apps which need to insert a new timezone for an offset.
 */
public class TimezoneSqlTable extends SqlTable implements TimezoneTableOps
{
    final static String logTag = TimezoneSqlTable.class.getSimpleName();

    private static String[][] columns =
    {
        // field name, field type
        {"name", "TEXT"}, // unique id
        {"offset", "INTEGER"},
    };

    /**
     * Returns columns[0][1], the type of the name column. EventSqlTable uses it as the type of its
     * timezone column, which references this table by name.
     */
    public static String textColumnType() { return columns[0][1]; }

    // column IDs
    private static final int COL_NAME = 0;
    private static final int COL_OFFSET = 1;

    private static String columnName(int columnId) { return columns[columnId][0]; }

    /**
     * name is the primary key, so each timezone name appears at most once.
     */
    private static final String createSql =

        columnDefinition (columns, COL_NAME) + " PRIMARY KEY NOT NULL," +
        columnDefinition (columns, COL_OFFSET) + " NOT NULL";

    // public access constructor
    public TimezoneSqlTable() { super("Timezone", "name", createSql); }

    @Override
    public final void updateTimezone (String tzName, int offset) {

        // A null name is logged and reported, not thrown, and nothing is written.
        if (tzName == null) {

            IllegalArgumentException iae = new IllegalArgumentException("tzName must not be null");

            Log.error(logTag, "create() parameter tzName invalid", iae);

            Crashlytics.logException(iae);

        } else {

            final SQLiteDatabase writableDb = DbInstance.getDatabase();

            // bind new values to the table columns
            ContentValues values = new ContentValues();

            values.put(columnName(COL_NAME), tzName);

            values.put(columnName(COL_OFFSET), offset);

            try {
                // CONFLICT_REPLACE removes any row with the same name before inserting. Calling
                // with "A", 60 and then "A", 120 leaves one row with offset 120.
                final long result = writableDb.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                if (result < 0) Crashlytics.log("Unknown error inserting into " + tableName);

                logStatus(this, "create", "result = " + result);

            } catch (Exception e) {

                Log.error(logTag, "create(): db.insertWithOnConflict error", e);

                Crashlytics.logException(e);
            }
        }

    }

    @Override
    public final TimezoneData queryTimezone(String tzName) {

        // A null name returns null after logging, so callers must handle a null result.
        if (tzName == null) {

            IllegalArgumentException iae = new IllegalArgumentException("tzName must not be null");

            Log.error(logTag, "makeUnresolved() parameter tzName invalid", iae);

            Crashlytics.logException(iae);

            return null;
        }

        // No query runs here. The returned object carries only the name, and the stored offset is
        // not looked up.
        return new TimezoneDataUnresolved(tzName);
    }

    /**
     * Holds only a timezone name. Its constructor is package-private, so only code in this package
     * can construct one directly.
     */
    public static class TimezoneDataUnresolved implements TimezoneData
    {
        private String name;

        TimezoneDataUnresolved(String name) {

            this.name = name;
        }

        /**
         * Return a JSON representation for this object.  Uses JSONObject to serialize.
         */
        private JSONObject toJson() {

            // A name "A" gives {"name":"A"}. JSONObject.put drops a key whose value is null, so a
            // null name gives an empty object, and any failure also falls back to an empty object.
            JSONObject json = null;
            try {

                json = new JSONObject();

                json.put("name", this.name);

            } catch (Exception e) {

                Log.warn(logTag, "toJson(): a field could not be added to the json object", e);

                Crashlytics.logException(e);

                // just clobber the result
                json = new JSONObject();
            }

            return json;
        }

        @Override
        public String toString() {

            // synthesize a JSON object that contains the bean data
            return toJson().toString();
        }

        @Override
        public final String getName() {
            return name;
        }

    }
}
