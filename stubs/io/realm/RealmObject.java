// Stand-in for Realm 5.x (io.realm, not served by the registry): base class of stored model classes.
// Keeps Java's identity equals/hashCode; fields are stored from the subclasses down to (not including) this class.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
