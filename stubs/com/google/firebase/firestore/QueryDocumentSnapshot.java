// Stand-in for Cloud Firestore (see FirebaseFirestore): a document found by a query; it exists.
package com.google.firebase.firestore;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference reference, java.util.Map<String, Object> data, boolean fromCache) {
        super(reference, data, fromCache);
    }
}
