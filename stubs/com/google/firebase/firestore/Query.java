// Stand-in for a Cloud Firestore query (firebase-firestore, not served): the documents directly in
// one collection, sorted ascending by one field when orderBy was called (documents without that
// field are left out).
package com.google.firebase.firestore;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String path;
    private final String orderField;

    Query(FirebaseFirestore firestore, String path, String orderField) {
        this.firestore = firestore;
        this.path = path;
        this.orderField = orderField;
    }

    /**
     * A second orderBy replaces the field here; Firestore keeps the first one and adds the new one
     * as a further sort key.
     */
    public Query orderBy(String field) {
        return new Query(firestore, path, field);
    }

    public ListenerRegistration addSnapshotListener(Activity activity,
                                                    EventListener<QuerySnapshot> listener) {
        return firestore.listen(activity, path, true, this::snapshot, listener);
    }

    private QuerySnapshot snapshot() {
        List<Map<String, Object>> documents = firestore.documentsIn(path);
        if (orderField != null) {
            List<Map<String, Object>> ordered = new ArrayList<>();
            for (Map<String, Object> document : documents) {
                if (document.get(orderField) != null) {
                    ordered.add(document);
                }
            }
            Collections.sort(ordered, (a, b) -> compare(a.get(orderField), b.get(orderField)));
            documents = ordered;
        }
        return new QuerySnapshot(documents);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        // Values of different types throw ClassCastException here, while Firestore orders them by
        // type.
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
