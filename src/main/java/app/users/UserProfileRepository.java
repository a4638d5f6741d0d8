/*
 * Keeps one user's profile document from the Firestore users collection in a LiveData, and writes
 * single fields back to it. startListening records the uid and attaches a snapshot listener that
 * replaces the AlbumInfo on each change; stopListening resets it to an empty AlbumInfo and
 * detaches. Every setter goes through writeUserData, which needs the uid from startListening and
 * merges one field into the document. checkUsernameAvailable queries for a name and tells a
 * callback whether it is free or held only by this uid.
 */
package app.users;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.Collections;

import model.AlbumInfo;

public class UserProfileRepository {
    public interface UsernameCheckCallback { void onResult(boolean available); }

    /**
     * Starts as an empty AlbumInfo and is reset to one in stopListening.
     */
    private final MutableLiveData<AlbumInfo> profileData;
    private String uid;
    ListenerRegistration listener;

    public UserProfileRepository() {
        profileData = new MutableLiveData<>(new AlbumInfo());
    }

    // ============================ Profile loading and listening =================================

    private void onProfileChanged(String uid, DocumentSnapshot doc,
                                  FirebaseFirestoreException exception) {
        if (exception != null) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            return;
        }

        // The uid comes from the document path rather than its data, so it is filled in after
        // construction.
        AlbumInfo info = new AlbumInfo(doc.getData());
        info.uid = uid;

        profileData.setValue(info);
    }

    public LiveData<AlbumInfo> getProfile() {
        return profileData;
    }

    public void startListening(String targetUid) {
        uid = targetUid;

        listener = FirebaseFirestore.getInstance()
                .collection("users")
                .document(targetUid)
                .addSnapshotListener((doc, exception) -> onProfileChanged(targetUid, doc, exception));
    }

    public void stopListening() {
        // This check makes a second call, or a call before startListening, do nothing.
        // listener.remove is therefore only reached after startListening has set a uid.
        if (uid != null && !uid.isEmpty()) {
            profileData.setValue(new AlbumInfo());
            listener.remove();
            uid = null;
        }
    }

    // ============================ Username handling =============================================

    private static void logError(Exception e) { FirebaseCrashlytics.getInstance().recordException(e); }

    /**
     * Available means no document has the name, or the only document that has it belongs to this
     * uid. For example, one result whose id equals uid gives true; one result from another id, or
     * two results, give false.
     */
    private void checkUsernameTaken(UsernameCheckCallback callback,
                               Task<QuerySnapshot> resultTask) {
        // A failed query (logged by logError) reports the name as not available.
        boolean available = resultTask.isSuccessful() && ((
                (resultTask.getResult()).size() == 0
        ) || (
                (resultTask.getResult()).size() == 1 &&
                (resultTask.getResult()).getDocuments().get(0).getId().equals(uid)
        ));

        callback.onResult(available);
    }

    /**
     * The query matches the given string exactly. The callback runs on completion whether or not
     * the query succeeded.
     */
    public void checkUsernameAvailable(String proposedUsername, UsernameCheckCallback callback) {
        FirebaseFirestore.getInstance()
                .collection("users")
                .whereEqualTo("username", proposedUsername)
                .get()
                .addOnFailureListener(e -> logError(e))
                .addOnCompleteListener(task -> checkUsernameTaken(callback, task));
    }

    // ============================ Database writing ==============================================

    private void writeUserData(Object toWrite) {
        // Writes made before startListening, or after stopListening, are recorded as an error and
        // dropped rather than sent to an empty or null document path.
        if (uid == null || uid.isEmpty()) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Null uid!"));
            return;
        }

        // The merge keeps every other field of the profile, and each setter below changes exactly
        // one key.
        FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .set(toWrite, SetOptions.merge());
    }

    public void setFcmToken(String fcmToken) {
        writeUserData(Collections.singletonMap("fcm_token", fcmToken));
    }

    public void setPublic(boolean visible) {
        // Stored as the strings "true" or "false", not as a boolean.
        writeUserData(Collections.singletonMap("public", visible ? "true" : "false"));
    }

    public void setName(String name) {
        writeUserData(Collections.singletonMap("name", name));
    }

    public void setPic(String picUid) {
        writeUserData(Collections.singletonMap("pic", picUid));
    }

    public void setSuggestedName(String loginName) {
        writeUserData(Collections.singletonMap("suggested_name", loginName));
    }

    public void setUsername(String username) {
        writeUserData(Collections.singletonMap("username", username));
    }
}
