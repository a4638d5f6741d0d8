// Stand-in for Firestore's SetOptions: merge(), a set that keeps the fields it does not write.
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
