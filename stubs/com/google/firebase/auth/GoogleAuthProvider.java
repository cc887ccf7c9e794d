// Stand-in for the Firebase Authentication Google provider (firebase-auth, not served): wraps a
// Google id token in a credential; the access token is not used.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
