// Stand-in for Firebase Performance's FirebasePerfUrlConnection: the connection is returned as is, unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
