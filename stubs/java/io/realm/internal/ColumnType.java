// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm.internal;

/** The type of a table column. */
public enum ColumnType {
    BOOLEAN,
    INTEGER,
    FLOAT,
    DOUBLE,
    STRING,
    BINARY,
    DATE
}
