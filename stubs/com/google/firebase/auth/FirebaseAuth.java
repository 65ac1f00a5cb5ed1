// Stand-in for Firebase Authentication, which no registry serves: anonymous users kept in memory,
// with the custom claims the backend stand-in gives them at login.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;
    final Map<String, Map<String, Object>> claims = new HashMap<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }

    /** What the server sets on a user; the next id token carries it. */
    public void setCustomUserClaims(String uid, Map<String, Object> userClaims) {
        claims.put(uid, userClaims);
    }
}
