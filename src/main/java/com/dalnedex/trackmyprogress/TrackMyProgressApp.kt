/*
 * Application entry point that, at process start, publishes itself as a static instance, sets the
 * default Realm configuration with schema version 4 and a Migration, starts Crashlytics through
 * Fabric, and turns on snapshot timestamps and offline persistence for Firestore.
 */
package com.dalnedex.trackmyprogress

import android.content.Context
import android.support.multidex.MultiDexApplication
import com.dalnedex.trackmyprogress.data.realm.Migration
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration

class TrackMyProgressApp : MultiDexApplication() {

    companion object {
        /**
         * Assigned first in onCreate so that code such as the lazy default unit list can reach
         * resources; reading it before onCreate runs throws, since it is lateinit.
         */
        lateinit var instance: TrackMyProgressApp
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .name(Realm.DEFAULT_REALM_NAME)
                .schemaVersion(4)
                .migration(Migration())
                .build())

        Fabric.with(this, Crashlytics())

        val firestore = FirebaseFirestore.getInstance()
        // Firestore settings must be applied before any other Firestore call, so this is done at
        // startup.
        firestore.firestoreSettings = FirebaseFirestoreSettings.Builder()
                .setTimestampsInSnapshotsEnabled(true)
                .setPersistenceEnabled(true)
                .build()
    }
}
