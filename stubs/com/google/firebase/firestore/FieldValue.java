// Stand-in for Cloud Firestore (see FirebaseFirestore): a server timestamp, written as the time
// of the write.
package com.google.firebase.firestore;

public class FieldValue {
    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue();
    }
}
