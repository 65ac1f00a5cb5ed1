// Stand-in for Cloud Firestore (see FirebaseFirestore): whether a result was read with the
// network off, from the local cache.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean fromCache;

    SnapshotMetadata(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
