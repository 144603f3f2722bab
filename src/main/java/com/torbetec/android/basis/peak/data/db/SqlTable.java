/*
 * Base for SQLite table helpers. A subclass passes its table name and column-definition text to
 * the constructor. createTable and dropTable then run CREATE TABLE and DROP TABLE IF EXISTS
 * against a database the caller supplies, returning 1 on success or 0 after logging a
 * SQLException. Static helpers build column definitions, foreign-key clauses and join conditions
 * from a subclass's two-column name/type arrays. InsertContentValues assembles insert rows,
 * handling nulls differently for each value type.
 */
package com.torbetec.android.basis.peak.data.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.core.Log;

public abstract class SqlTable {

    private static final String tag = SqlTable.class.getSimpleName();

    /**
     * Chainable builder over one ContentValues. getValues hands out that same instance, so puts
     * made after the call still show up in it.
     */
    public static class InsertContentValues {

        private ContentValues values;

        public InsertContentValues() {
            this.values = new ContentValues();
        }

        public final ContentValues getValues() {
            return values;
        }

        /**
         * A null value leaves the column out entirely, so the table's default applies. Otherwise
         * the number is narrowed to a float; for example, an Integer 3 is stored as 3.0f.
         */
        public final InsertContentValues putFloat(String columnName, Number val) {
            if (val != null) {
                values.put(columnName, val.floatValue());
            }
            return this;
        }

        /**
         * Null leaves the column out. intValue truncates, so a Double 12.7 is stored as 12.
         */
        public final InsertContentValues putInteger(String columnName, Number val) {
            if (val != null) {
                values.put(columnName, val.intValue());
            }
            return this;
        }

        /**
         * Unlike the numeric puts, null is written as an explicit SQL NULL. Any other object is
         * stored as its String.valueOf text.
         */
        public final InsertContentValues putString(String columnName, Object val) {
            values.put(columnName, val == null ? null : String.valueOf(val));
            return this;
        }

    }

    protected static void logEvent(SqlTable table, String method, String msg) {
        // The message is built but not written anywhere
        new StringBuilder()
                .append(table == null ? "?" : table.getClass().getSimpleName())
                .append("::")
                .append(method)
                .append(" : ")
                .append(msg == null ? "?" : msg);
    }

    protected static void logStatus(SqlTable table, String method, String msg) {
        // The message is built but not written anywhere
        new StringBuilder()
                .append(table == null ? "?" : table.getClass().getSimpleName())
                .append("::")
                .append(method)
                .append(" : ")
                .append(msg == null ? "?" : msg);
    }

    /** Generates a String that can be used to create a column in a table.  For example:
     * columnDefinition(columns, 2) could return something like: 'height' FLOAT
     * @param columns -- a 2-dimensional array defining columns, where columns[?][0] is the column name
     *               and columns[?][1] is the column type (e.g., INTEGER)
     * @param colnum -- the first dimension in the array to return the definition for
     */
    protected static String columnDefinition(String[][] columns, int colnum) {
        return DatabaseUtils.sqlEscapeString(columns[colnum][0]) + " " + columns[colnum][1];
    }

    /**
     * Builds only the opening of the clause; the caller appends the REFERENCES target. The column
     * name goes in as given, without the escaping that columnDefinition applies.
     */
    protected static String foreignKeyClause(String[][] columns, int colnum) {
        return "FOREIGN KEY(" + columns[colnum][0] + ")";
    }

    private static String quotedColumn(String table, String column) {
        return table + "." + column;
    }

    protected static String joinCondition(String t1, String c1, String t2, String c2) {
        // Creates a clause like: Activity.dayOfActivity=Day.dateTimestamp
        return quotedColumn(t1, c1) + "=" + quotedColumn(t2, c2);
    }

    protected final String tableName;
    private String schema;

    protected SqlTable(String tableName, String keyColumn, String schema) {
        this.tableName = tableName;
        this.schema = schema;
    }

    public final int createTable(SQLiteDatabase db) {
        return SqlTable.executeCreate(db, tableName, schema);
    }

    /**
     * There is no IF NOT EXISTS, so creating a table that already exists throws and yields 0. Only
     * SQLException is caught; any other exception reaches the caller.
     */
    private static int executeCreate(SQLiteDatabase db, String tableName, String schema) {

        int ret = 1;

        try {
            db.execSQL("CREATE TABLE " +
                    tableName +
                    "(" +
                    schema +
                    ")");
        } catch (SQLException e) {
            Log.error(tag, "Create table for " + tableName + " failed", e);
            Crashlytics.logException(e);
            ret = 0;
        }
        return ret;
    }

    public final int dropTable(SQLiteDatabase db) {
        return executeDrop(db, tableName);
    }

    /**
     * IF EXISTS lets dropping an absent table succeed with 1; 0 only follows a SQLException.
     */
    private static int executeDrop(SQLiteDatabase db, String tableName) {

        int ret = 1;

        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLException e) {
            Log.error(tag, "Drop table for " + tableName + " failed", e);
            Crashlytics.logException(e);
            ret = 0;
        }
        return ret;
    }

}
