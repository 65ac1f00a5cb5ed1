// Stand-in for Cloud Firestore (see FirebaseFirestore): the documents a query found, in order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, boolean fromCache) {
        this.documents = documents;
        this.metadata = new SnapshotMetadata(fromCache);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public int size() {
        return documents.size();
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    /**
     * Firestore's QuerySnapshot has no contents(). Registration.refresh compares these lists to
     * skip listener calls when the result is unchanged.
     */
    Object contents() {
        List<Object> contents = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) contents.add(document.contents());
        return contents;
    }
}
