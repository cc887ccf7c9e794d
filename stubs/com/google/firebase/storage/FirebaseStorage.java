// Stand-in for Cloud Storage for Firebase (firebase-storage, not served): the bucket is a local
// folder, "firebase-storage" under the current app's files dir; an object's path is its
// reference path inside that folder.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }

    File fileFor(String path) {
        File bucket = new File(app.getApplicationContext().getFilesDir(), "firebase-storage");
        return new File(bucket, path);
    }
}
