// Stand-in for Cloud Firestore (see FirebaseFirestore): detaches a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
