/*
 * Keeps one process-wide SQLite database together with a registry of eight table objects keyed 1
 * to 8, all guarded by a single static reentrant lock. init must run before the other calls: it
 * builds the open helper and fills the registry, which the getters then read by fixed key and
 * type-check. getDatabase opens the writable database lazily and caches it, and the helper's
 * create, upgrade and downgrade callbacks walk the registry in key order inside one transaction.
 * reset closes everything and deletes the database file, so the next getDatabase rebuilds every
 * table from scratch.
 */
package com.torbetec.android.basis.peak.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.torbetec.android.basis.peak.data.db.tables.ActivityTableOps;
import com.torbetec.android.basis.peak.data.db.tables.DayTableOps;
import com.torbetec.android.basis.peak.data.db.tables.EventTableOps;
import com.torbetec.android.basis.peak.data.db.tables.MetricTableOps;
import com.torbetec.android.basis.peak.data.db.tables.SleepTableOps;
import com.torbetec.android.basis.peak.data.db.tables.StageTableOps;
import com.torbetec.android.basis.peak.data.db.tables.TimezoneTableOps;
import com.torbetec.android.basis.peak.data.db.tables.UserTableOps;
import com.torbetec.android.basis.peak.data.db.tables.impl.ActivitySqlTable;
import com.torbetec.android.basis.peak.data.db.tables.impl.DaySqlTable;
import com.torbetec.android.basis.peak.data.db.tables.impl.EventSqlTable;
import com.torbetec.android.basis.peak.data.db.tables.impl.MetricSqlTable;
import com.torbetec.android.basis.peak.data.db.tables.impl.SleepSqlTable;
import com.torbetec.android.basis.peak.data.db.tables.impl.StageSqlTable;
import com.torbetec.android.basis.peak.data.db.tables.impl.TimezoneSqlTable;
import com.torbetec.android.basis.peak.data.db.tables.impl.UserSqlTable;
import com.torbetec.android.core.Log;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class DbInstance {
	private static final String logTag = DbInstance.class.getSimpleName();
	private static final DbInstance instance = new DbInstance();
	/**
	 * Reentrant because getDatabase holds it while getWritableDatabase may call onCreate,
	 * onUpgrade or onDowngrade on the same thread, and those lock it again; a non-reentrant lock
	 * would deadlock there.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * Must be called before getDatabase or any table getter. Calling it again replaces the helper
	 * and rebuilds the registry with fresh table objects, but leaves an already cached database in
	 * place.
	 */
	public static void init(Context context) {
		try {
			lock.lock();
			instance.setup(context, 1);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Keys fix both the slot each getter reads and the order the helper visits tables, since a
	 * TreeMap iterates keys in ascending order: timezone at 1 is handled before day at 2, and so
	 * on to user at 8.
	 */
	private final TreeMap<Integer, SqlTable> tables = new TreeMap<Integer, SqlTable>();
	/**
	 * Null until init; getDatabase dereferences it, so calling getDatabase first fails with a
	 * NullPointerException that is logged and rethrown.
	 */
	private Helper helper = null;
	private SQLiteDatabase database = null;
	/**
	 * Kept so reset can build a replacement helper with the same schema version.
	 */
	private int version;

	@SuppressWarnings("ResultOfObjectAllocationIgnored")
	private void setup(Context context, int version) {
		// The allocated reference is discarded; the helper keeps only the application context.
		new WeakReference<Context>(context.getApplicationContext());
		this.version = version;
		// Uses the application context so the helper does not keep the caller's context; the fixed
		// name must match the one reset deletes.
		helper = new Helper(context.getApplicationContext(), "copsDatabase", null, version);
		tables.clear();
		tables.put(1, new TimezoneSqlTable()); // always first
		tables.put(2, new DaySqlTable());
		tables.put(3, new MetricSqlTable());
		tables.put(4, new ActivitySqlTable());
		tables.put(5, new SleepSqlTable());
		tables.put(6, new StageSqlTable());
		tables.put(7, new EventSqlTable());
		tables.put(8, new UserSqlTable());
	}

	private DbInstance() {
	}

	/**
	 * Closes the cached database, deletes the database file and leaves a helper ready to create it
	 * again; the database stays null until the next getDatabase call reopens it.
	 */
	public static void reset(Context context) {
		try {
			lock.lock();
			context = context.getApplicationContext();
			final SQLiteDatabase oldDatabase = instance.database;
			if (oldDatabase != null && oldDatabase.isOpen()) {
				// Close failures are swallowed because the handle is dropped right afterwards
				// either way.
				try {
					oldDatabase.close();
				} catch (Exception e) {
					; /* nothing to do if we fail close */
				}
			}
			instance.database = null;
			// An empty registry means setup never ran, so after deleting any leftover file this
			// branch performs a full setup at version 1.
			if (instance.tables.isEmpty()) {
				if (context != null) {
					context.deleteDatabase("copsDatabase");
				}
				instance.setup(context, 1);
			} else {
				// With a populated registry, the table objects are kept and only the helper is
				// replaced; closing the helper first releases its own handle before the file is
				// deleted.
				final Helper oldHelper = instance.helper;
				if (oldHelper != null) {
					if (context != null) {
						try {
							oldHelper.close();
						} catch (Exception e) {
							; /* nothing to do if we fail close */
						}
						context.deleteDatabase("copsDatabase");
						instance.helper = null;
						// The new helper reuses the stored version; since the file is gone, the
						// next getWritableDatabase runs onCreate and builds all eight tables
						// again.
						instance.helper = instance.new Helper(context, "copsDatabase", null, instance.version);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the shared writable database, opening it on the first call and returning the same
	 * handle afterwards until reset clears it.
	 */
	public static SQLiteDatabase getDatabase() {
		try {
			lock.lock();
			if (instance.database == null) {
				instance.database = instance.helper.getWritableDatabase();
			}
			return instance.database;
		} catch (final RuntimeException e) {
			final RuntimeException ex = new RuntimeException("Failure opening database for r/w", e);
			Log.error(logTag, "open db on singleton instance (under lock) failed", ex);
			Crashlytics.logException(ex);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the table at key 4 after checking that it implements ActivityTableOps; the lock
	 * covers only the lookup, so callers use the returned object without holding it.
	 */
	public static ActivityTableOps getActivityTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(4);
			// There are two failure cases: a null slot means init has not run, while a non-null
			// slot of the wrong class means the registry holds a mismatched table at this key;
			// both are reported before throwing.
			if (!(t instanceof ActivityTableOps)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("Activity table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + ActivityTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (ActivityTableOps) t;
		} finally {
			lock.unlock();
		}
	}

	public static DayTableOps getDayTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(2);
			if (!(t instanceof DayTableOps)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("Day table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + DayTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (DayTableOps) t;
		} finally {
			lock.unlock();
		}
	}

	public static EventTableOps getEventTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(7);
			if (!(t instanceof EventTableOps)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("Event table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + DayTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (EventTableOps) t;
		} finally {
			lock.unlock();
		}
	}

	public static MetricTableOps getMetricTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(3);
			if (!(t instanceof MetricTableOps)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("Metric table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + DayTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (MetricTableOps) t;
		} finally {
			lock.unlock();
		}
	}

	public static SleepTableOps getSleepTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(5);
			if (!(t instanceof SleepTableOps)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("Sleep table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + DayTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (SleepTableOps) t;
		} finally {
			lock.unlock();
		}
	}

	public static StageTableOps getStageTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(6);
			if (!(t instanceof StageTableOps)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("Stage table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + DayTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (StageTableOps) t;
		} finally {
			lock.unlock();
		}
	}

	public static TimezoneTableOps getTimezoneTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(1);
			if (!(t instanceof TimezoneTableOps)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("Timezone table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + DayTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (TimezoneTableOps) t;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Unlike the other getters, this checks the concrete UserSqlTable class rather than the
	 * UserTableOps interface, so any other UserTableOps implementation in slot 8 is rejected.
	 */
	public static UserTableOps getUserTable() {
		try {
			lock.lock();
			final SqlTable t = instance.tables.get(8);
			if (!(t instanceof UserSqlTable)) {
				if (t == null) {
					final IllegalStateException e = new IllegalStateException("User table not present (uninitialized?)");
					Crashlytics.logException(e);
					throw e;
				}
				final IllegalStateException e = new IllegalStateException("Incorrect table type, expected: " + DayTableOps.class.getSimpleName() + ", actual: " + t.getClass().getSimpleName());
				Crashlytics.logException(e);
				throw e;
			}
			return (UserSqlTable) t;
		} finally {
			lock.unlock();
		}
	}

	private class Helper extends SQLiteOpenHelper {
		private DbInstance owner;

		/**
		 * Create a helper object to create, open, and/or manage a database.
		 * <p>
		 * The database is not actually created or opened until one of {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
		 *
		 * @param context The instance context
		 * @param name The database name
		 * @param factory Ignored; the default cursor factory is always used.
		 * @param version The database version
		 */
		Helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, null, version);
			owner = DbInstance.this;
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			lock.lock();
			try {
				// All tables are built in one transaction: if any createTable reports a
				// non-positive result, the thrown exception skips setTransactionSuccessful, and
				// endTransaction rolls every table back.
				sqLiteDatabase.beginTransaction();
				try {
					sqLiteDatabase.execSQL("PRAGMA foreign_keys = 1");
					for (final Map.Entry<Integer, SqlTable> e : owner.tables.entrySet()) {
						final SqlTable t = e.getValue();
						if (t != null) {
							long s = t.createTable(sqLiteDatabase);
							if (s <= 0) {
								final IllegalStateException ex = new IllegalStateException("table creation failed");
								Crashlytics.logException(ex);
								throw ex;
							}
						}
					}
					sqLiteDatabase.setTransactionSuccessful();
				} finally {
					sqLiteDatabase.endTransaction();
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			lock.lock();
			try {
				sqLiteDatabase.beginTransaction();
				try {
					// Drops run in the same ascending key order as creation, timezone first; a
					// non-positive result counts as failure and rolls the whole transaction back.
					for (final Map.Entry<Integer, SqlTable> e : owner.tables.entrySet()) {
						final SqlTable t = e.getValue();
						if (t != null) {
							long s = t.dropTable(sqLiteDatabase);
							if (s <= 0) {
								final IllegalStateException ex = new IllegalStateException("table delete failed");
								Crashlytics.logException(ex);
								throw ex;
							}
						}
					}
					sqLiteDatabase.execSQL("PRAGMA foreign_keys = 1");
					for (final Map.Entry<Integer, SqlTable> e : owner.tables.entrySet()) {
						final SqlTable t = e.getValue();
						if (t != null) {
							long s = t.createTable(sqLiteDatabase);
							if (s <= 0) {
								final IllegalStateException ex = new IllegalStateException("table creation failed");
								Crashlytics.logException(ex);
								throw ex;
							}
						}
					}
					sqLiteDatabase.setTransactionSuccessful();
				} finally {
					sqLiteDatabase.endTransaction();
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			lock.lock();
			try {
				sqLiteDatabase.beginTransaction();
				try {
					for (final Map.Entry<Integer, SqlTable> e : owner.tables.entrySet()) {
						final SqlTable t = e.getValue();
						if (t != null) {
							long s = t.dropTable(sqLiteDatabase);
							if (s <= 0) {
								final IllegalStateException ex = new IllegalStateException("table delete failed");
								Crashlytics.logException(ex);
								throw ex;
							}
						}
					}
					sqLiteDatabase.execSQL("PRAGMA foreign_keys = 1");
					for (final Map.Entry<Integer, SqlTable> e : owner.tables.entrySet()) {
						final SqlTable t = e.getValue();
						if (t != null) {
							long s = t.createTable(sqLiteDatabase);
							if (s <= 0) {
								final IllegalStateException ex = new IllegalStateException("table creation failed");
								Crashlytics.logException(ex);
								throw ex;
							}
						}
					}
					sqLiteDatabase.setTransactionSuccessful();
				} finally {
					sqLiteDatabase.endTransaction();
				}
			} finally {
				lock.unlock();
			}
		}
	}
}
