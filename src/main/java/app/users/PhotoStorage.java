/*
 * Uploads, loads and deletes JPEG photos under the storage path photos, naming each object by a
 * random UUID plus ".jpg". uploadPhoto shows a progress dialog, reads the image bytes through
 * ImageData and uploads them. When the upload ends it dismisses the dialog and either passes the
 * new id to the callback or shows an error dialog. loadPhoto and deletePhoto take the same id
 * without the extension.
 */
package app.users;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.minonor.visited.R;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.FileNotFoundException;
import java.util.UUID;

import com.minonor.visited.photos.GlideApp;
import images.ImageData;

public class PhotoStorage {
    private Context context;
    private StorageReference photosRef;

    /**
     * Receives the UUID without the ".jpg" suffix, which is the form loadPhoto and deletePhoto
     * expect.
     */
    public interface UploadCallback { void onUploaded(String photoId); }

    public PhotoStorage(Context context) {
        this.context = context;
        photosRef = FirebaseStorage.getInstance().getReference().child("photos");
    }

    private String randomFileName() { return UUID.randomUUID().toString(); }

    private static void dismissDialog(DialogInterface dialog, int which) { dialog.dismiss(); }

    private void onUploadFailed(ProgressDialog uploadingDialog, Exception e) {
        uploadingDialog.dismiss();
        showUploadError();
    }

    private static void onUploadSucceeded(ProgressDialog uploadingDialog, UploadCallback callback,
                                          String photoId, UploadTask.TaskSnapshot taskSnapshot) {
        uploadingDialog.dismiss();

        // A null callback is accepted, for callers that do not need the new id.
        if (callback != null) {
            callback.onUploaded(photoId);
        }
    }

    private void showUploadError() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.photo_upload_error)
                .setMessage(R.string.photo_try_again)
                .setNeutralButton("Dismiss", (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    public void deletePhoto(String photoId) {
        photosRef.child(photoId + ".jpg").delete();
    }

    public void loadPhoto(ImageView view, String photoId) {
        StorageReference photoRef = photosRef.child(photoId + ".jpg");

        GlideApp.with(context)
                .load(photoRef)
                .placeholder(R.drawable.photo_placeholder)
                .into(view);
    }

    public void uploadPhoto(Uri data, UploadCallback callback, boolean isProfile) {
        // Start displaying the progress dialog.
        ProgressDialog uploadingDialog = ProgressDialog.show(context,
                context.getResources().getString(R.string.photo_uploading),
                context.getResources().getString(R.string.photo_please_wait),
                true);

        // Get the actual raw, image data.
        byte[] content;

        try {
            // Only FileNotFoundException is caught here. The progress dialog is dismissed on this
            // path too, so it does not stay on screen when the Uri cannot be read.
            content = ImageData.readBytes(context, data, isProfile);
        } catch (FileNotFoundException e) {
            uploadingDialog.dismiss();
            showUploadError();
            return;
        }

        // Generate a random name for the image and upload it.
        String photoId = randomFileName();

        // The lambdas capture uploadingDialog and photoId until the upload ends, and whichever
        // listener fires closes the dialog. The id reported on success is the same random name
        // used for the storage path.
        photosRef.child(photoId + ".jpg")
                .putBytes(content)
                .addOnFailureListener(e -> onUploadFailed(uploadingDialog, e))
                .addOnSuccessListener(taskSnapshot -> onUploadSucceeded(uploadingDialog, callback, photoId, taskSnapshot));
    }
}
