// Stand-in for GoogleSignIn (play-services-auth, not served): a sign-in stand-in, no Google
// service. The sign-in Intent (action "com.google.android.gms.auth.GOOGLE_SIGN_IN", no
// component) is answered by whoever starts it; the result Intent carries the Google id token as
// the String extra "idToken" and, optionally, the account email as the String extra "email".
// getSignedInAccountFromIntent builds the account from those extras, or fails with
// ApiException(SIGN_IN_REQUIRED) when there is no Intent or no token.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public final class GoogleSignIn {

    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_EMAIL = "email";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null || idToken.isEmpty()) {
            return Tasks.forException(
                    new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        long expirationSecs = System.currentTimeMillis() / 1000 + 3600;
        GoogleSignInAccount account = new GoogleSignInAccount(3, null, idToken,
                data.getStringExtra(EXTRA_EMAIL), null, null, null, expirationSecs, null,
                new ArrayList<Scope>(), null, null);
        return Tasks.forResult(account);
    }
}
