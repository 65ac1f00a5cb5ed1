// Stand-in for Cloud Functions for Firebase (see FirebaseFunctions): one callable function.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        // The handler runs in this process on the main thread, not as an HTTPS request to a
        // deployed function.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(new HttpsCallableResult(Backend.handle(name, data)));
            } catch (FirebaseFunctionsException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
