// Stand-in for Firebase Storage's UploadTask: putBytes answers a Task of its TaskSnapshot.
package com.google.firebase.storage;

/**
 * Not a Task here. In Firebase, UploadTask is itself the Task that putBytes returns.
 */
public final class UploadTask {
    private UploadTask() {
    }

    /** A finished upload. */
    public static final class TaskSnapshot {
        private final StorageReference reference;

        TaskSnapshot(StorageReference reference) {
            this.reference = reference;
        }

        public StorageReference getStorage() {
            return reference;
        }
    }
}
