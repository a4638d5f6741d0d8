// Stand-in for Firestore's WriteBatch: writes applied together on commit, or none when an update finds no document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<DocumentReference> docs = new ArrayList<>();
    private final List<Map<String, Object>> data = new ArrayList<>();
    private final List<Boolean> updates = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * A POJO fails this cast with ClassCastException; Firestore's set also accepts POJOs and
     * converts them.
     */
    @SuppressWarnings("unchecked")
    public WriteBatch set(DocumentReference doc, Object fields) {
        return add(doc, (Map<String, Object>) fields, false);
    }

    public WriteBatch update(DocumentReference doc, String field, Object value) {
        return add(doc, Collections.singletonMap(field, value), true);
    }

    public Task<Void> commit() {
        Set<String> written = new HashSet<>();
        for (int i = 0; i < docs.size(); i++) {
            DocumentReference doc = docs.get(i);
            if (updates.get(i) && !written.contains(doc.getPath()) && firestore.read(doc) == null) {
                return Tasks.forException(FirebaseFirestore.notFound(doc));
            }
            written.add(doc.getPath());
        }
        for (int i = 0; i < docs.size(); i++) {
            firestore.write(docs.get(i), data.get(i), updates.get(i));
        }
        return Tasks.forResult(null);
    }

    /**
     * Still accepts writes after commit; Firestore's WriteBatch throws IllegalStateException then.
     */
    private WriteBatch add(DocumentReference doc, Map<String, Object> fields, boolean update) {
        docs.add(doc);
        data.add(fields);
        updates.add(update);
        return this;
    }
}
