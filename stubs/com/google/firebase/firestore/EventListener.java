// Stand-in for Cloud Firestore (see FirebaseFirestore): receives snapshot listener events.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
