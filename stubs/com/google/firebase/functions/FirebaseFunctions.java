// Stand-in for Cloud Functions for Firebase, which no registry serves: callable functions run the
// app's backend handlers (Backend) on the Firestore stand-in; results arrive on the main thread.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
