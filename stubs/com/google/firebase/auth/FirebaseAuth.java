// Stand-in for Firebase Authentication (firebase-auth, not served): a sign-in stand-in, no auth
// service. signInWithCredential signs in a user whose uid is the first 28 hex characters of the
// SHA-256 of the credential's Google id token (so it never contains '-'), and fails without a
// token. The signed-in user lasts as long as the current FirebaseApp.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    /** Null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String idToken = credential.idToken;
        if (idToken == null || idToken.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("The credential has no id token"));
        }
        currentUser = new FirebaseUser(uidFor(idToken));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }

    private static String uidFor(String idToken) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(idToken.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
