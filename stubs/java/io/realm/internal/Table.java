// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

/** The schema of one class's table: its columns. */
public class Table {
    private final String name;
    private final List<String> columnNames = new ArrayList<>();
    private final List<ColumnType> columnTypes = new ArrayList<>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds the column and returns its index; a column of that name already there is kept. */
    public long addColumn(ColumnType type, String name) {
        long index = getColumnIndex(name);
        if (index != -1) {
            return index;
        }
        columnNames.add(name);
        columnTypes.add(type);
        return columnNames.size() - 1;
    }

    public long getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(long columnIndex) {
        return columnNames.get((int) columnIndex);
    }

    public ColumnType getColumnType(long columnIndex) {
        return columnTypes.get((int) columnIndex);
    }

    /** -1 when there is no such column. */
    public long getColumnIndex(String columnName) {
        return columnNames.indexOf(columnName);
    }

    /** The empty name (or null) is no primary key; any other must be a column's. */
    public void setPrimaryKey(String columnName) {
        if (columnName == null || columnName.isEmpty()) {
            return;
        }
        if (getColumnIndex(columnName) == -1) {
            throw new IllegalArgumentException("Field '" + columnName + "' does not exist.");
        }
    }

    /** The stand-in searches every column alike. */
    public void addSearchIndex(long columnIndex) {
    }

    @Override
    public String toString() {
        return "Table " + name + " " + columnNames;
    }
}
