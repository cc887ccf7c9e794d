// Stand-in for Realm 5.x (io.realm, not served by the registry): the untyped view of a realm handed to a migration.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(Realm realm) {
        schema = new RealmSchema(realm);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
