// Stand-in for firebase-jobdispatcher's JobParameters (not served): the extras of the job that runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class JobParameters {

    private final Bundle extras;

    JobParameters(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
