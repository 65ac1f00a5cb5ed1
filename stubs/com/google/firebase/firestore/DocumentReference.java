// Stand-in for Cloud Firestore (see FirebaseFirestore): one document, which may not exist yet.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(db, path + "/" + id);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, db.read(path), !db.networkEnabled);
    }

    public Task<Void> set(Object data) {
        db.write(path, (Map<String, Object>) FirebaseFirestore.copy(data, true));
        return Tasks.forResult(null);
    }

    /**
     * options is ignored and top-level fields are replaced whole; Firestore's merge option merges
     * nested maps field by field.
     */
    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> merged = db.read(path);
        if (merged == null) merged = new HashMap<>();
        merged.putAll((Map<String, Object>) FirebaseFirestore.copy(data, true));
        db.write(path, merged);
        return Tasks.forResult(null);
    }

    /** Changes the given fields; fails as Firestore does when the document does not exist. */
    public Task<Void> update(Map<String, Object> fields) {
        Map<String, Object> data = db.read(path);
        if (data == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        // Dotted names such as a.b stay literal keys here, while Firestore's update reads them as
        // paths into nested maps.
        data.putAll((Map<String, Object>) FirebaseFirestore.copy(fields, true));
        db.write(path, data);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) fields.put(moreFieldsAndValues[i].toString(), moreFieldsAndValues[i + 1]);
        return update(fields);
    }

    public Task<Void> delete() {
        db.write(path, null);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return new Query.Registration(db, listener, this::snapshot);
    }
}
