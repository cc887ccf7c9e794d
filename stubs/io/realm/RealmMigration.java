// Stand-in for Realm 5.x (io.realm, not served by the registry): upgrades a stored file from an older schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
