// Stand-in for a Cloud Firestore listener registration (firebase-firestore, not served).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
