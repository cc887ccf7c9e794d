// Stand-in for Cloud Storage object metadata (firebase-storage, not served): knows the reference
// of the stored object.
package com.google.firebase.storage;

public class StorageMetadata {

    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    public StorageReference getReference() {
        return reference;
    }
}
