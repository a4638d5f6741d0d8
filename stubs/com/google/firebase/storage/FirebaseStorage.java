// Stand-in for Firebase Storage: each file's bytes held in memory by path for the app.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static FirebaseApp app;
    private static FirebaseStorage instance;

    // Read by Glide's loader threads too.
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (app != FirebaseApp.getInstance()) {
            app = FirebaseApp.getInstance();
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
