// Stand-in for Firestore's CollectionReference: a collection, queried whole or asked for its documents.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Objects;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, new ArrayList<>(), Long.MAX_VALUE);
    }

    /** A new document with a generated id. */
    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    public DocumentReference document(String documentPath) {
        Objects.requireNonNull(documentPath, "Provided document path must not be null.");
        // Slashes aren't split into path segments here.
        return new DocumentReference(firestore, collection, documentPath);
    }
}
