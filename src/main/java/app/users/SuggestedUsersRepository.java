/*
 * Fetches up to 50 user documents whose username field is not the string "null", filters them, and
 * publishes the remaining document ids through a LiveData list. loadSuggestions starts the query;
 * collectUsernames runs when the query completes and replaces the whole list.
 */
package app.users;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Objects;

import model.AlbumInfo;

public class SuggestedUsersRepository {
    /**
     * Starts as an empty list. It holds user document ids, not the username field.
     */
    final MutableLiveData<ArrayList<String>> usernames = new MutableLiveData<>(new ArrayList<>());

    // ============================ Data pulling ==================================================

    private static void logQueryError(Exception e) {
        FirebaseCrashlytics.getInstance().log("Backend query failed! Exception: " + e.getMessage());
    }

    private void collectUsernames(ArrayList<String> denyList, AlbumInfo self, Task<QuerySnapshot> task) {
        // A failed query has no result; logQueryError has logged it.
        if (!task.isSuccessful()) return;
        ArrayList<String> result = new ArrayList<>();

        for (QueryDocumentSnapshot doc : Objects.requireNonNull(task.getResult())) {
            AlbumInfo entry = new AlbumInfo(Objects.requireNonNull(doc.getData()));
            entry.uid = doc.getId();

            // Skips denied ids, entries with an empty username, the caller's own id and repeats.
            // For example, out of 50 results where 3 are denied and one is the caller, 46 ids are
            // kept.
            if (denyList.contains(entry.uid) || entry.username.isEmpty() ||
                    entry.uid.equals(self.uid) || result.contains(entry.uid)) {
                continue;
            }

            result.add(entry.uid);
        }

        // A failed query returns early and never reaches this line, so the previous list stays in
        // place.
        usernames.setValue(result);
    }

    public void loadSuggestions(AlbumInfo self, ArrayList<String> denyList) {
        FirebaseFirestore.getInstance()
                .collection("users")
                .whereNotEqualTo("username", "null")
                .limit(50L)
                .get()
                .addOnFailureListener( e -> logQueryError(e) )
                .addOnCompleteListener( (Task<QuerySnapshot> task) -> {
                    collectUsernames(denyList, self, task);
                } );
    }

    // ============================ Getters for callers ===========================================

    public LiveData<ArrayList<String>> getUsernames() {
        return usernames;
    }
}
