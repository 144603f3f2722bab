// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm;

import io.realm.internal.Row;

/**
 * The base class of stored classes. A managed object is the very instance the Realm keeps: its
 * setters change the stored data, which is saved at the next commit.
 */
public abstract class RealmObject {
    /** Unused by the stand-in (it has no rows); kept for the generated proxies. */
    protected Row row;
    /** The Realm through which this object was last created or found; null while unmanaged. */
    protected Realm realm;

    /** Deletes the object from its Realm; only inside a write transaction. */
    public void removeFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.store.remove(this);
    }

    /** True while the object is stored in a Realm (not unmanaged, not removed). */
    public boolean isValid() {
        return realm != null && realm.store.contains(this);
    }
}
