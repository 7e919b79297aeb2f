// Stand-in for Firebase Performance's URL connection wrapper: hands back the connection it is given.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
