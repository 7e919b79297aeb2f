// Stand-in for Firebase's instance-id service: the app overrides onTokenRefresh, which runs when
// the service is started with the INSTANCE_ID_EVENT action (or when the host calls it).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public static final String ACTION = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only this intent triggers it here; Firebase calls onTokenRefresh itself when the token
        // changes.
        if (intent != null && ACTION.equals(intent.getAction())) onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
