// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which is not served here.
// getToken() gives a Task holding this device's token, made once; like the real one, the Task
// completes later, here once the main thread is free.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /**
     * A random UUID, unlike FCM's server-issued token.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> result.setResult(token));
        return result.getTask();
    }
}
