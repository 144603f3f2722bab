/*
 * Backs Location with a row of the Realm table class_Location, which has an integer timeStamp
 * column and double longitude and latitude columns. validateTable must run before any getter or
 * setter, because it stores the column indices in static fields that the accessors read; each
 * accessor first checks that the Realm is valid. Static helpers create the table, build objects
 * from a JSON object or a JSON stream, and copy outside objects in. equals and hashCode identify
 * an object by Realm path, table name and row index rather than by field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.torbetec.android.basis.peak.realm.Location;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRealmProxy extends Location
    implements RealmObjectProxy {

    /**
     * Column indices shared by all instances; they stay 0 until validateTable sets them from the
     * table.
     */
    private static long INDEX_TIMESTAMP;
    private static long INDEX_LONGITUDE;
    private static long INDEX_LATITUDE;
    /**
     * Maps field name to column index; rebuilt on each validateTable call and null before the
     * first.
     */
    private static Map<String, Long> columnIndices;

    /**
     * Fixed field order that validateTable uses to look up each column.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("timeStamp");
        fieldNames.add("longitude");
        fieldNames.add("latitude");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    @Override
    public long getTimeStamp() {
        // Validates the Realm before touching the row; the same check guards every accessor below.
        realm.checkIfValid();
        return (long) row.getLong(LocationRealmProxy.INDEX_TIMESTAMP);
    }

    @Override
    public void setTimeStamp(long value) {
        realm.checkIfValid();
        row.setLong(LocationRealmProxy.INDEX_TIMESTAMP, (long) value);
    }

    @Override
    public double getLongitude() {
        realm.checkIfValid();
        return (double) row.getDouble(LocationRealmProxy.INDEX_LONGITUDE);
    }

    @Override
    public void setLongitude(double value) {
        realm.checkIfValid();
        row.setDouble(LocationRealmProxy.INDEX_LONGITUDE, (double) value);
    }

    @Override
    public double getLatitude() {
        realm.checkIfValid();
        return (double) row.getDouble(LocationRealmProxy.INDEX_LATITUDE);
    }

    @Override
    public void setLatitude(double value) {
        realm.checkIfValid();
        row.setDouble(LocationRealmProxy.INDEX_LATITUDE, (double) value);
    }

    /**
     * Creates the table and its three columns only when the table is absent; an existing table is
     * returned as is, without checking its columns, which is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        Table table;
        if (!transaction.hasTable("class_Location")) {
            table = transaction.getTable("class_Location");
            table.addColumn(ColumnType.INTEGER, "timeStamp");
            table.addColumn(ColumnType.DOUBLE, "longitude");
            table.addColumn(ColumnType.DOUBLE, "latitude");
            table.setPrimaryKey("");
        } else {
            table = transaction.getTable("class_Location");
        }
        return table;
    }

    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Location")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Location class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Location");

        // Rejects any column count other than 3, so an extra column fails even when the three
        // fields exist.
        if(table.getColumnCount() != 3) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 3 but was " + table.getColumnCount());
        }

        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // Reads the names and types of columns 0 to 2, which the count check above guarantees
        // exist.
        for (long i = 0; i < 3; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        for(String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            // getColumnIndex gives -1 for an unknown name, which is reported as a missing field.
            if(index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type Location");
            }
            columnIndices.put(fieldName, index);
        }

        // The indices are stored before the type checks below, and each type check throws
        // RealmMigrationNeededException naming its field.
        LocationRealmProxy.INDEX_TIMESTAMP = table.getColumnIndex("timeStamp");
        LocationRealmProxy.INDEX_LONGITUDE = table.getColumnIndex("longitude");
        LocationRealmProxy.INDEX_LATITUDE = table.getColumnIndex("latitude");

        if (!columnTypes.containsKey("timeStamp")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'timeStamp'");
        }
        if (columnTypes.get("timeStamp") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'timeStamp'");
        }

        if (!columnTypes.containsKey("longitude")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'longitude'");
        }
        if (columnTypes.get("longitude") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'longitude'");
        }

        if (!columnTypes.containsKey("latitude")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'latitude'");
        }
        if (columnTypes.get("latitude") != ColumnType.DOUBLE) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'double' for field 'latitude'");
        }
    }

    public static String getTableName() {
        return "class_Location";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * Always creates a new object. org.json's isNull is true both for a missing key and for an
     * explicit null, so either one leaves that column at its default.
     */
    public static Location createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Location obj = realm.createObject(Location.class);
        if (json.isNull("timeStamp")) {

        } else {
            obj.setTimeStamp((long)json.getLong("timeStamp"));
        }
        if (json.isNull("longitude")) {

        } else {
            obj.setLongitude((double)json.getDouble("longitude"));
        }
        if (json.isNull("latitude")) {

        } else {
            obj.setLatitude((double)json.getDouble("latitude"));
        }
        return obj;
    }

    /**
     * Reads one JSON object. Null values and unknown names are skipped, so those columns keep
     * their defaults; the reader must be positioned at the object's start.
     */
    public static Location createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Location obj = realm.createObject(Location.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("timeStamp")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    obj.setTimeStamp((long)reader.nextLong());
                }
            }else if (name.equals("longitude")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    obj.setLongitude((double)reader.nextDouble());
                }
            }else if (name.equals("latitude")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    obj.setLatitude((double)reader.nextDouble());
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Returns the object itself when it already belongs to a Realm with the same path; anything
     * else, including an object whose realm is null, is copied into a new row.
     */
    public static Location copyOrUpdate(Realm realm, Location object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    public static Location copy(Realm realm, Location newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        Location realmObject = realm.createObject(Location.class);
        // The source is registered in cache, mapped to the new managed proxy, before its fields
        // are copied.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setTimeStamp(newObject.getTimeStamp());
        realmObject.setLongitude(newObject.getLongitude());
        realmObject.setLatitude(newObject.getLatitude());
        return realmObject;
    }

    /**
     * Overwrites all three columns of the managed realmObject with newObject's values and returns
     * realmObject.
     */
    static Location update(Realm realm, Location realmObject, Location newObject, Map<RealmObject, RealmObjectProxy> cache) {
        realmObject.setTimeStamp(newObject.getTimeStamp());
        realmObject.setLongitude(newObject.getLongitude());
        realmObject.setLatitude(newObject.getLatitude());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object gives a fixed string without reading any columns; otherwise the output
        // looks like Location = [{timeStamp:5},{longitude:1.5},{latitude:2.0}].
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Location = [");
        stringBuilder.append("{timeStamp:");
        stringBuilder.append(getTimeStamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{longitude:");
        stringBuilder.append(getLongitude());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{latitude:");
        stringBuilder.append(getLatitude());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Combines path, table name and row index with the usual 17/31 scheme; the long index is
        // folded to an int by XORing its high and low 32 bits, so index 5 gives 5.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another LocationRealmProxy can be equal; a plain Location never is.
        if (o == null || getClass() != o.getClass()) return false;

        LocationRealmProxy aLocation = (LocationRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aLocation.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;;

        String tableName = row.getTable().getName();
        String otherTableName = aLocation.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two proxies are equal when they point at the same row index of the same table under the
        // same Realm path, which matches hashCode.
        if (row.getIndex() != aLocation.row.getIndex()) return false;

        return true;
    }

}
