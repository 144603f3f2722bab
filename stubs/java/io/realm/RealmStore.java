// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

/**
 * The objects of one Realm file, shared by all Realm instances of that file. The file holds the
 * schema version and, per class, each object's stored field values (Java serialization). It is
 * read again whenever it changed on disk (an import or a delete), outside write transactions.
 */
final class RealmStore {
    private static final String MAGIC = "io.realm.stand-in.v1";
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final File file;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<? extends RealmObject>, List<RealmObject>> objects = new LinkedHashMap<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private long version = -1;
    private long fileLength = -1;
    private long fileCrc = -1;

    /** The state at the start of the write transaction, for cancelTransaction. */
    private Map<Class<? extends RealmObject>, List<RealmObject>> savedObjects;
    private Map<RealmObject, Object[]> savedValues;
    private long savedVersion;

    private RealmStore(File file) {
        this.file = file;
    }

    static synchronized RealmStore get(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore(new File(path));
            STORES.put(path, store);
        }
        return store;
    }

    // ---- reflection on the stored classes ----

    /** The stored fields: all instance fields below RealmObject, except transient and @Ignore ones. */
    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist.");
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read field " + field, e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot write field " + field, e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    static void copyFields(Object from, Object to) {
        for (Field field : fields(to.getClass())) {
            set(field, to, get(field, from));
        }
    }

    private static ColumnType columnType(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return ColumnType.BOOLEAN;
        } else if (type == long.class || type == int.class || type == short.class || type == byte.class
                || type == Long.class || type == Integer.class || type == Short.class || type == Byte.class) {
            return ColumnType.INTEGER;
        } else if (type == float.class || type == Float.class) {
            return ColumnType.FLOAT;
        } else if (type == double.class || type == Double.class) {
            return ColumnType.DOUBLE;
        } else if (type == String.class) {
            return ColumnType.STRING;
        } else if (type == byte[].class) {
            return ColumnType.BINARY;
        } else if (type == Date.class) {
            return ColumnType.DATE;
        }
        // In this stub, fields holding another RealmObject or a RealmList get no column type and
        // end in this exception, while Realm maps them to link columns.
        throw new IllegalArgumentException("Unsupported field type " + type.getName());
    }

    // ---- objects ----

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> objects(Class<E> clazz) {
        List<RealmObject> list = objects.get(clazz);
        return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) (List<?>) list);
    }

    synchronized void add(RealmObject object) {
        List<RealmObject> list = objects.get(object.getClass());
        if (list == null) {
            list = new ArrayList<>();
            objects.put(object.getClass(), list);
        }
        list.add(object);
    }

    synchronized boolean contains(RealmObject object) {
        List<RealmObject> list = objects.get(object.getClass());
        if (list != null) {
            for (RealmObject stored : list) {
                if (stored == object) {
                    return true;
                }
            }
        }
        return false;
    }

    void remove(RealmObject object) {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        synchronized (this) {
            List<RealmObject> list = objects.get(object.getClass());
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == object) {
                        list.remove(i);
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> E findByPrimaryKey(Class<E> clazz, Object key) {
        Field primaryKey = primaryKey(clazz);
        List<RealmObject> list = objects.get(clazz);
        if (list != null) {
            for (RealmObject object : list) {
                Object value = get(primaryKey, object);
                if (key == null ? value == null : key.equals(value)) {
                    return (E) object;
                }
            }
        }
        return null;
    }

    synchronized Table table(Class<? extends RealmObject> clazz) {
        String name = "class_" + clazz.getSimpleName();
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(name);
            for (Field field : fields(clazz)) {
                table.addColumn(columnType(field.getType()), field.getName());
            }
            Field primaryKey = primaryKey(clazz);
            if (primaryKey != null) {
                table.setPrimaryKey(primaryKey.getName());
                table.addSearchIndex(table.getColumnIndex(primaryKey.getName()));
            }
            tables.put(name, table);
        }
        return table;
    }

    synchronized void setVersion(long version) {
        this.version = version;
    }

    // ---- transactions ----

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        writeLock.lock();
        synchronized (this) {
            reloadIfChanged(version);
            savedVersion = version;
            savedObjects = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<? extends RealmObject>, List<RealmObject>> entry : objects.entrySet()) {
                savedObjects.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                List<Field> fields = fields(entry.getKey());
                for (RealmObject object : entry.getValue()) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), object);
                    }
                    savedValues.put(object, values);
                }
            }
        }
    }

    void commitTransaction() {
        try {
            synchronized (this) {
                savedObjects = null;
                savedValues = null;
                save();
            }
        } finally {
            writeLock.unlock();
        }
    }

    void cancelTransaction() {
        try {
            synchronized (this) {
                objects.clear();
                objects.putAll(savedObjects);
                for (Map.Entry<RealmObject, Object[]> entry : savedValues.entrySet()) {
                    List<Field> fields = fields(entry.getKey().getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        set(fields.get(i), entry.getKey(), entry.getValue()[i]);
                    }
                }
                version = savedVersion;
                savedObjects = null;
                savedValues = null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    // ---- the file ----

    /**
     * Brings the store up to date with its file (creating the file with the given schema version
     * when missing) and returns the schema version. While another thread writes, the store is
     * taken as it is.
     */
    long open(long newVersion) {
        if (writeLock.tryLock()) {
            try {
                synchronized (this) {
                    reloadIfChanged(newVersion);
                }
            } finally {
                writeLock.unlock();
            }
        }
        synchronized (this) {
            return version;
        }
    }

    private void reloadIfChanged(long newVersion) {
        if (!file.exists()) {
            objects.clear();
            tables.clear();
            version = newVersion;
            save();
            return;
        }
        byte[] bytes;
        try {
            bytes = readFile(file);
        } catch (IOException e) {
            throw new RealmException("Could not read Realm file " + file, e);
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        if (bytes.length == fileLength && crc.getValue() == fileCrc) {
            return;
        }
        load(bytes);
        fileLength = bytes.length;
        fileCrc = crc.getValue();
    }

    @SuppressWarnings("unchecked")
    private void load(byte[] bytes) {
        long loadedVersion;
        Map<String, List<Map<String, Object>>> classes;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        return Class.forName(desc.getName(), false, RealmStore.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            // A file written by Realm itself uses Realm's own binary format, not this header
            // followed by Java serialization, so this stub fails the check and reports it as an
            // invalid Realm file.
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("not a Realm file");
            }
            loadedVersion = in.readLong();
            classes = (Map<String, List<Map<String, Object>>>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new RealmException("Invalid format of Realm file " + file, e);
        }
        objects.clear();
        tables.clear();
        version = loadedVersion;
        for (Map.Entry<String, List<Map<String, Object>>> entry : classes.entrySet()) {
            Class<? extends RealmObject> clazz;
            try {
                clazz = Class.forName(entry.getKey(), true, RealmStore.class.getClassLoader()).asSubclass(RealmObject.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                continue; // a class the app no longer has
            }
            List<Field> fields = fields(clazz);
            List<RealmObject> list = new ArrayList<>();
            for (Map<String, Object> values : entry.getValue()) {
                RealmObject object = newInstance(clazz);
                for (Field field : fields) {
                    if (values.containsKey(field.getName())) {
                        try {
                            // When a stored value no longer fits its field, this stub quietly
                            // drops it and leaves the field at its default. Realm instead compares
                            // the stored schema with the classes when a Realm is opened and throws
                            // RealmMigrationNeededException when they differ.
                            field.set(object, values.get(field.getName()));
                        } catch (IllegalAccessException | IllegalArgumentException e) {
                            // a field whose type changed keeps its default
                        }
                    }
                }
                list.add(object);
            }
            objects.put(clazz, list);
        }
    }

    private void save() {
        Map<String, List<Map<String, Object>>> classes = new LinkedHashMap<>();
        for (Map.Entry<Class<? extends RealmObject>, List<RealmObject>> entry : objects.entrySet()) {
            List<Field> fields = fields(entry.getKey());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (RealmObject object : entry.getValue()) {
                Map<String, Object> values = new HashMap<>();
                for (Field field : fields) {
                    Object value = get(field, object);
                    // In this stub, a value that is not Serializable is left out of the file and
                    // comes back as the field's default on the next load. This includes a linked
                    // RealmObject whose class is not Serializable, whereas Realm persists links
                    // between objects.
                    if (value == null || value instanceof Serializable) {
                        values.put(field.getName(), value);
                    }
                }
                rows.add(values);
            }
            classes.put(entry.getKey().getName(), rows);
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeUTF(MAGIC);
            out.writeLong(version);
            out.writeObject(classes);
            out.close();
            byte[] bytes = buffer.toByteArray();

            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream fileOut = new FileOutputStream(temp);
            try {
                fileOut.write(bytes);
            } finally {
                fileOut.close();
            }
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) {
                    throw new IOException("Could not rename " + temp + " to " + file);
                }
            }
            CRC32 crc = new CRC32();
            crc.update(bytes);
            fileLength = bytes.length;
            fileCrc = crc.getValue();
        } catch (IOException e) {
            throw new RealmException("Could not write Realm file " + file, e);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
