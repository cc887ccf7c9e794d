// Stand-in for Fabric (io.fabric.sdk.android, not served): starting kits only writes to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
