// Stand-in for Firebase's messaging service: the app overrides onMessageReceived. Starting the
// service with the MESSAGING_EVENT action delivers a message built from the intent's string extras
// ("title" and "body" also fill the notification part); a host may also call it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {}

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) data.put(key, value.toString());
                }
            }
            // This runs on the main thread, as onStartCommand does, whereas Firebase calls
            // onMessageReceived on a background thread.
            onMessageReceived(new RemoteMessage(data, data.get("title"), data.get("body")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
