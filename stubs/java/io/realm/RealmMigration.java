// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm;

/** Brings a Realm file from an older schema version to the configuration's. */
public interface RealmMigration {
    /** Returns the schema version the Realm has after the migration. */
    long execute(Realm realm, long version);
}
