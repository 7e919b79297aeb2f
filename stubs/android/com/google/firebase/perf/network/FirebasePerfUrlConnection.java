// Stand-in for Firebase Performance's URL connection wrapper: hands back the connection it is given.
// An HTTP connection is opened for output, as Android's own HTTP connections take a POST or PUT body
// without it; the JVM that hosts the app here refuses the body otherwise. A GET stays a GET.
package com.google.firebase.perf.network;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    public static URLConnection instrument(URLConnection connection) {
        if (connection instanceof HttpURLConnection) connection.setDoOutput(true);
        return connection;
    }
}
