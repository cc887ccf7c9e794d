// Stand-in for Realm 5.x (io.realm, not served by the registry): the stored classes of a realm, by simple class name.
package io.realm;

import java.util.Set;

public class RealmSchema {
    private final Realm realm;

    RealmSchema(Realm realm) {
        this.realm = realm;
    }

    /** The stored class of that name, or null when the file holds no such class. */
    public RealmObjectSchema get(String className) {
        Set<String> fields = realm.schema.get(className);
        return fields == null ? null : new RealmObjectSchema(fields, realm.table(className).values());
    }
}
