/*
 * Searches the users collection for usernames beginning with a lowercased prefix and publishes the
 * matching document ids in a LiveData list. Each successful query replaces the previous results; a
 * failed one is recorded and leaves them as they were.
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

public class UsernamePrefixSearch {
    MutableLiveData<ArrayList<String>> results = new MutableLiveData<>(new ArrayList<>());

    // ============================ Logic and user input ==========================================

    private void onPrefixResults(Task<QuerySnapshot> task) {
        if (!task.isSuccessful()) {
            FirebaseCrashlytics.getInstance().recordException(Objects.requireNonNull(task.getException()));
            return;
        }

        ArrayList<String> usernames = new ArrayList<>();

        for (QueryDocumentSnapshot doc : task.getResult()) {
            // The document id is what gets reported, not the username field.
            String username = doc.getId();
            usernames.add(username);
        }

        results.setValue(usernames);
    }

    public void search(String prefix) {
        // A null or empty prefix leaves the previous results unchanged instead of listing every
        // user.
        if (prefix == null || prefix.isEmpty()) {
            return;
        }

        // The range compares case-sensitively, so only stored usernames that start with the
        // lowercase prefix match. For example, "Ann" finds "anna" but not "Anna".
        prefix = prefix.toLowerCase();

        // Ending the range at the prefix plus U+F8FF, which sorts after most characters, matches
        // every username that starts with the prefix. For "an", both "ann" and "anz" fall in
        // range, but "ao" does not.
        FirebaseFirestore.getInstance()
                .collection("users")
                .whereGreaterThanOrEqualTo("username", prefix)
                .whereLessThanOrEqualTo("username", prefix + '\uf8ff')
                .whereNotEqualTo("username", null)
                .get()
                .addOnCompleteListener(task -> onPrefixResults(task));
    }

    // ============================ Getters for callers ===========================================

    public LiveData<ArrayList<String>> getResults() { return results; }
}
