// Stand-in for Firebase Authentication (see FirebaseAuth): a signed-in user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * forceRefresh is ignored here; the SDK uses it to force a token refresh.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        Map<String, Object> claims = auth.claims.get(uid);
        return Tasks.forResult(new GetTokenResult(claims == null ? new HashMap<>() : new HashMap<>(claims)));
    }

    public Task<Void> delete() {
        auth.claims.remove(uid);
        if (auth.getCurrentUser() == this) auth.signOut();
        return Tasks.forResult(null);
    }
}
