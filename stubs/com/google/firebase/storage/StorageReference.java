// Stand-in for Firebase Storage's StorageReference: the file at one path, uploaded, read back or deleted.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        // Joins as given; Firebase Storage normalizes extra slashes.
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getPath() {
        return "/" + path;
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        storage.files.put(path, bytes.clone());
        return Tasks.forResult(new UploadTask.TaskSnapshot(this));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = storage.files.get(path);
        if (bytes == null) {
            return Tasks.forException(notFound());
        }
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new FirebaseException("The maximum allowed buffer size was exceeded."));
        }
        return Tasks.forResult(bytes.clone());
    }

    public Task<Void> delete() {
        if (storage.files.remove(path) == null) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(null);
    }

    /**
     * Plain FirebaseException, unlike Firebase Storage, which fails with a StorageException
     * carrying ERROR_OBJECT_NOT_FOUND.
     */
    private FirebaseException notFound() {
        return new FirebaseException("Object does not exist at location: " + getPath());
    }
}
