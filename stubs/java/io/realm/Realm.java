// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm;

import io.realm.exceptions.RealmException;
import io.realm.internal.Table;

import java.io.Closeable;
import java.lang.reflect.Field;

/**
 * An open Realm. Every instance for the same file shares one store of objects; write
 * transactions on it are exclusive (one thread at a time) and cancelTransaction rolls back.
 */
public final class Realm implements Closeable {
    final RealmStore store;
    private final RealmConfiguration configuration;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    /**
     * Opens the configuration's Realm, creating its file when missing and running the migration
     * when the file's schema version is older.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore store = RealmStore.get(configuration.getPath());
        Realm realm = new Realm(store, configuration);
        long version = store.open(configuration.getSchemaVersion());
        if (version < configuration.getSchemaVersion()) {
            RealmMigration migration = configuration.getMigration();
            if (migration == null) {
                throw new io.realm.exceptions.RealmMigrationNeededException(configuration.getPath(),
                        "Realm on disk need to migrate from v" + version + " to v" + configuration.getSchemaVersion());
            }
            realm.beginTransaction();
            try {
                store.setVersion(migration.execute(realm, version));
            } catch (RuntimeException e) {
                realm.cancelTransaction();
                throw e;
            }
            realm.commitTransaction();
        } else if (version > configuration.getSchemaVersion()) {
            throw new IllegalArgumentException("Realm on disk is newer than the one specified: v" + version
                    + " vs. v" + configuration.getSchemaVersion());
        }
        return realm;
    }

    public String getPath() {
        return configuration.getPath();
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        if (!store.isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** Waits until no other thread writes, then starts a write transaction. */
    public void beginTransaction() {
        checkIfValid();
        store.beginTransaction();
        inTransaction = true;
    }

    /** Ends the write transaction and saves the Realm to its file. */
    public void commitTransaction() {
        checkIfValid();
        checkInTransaction();
        inTransaction = false;
        store.commitTransaction();
    }

    /** Ends the write transaction and restores the data as it was at its start. */
    public void cancelTransaction() {
        checkIfValid();
        checkInTransaction();
        inTransaction = false;
        store.cancelTransaction();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Closes this instance; a write transaction still open on it is cancelled. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction && store.isInTransaction()) {
            cancelTransaction();
        }
        closed = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /** A new managed object with default field values. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        checkInTransaction();
        E object = RealmStore.newInstance(clazz);
        object.realm = this;
        store.add(object);
        return object;
    }

    /** Stores a managed copy of the object and returns it; the argument stays unmanaged. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkIfValid();
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (store.contains(object)) {
            return object;
        }
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey != null && store.findByPrimaryKey(clazz, RealmStore.get(primaryKey, object)) != null) {
            throw new RealmException("Primary key constraint broken. Value already exists: " + RealmStore.get(primaryKey, object));
        }
        E copy = RealmStore.newInstance(clazz);
        RealmStore.copyFields(object, copy);
        copy.realm = this;
        store.add(copy);
        return copy;
    }

    /**
     * Copies the object's fields onto the stored object with the same primary key, or stores a
     * copy when there is none.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        Field primaryKey = RealmStore.primaryKey(clazz);
        if (primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        if (store.contains(object)) {
            return object;
        }
        E existing = store.findByPrimaryKey(clazz, RealmStore.get(primaryKey, object));
        if (existing == null) {
            return copyToRealm(object);
        }
        RealmStore.copyFields(object, existing);
        existing.realm = this;
        return existing;
    }

    /** The schema table of the class. */
    public Table getTable(Class<? extends RealmObject> clazz) {
        checkIfValid();
        return store.table(clazz);
    }
}
