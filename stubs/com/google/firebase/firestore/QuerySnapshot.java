// Stand-in for a Cloud Firestore query snapshot (firebase-firestore, not served): the documents a
// query matched at the time of the event, in query order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuerySnapshot {

    private final List<Map<String, Object>> documents;

    QuerySnapshot(List<Map<String, Object>> documents) {
        this.documents = documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public <T> List<T> toObjects(Class<T> type) {
        List<T> objects = new ArrayList<>();
        for (Map<String, Object> fields : documents) {
            objects.add(DocumentMapper.toObject(fields, type));
        }
        return objects;
    }
}
