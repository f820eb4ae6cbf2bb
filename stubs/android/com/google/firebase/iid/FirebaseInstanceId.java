// Stand-in for Firebase's FirebaseInstanceId (see README: Firebase's token service needs Google
// Play services and Google's servers). It makes a token once per install, keeps it in the app's
// preferences and hands it out through a real play-services Task.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an already completed Task holding a stored random UUID, whereas Firebase fetches the
     * token from its servers asynchronously.
     */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase-iid-stand-in", 0);
        final String token;
        synchronized (this) {
            if (!prefs.contains("token")) {
                prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
            }
            token = prefs.getString("token", null);
        }
        return Tasks.forResult((InstanceIdResult) () -> token);
    }
}
