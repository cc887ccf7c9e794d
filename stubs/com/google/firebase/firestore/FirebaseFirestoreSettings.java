// Stand-in for Cloud Firestore settings (firebase-firestore, not served): holds the two flags the
// app sets; the in-memory store does not depend on them.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    private final boolean timestampsInSnapshotsEnabled;
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        this.timestampsInSnapshotsEnabled = builder.timestampsInSnapshotsEnabled;
        this.persistenceEnabled = builder.persistenceEnabled;
    }

    public static class Builder {
        private boolean timestampsInSnapshotsEnabled;
        private boolean persistenceEnabled = true;

        public Builder setTimestampsInSnapshotsEnabled(boolean enabled) {
            this.timestampsInSnapshotsEnabled = enabled;
            return this;
        }

        public Builder setPersistenceEnabled(boolean enabled) {
            this.persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
