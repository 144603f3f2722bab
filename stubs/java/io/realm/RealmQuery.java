// Stand-in for Realm (io.realm): its native library can't load on a desktop JVM; this small pure-Java
// replacement stores RealmObjects in memory per Realm file, runs the queries and transactions the
// app calls, and saves each Realm to its file on commit (so copying the file exports or imports it).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A query over one class. Conditions are ANDed; or() starts another group of conditions, so
 * a.b.or().c means (a AND b) OR c. Each condition method returns this query.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();

    private interface Condition {
        boolean matches(Object value);
    }

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    private RealmQuery<E> add(String fieldName, final Condition condition) {
        final Field field = RealmStore.field(clazz, fieldName);
        groups.get(groups.size() - 1).add(new Condition() {
            @Override
            public boolean matches(Object object) {
                return condition.matches(RealmStore.get(field, object));
            }
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final int value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Number && ((Number) fieldValue).longValue() == value;
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final boolean value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Boolean && (Boolean) fieldValue == value;
            }
        });
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, final Date from, final Date to) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Date && !((Date) fieldValue).before(from) && !((Date) fieldValue).after(to);
            }
        });
    }

    public RealmQuery<E> or() {
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        List<E> found = new ArrayList<>();
        for (E object : realm.store.objects(clazz)) {
            if (matches(object)) {
                object.realm = realm;
                found.add(object);
            }
        }
        return new RealmResults<>(realm, clazz, found);
    }

    private boolean matches(Object object) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!condition.matches(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
