// Stand-in for Realm 5.x (io.realm, not served by the registry): the detached objects a query found.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class RealmResults<E extends RealmModel> extends ArrayList<E> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** The results ascending by the field's value, nulls first. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        RealmResults<E> sorted = new RealmResults<>(realm, clazz);
        sorted.addAll(this);
        sorted.sort((a, b) -> {
            Comparable<Object> x = (Comparable<Object>) Realm.get(field, a);
            Object y = Realm.get(field, b);
            return x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
        });
        return sorted;
    }

    /** Removes the matched records (by primary key) from the realm they came from; saved at commit. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        for (E object : this) {
            realm.delete(object);
        }
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
