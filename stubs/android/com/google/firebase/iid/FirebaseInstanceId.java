// Stand-in for Firebase Instance ID: this install's id, made once and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The install's id, or null while no application context is known. */
    public synchronized String getToken() {
        Context context = FirebaseInitProvider.getAppContext();
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Made on the device from a random UUID; Firebase's getToken gets its token from the
            // Firebase servers.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
