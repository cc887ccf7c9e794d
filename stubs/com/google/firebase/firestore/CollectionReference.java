// Stand-in for a Cloud Firestore collection reference (firebase-firestore, not served): a query
// over all documents directly in the collection at this path.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null);
    }
}
