// Stand-in for Firebase (the real SDK cannot start without a Firebase project): it logs what it is given. Without a project there is no token: the task fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Task.failed(new IllegalStateException("No Firebase project is configured"));
    }
}
