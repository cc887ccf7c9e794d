// Stand-in for the Cloud Firestore snapshot listener (firebase-firestore, not served).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
