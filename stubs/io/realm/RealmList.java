// Stand-in for Realm 5.x (io.realm, not served by the registry): a list field of stored objects,
// kept in the store as the list of its elements' primary keys.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
