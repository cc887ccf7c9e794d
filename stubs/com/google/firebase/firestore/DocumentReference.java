// Stand-in for a Cloud Firestore document reference (firebase-firestore, not served): set, update,
// delete and listen on the document at one full path of the in-memory store.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** Replaces the document's fields; its subcollections stay. */
    public Task<Void> set(Object data) {
        firestore.put(path, DocumentMapper.toFields(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> current = firestore.get(path);
        if (current == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        Map<String, Object> fields = new HashMap<>(current);
        fields.put(field, DocumentMapper.toValue(value));
        firestore.put(path, fields);
        return Tasks.forResult(null);
    }

    /** Removes this document only, not its subcollections. */
    public Task<Void> delete() {
        firestore.remove(path);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(Activity activity,
                                                    EventListener<DocumentSnapshot> listener) {
        return firestore.listen(activity, path, false,
                () -> new DocumentSnapshot(firestore.get(path)), listener);
    }
}
