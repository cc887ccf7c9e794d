// Stand-in for Realm 5.x (io.realm, not served by the registry): marker for classes that can be stored.
package io.realm;

public interface RealmModel {
}
