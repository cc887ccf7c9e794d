// Stand-in for a Cloud Firestore document snapshot (firebase-firestore, not served): the fields of
// one document at the time of the event, or none when it does not exist.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    /** Null when the document does not exist. */
    public <T> T toObject(Class<T> type) {
        return fields == null ? null : DocumentMapper.toObject(fields, type);
    }
}
