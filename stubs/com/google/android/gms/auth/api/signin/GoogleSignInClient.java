// Stand-in for GoogleSignInClient (play-services-auth, not served): gives the sign-in Intent,
// which has a fixed action and no component, so the caller's test answers it. No Google account is
// cached here, so signOut has nothing to clear and completes at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
