// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm.internal;

/** Marks the generated proxy classes of RealmObjects (the stand-in stores the objects themselves). */
public interface RealmObjectProxy {
}
