// Stand-in for Firebase's FirebaseApp: the default app, holding the application context; each service keeps its in-memory state per app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Made at startup by FirebaseInitProvider; a second call returns the app already made. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** For tests only: drops the app, so the next one starts every service empty. */
    public static synchronized void clearInstancesForTest() {
        instance = null;
    }
}
