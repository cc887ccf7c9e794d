// Stand-in for FirebaseApp (firebase-common, not served): the default app is bound to the
// current Application, and a fresh one is made whenever that Application changes, so Firebase
// state lasts as long as one Application and no longer.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp current;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp getInstance() {
        Context app = currentApplication();
        if (current == null || current.applicationContext != app) {
            current = new FirebaseApp(app);
        }
        return current;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    // ActivityThread is hidden API, so it is reached by reflection.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
