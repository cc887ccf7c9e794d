/*
 * Wraps access to the default Realm in inline helpers. Each helper opens the instance, runs the
 * caller's lambda against it or against a query for the reified model type, and closes it before
 * returning. Writes and deletes run inside a transaction. Reads return unmanaged copies, so
 * callers can use the results after the Realm is closed.
 */
package com.dalnedex.trackmyprogress.data.realm

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults

abstract class RealmDataManager {

    protected inline fun saveToRealm(code: (realm: Realm) -> Unit) {
        val realm: Realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // The lambda runs between begin and commit, so all of its writes are committed together.
        code(realm)
        realm.commitTransaction()
        realm.close()
    }

    protected inline fun <reified U: RealmModel> readListFromRealm(code: (RealmQuery<U>) -> RealmResults<U>): List<U> {
        val realm: Realm = Realm.getDefaultInstance()
        val query = realm.where(U::class.java)
        // copyFromRealm detaches the results because managed objects become invalid once this
        // Realm is closed.
        val model = realm.copyFromRealm(code(query))
        realm.close()

        return model
    }

    protected inline fun <reified U: RealmModel> readFromRealm(code: (RealmQuery<U>) -> U): U {
        val realm: Realm = Realm.getDefaultInstance()
        val query = realm.where(U::class.java)
        val model = realm.copyFromRealm(code(query))
        realm.close()

        return model
    }

    protected inline fun <reified U: RealmModel> deleteFromRealm(code: (RealmQuery<U>) -> RealmQuery<U>){
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val query = realm.where(U::class.java)
        // The lambda only narrows the query. findAll then deletes every match, and if the lambda
        // adds no filter, every object of type U.
        code(query).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }

    protected inline fun <reified U: RealmModel> deleteAllFromRealm(){
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.where(U::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
        realm.close()
    }
}
