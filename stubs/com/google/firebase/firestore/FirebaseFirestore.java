// Stand-in for Cloud Firestore: collections of documents held in memory for the app, with snapshot listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseFirestore {
    private static FirebaseApp app;
    private static FirebaseFirestore instance;

    // collection -> document id -> fields
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    // Collections whose query reads the rules deny (set by tests).
    private final List<String> deniedReads = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (app != FirebaseApp.getInstance()) {
            app = FirebaseApp.getInstance();
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** For tests only: get() on the collection's queries fails, as when the rules deny it. */
    public void denyReadsForTest(String collection) {
        deniedReads.add(collection);
    }

    boolean readDenied(String collection) {
        return deniedReads.contains(collection);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    static FirebaseFirestoreException notFound(DocumentReference doc) {
        return new FirebaseFirestoreException("No document to update: " + doc.getPath(),
                FirebaseFirestoreException.Code.NOT_FOUND);
    }

    Map<String, Map<String, Object>> documents(String collection) {
        Map<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            collections.put(collection, docs);
        }
        return docs;
    }

    /** The stored fields of doc, or null when it does not exist. */
    Map<String, Object> read(DocumentReference doc) {
        return documents(doc.collection).get(doc.getId());
    }

    /**
     * Stores data as doc's fields (ints as longs and floats as doubles, as Firestore reads them
     * back), keeping the fields not written when merging; null data deletes doc. Every listener
     * whose results the write touches is told.
     */
    void write(DocumentReference doc, Map<String, Object> data, boolean merge) {
        Map<String, Map<String, Object>> docs = documents(doc.collection);
        Map<String, Object> before = docs.get(doc.getId());
        Map<String, Object> after = null;
        if (data == null) {
            docs.remove(doc.getId());
        } else {
            after = merge && before != null ? new HashMap<>(before) : new HashMap<>();
            // Only top-level values are converted; Firestore also turns nested ints and floats
            // into longs and doubles.
            for (Map.Entry<String, Object> field : data.entrySet()) {
                Object value = field.getValue();
                if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    value = ((Number) value).longValue();
                } else if (value instanceof Float) {
                    value = ((Float) value).doubleValue();
                }
                after.put(field.getKey(), value);
            }
            docs.put(doc.getId(), after);
        }
        for (Watch watch : new ArrayList<>(watches)) {
            if (watch.doc != null ? watch.doc.getPath().equals(doc.getPath())
                    : watch.query.collection.equals(doc.collection)
                    && (watch.query.matches(before) || watch.query.matches(after))) {
                post(watch);
            }
        }
    }

    /** Registers a snapshot listener (on a query or on one document) and fires it now. */
    ListenerRegistration watch(Query query, DocumentReference doc, Runnable deliver) {
        Watch watch = new Watch(query, doc, deliver);
        watches.add(watch);
        post(watch);
        return watch;
    }

    // Listeners are called on the main thread, as Firestore calls them, with the data as it is then.
    private void post(Watch watch) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (watches.contains(watch)) {
                watch.deliver.run();
            }
        });
    }

    private final class Watch implements ListenerRegistration {
        final Query query;
        final DocumentReference doc;
        final Runnable deliver;

        Watch(Query query, DocumentReference doc, Runnable deliver) {
            this.query = query;
            this.doc = doc;
            this.deliver = deliver;
        }

        @Override
        public void remove() {
            watches.remove(this);
        }
    }
}
