// Stand-in for Crashlytics (com.crashlytics.android, not served): a kit whose reports go to the log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Logged exception", throwable);
    }
}
