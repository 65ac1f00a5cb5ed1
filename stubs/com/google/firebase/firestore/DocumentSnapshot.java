// Stand-in for Cloud Firestore (see FirebaseFirestore): a document as read at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    final DocumentReference reference;
    final Map<String, Object> data;
    final SnapshotMetadata metadata;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data, boolean fromCache) {
        this.reference = reference;
        this.data = data;
        this.metadata = new SnapshotMetadata(fromCache);
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /** A fresh copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : (HashMap<String, Object>) FirebaseFirestore.copy(data, false);
    }

    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.copy(data.get(field), false);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    Object contents() {
        return Arrays.asList(reference.path, data);
    }
}
