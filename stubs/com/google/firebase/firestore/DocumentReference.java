// Stand-in for Firestore's DocumentReference: one document's writes and snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return collection + "/" + id;
    }

    /**
     * Only a Map works; other objects throw ClassCastException, though Firestore also maps plain
     * objects.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        firestore.write(this, (Map<String, Object>) data, false);
        return Tasks.forResult(null);
    }

    /** SetOptions.merge() is the only option: the fields not written are kept. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        firestore.write(this, (Map<String, Object>) data, true);
        return Tasks.forResult(null);
    }

    /**
     * Dots in field stay part of one key; Firestore reads them as a nested path.
     */
    public Task<Void> update(String field, Object value) {
        if (firestore.read(this) == null) {
            return Tasks.forException(FirebaseFirestore.notFound(this));
        }
        firestore.write(this, Collections.singletonMap(field, value), true);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.write(this, null, false);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(null, this,
                () -> listener.onEvent(new DocumentSnapshot(id, firestore.read(this)), null));
    }
}
