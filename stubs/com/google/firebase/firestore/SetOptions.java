// Stand-in for Cloud Firestore (see FirebaseFirestore): set() that keeps the fields it is not given.
package com.google.firebase.firestore;

public class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
