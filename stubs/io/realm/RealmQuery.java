// Stand-in for Realm 5.x (io.realm, not served by the registry): equality filters over one class's stored records.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * A field the class doesn't store is not checked here, while Realm throws
     * IllegalArgumentException for it.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    /** Matching objects in insertion order. */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm, clazz);
        for (Map<String, Object> record : realm.table(clazz.getSimpleName()).values()) {
            if (matches(record)) {
                results.add(realm.read(clazz, record));
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(Map<String, Object> record) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (!Objects.equals(record.get(fieldNames.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
