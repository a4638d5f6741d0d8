// Stand-in for Firestore's DocumentSnapshot: a document's id and a copy of its fields (null when it does not exist).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }
}
