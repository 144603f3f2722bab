// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The managed objects a query found, in store order until sorted. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> classSpec;
    private final List<E> objects;

    RealmResults(Realm realm, Class<E> classSpec, List<E> objects) {
        this.realm = realm;
        this.classSpec = classSpec;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Sorts these results in place by the field's value (nulls first when ascending). */
    public void sort(String fieldName, final boolean sortAscending) {
        realm.checkIfValid();
        final java.lang.reflect.Field field = RealmStore.field(classSpec, fieldName);
        Collections.sort(objects, new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E a, E b) {
                Comparable x = (Comparable) RealmStore.get(field, a);
                Comparable y = (Comparable) RealmStore.get(field, b);
                int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return sortAscending ? result : -result;
            }
        });
    }
}
