// Stand-in for a Cloud Storage upload (firebase-storage, not served): only holds the snapshot of a
// finished upload, which putFile hands back in a Task.
package com.google.firebase.storage;

public class UploadTask {

    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
