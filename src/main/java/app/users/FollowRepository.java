/*
 * Mirrors the signed-in user's follow relations from the Firestore "follows" collection into
 * LiveData lists, and writes changes back to that collection. startListening stores the uid and
 * attaches two snapshot listeners: one for documents where the user is the follower, one for
 * documents where the user is followed. Each snapshot is split by status into an accepted list and
 * a pending list. Writes and deletes use a document id built from the two user ids in order, so
 * each directed pair has one document. getFollowerStatus and getFollowingStatus turn these lists
 * into a per-user label LiveData.
 */
package app.users;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Map;

import model.FollowRecord;

public class FollowRepository {
    private final FirebaseCrashlytics logger;

    /**
     * Set by startListening and cleared by stopListening. The write and delete methods put it into
     * document ids, so they rely on startListening having run first.
     */
    String userId;

    ListenerRegistration followingListener;
    ListenerRegistration followersListener;

    /**
     * Each list starts empty rather than null, so the contains checks in acceptRequest,
     * removeFollower, requestFollow and unfollow work before the first snapshot arrives. following
     * holds the users we follow whose status is 1.
     */
    MutableLiveData<ArrayList<String>> following = new MutableLiveData<>(new ArrayList<>());
    MutableLiveData<ArrayList<String>> followers = new MutableLiveData<>(new ArrayList<>());

    /**
     * incomingRequests holds followers whose record status is 0. pendingFollowing holds the users
     * we follow whose status is anything other than 1.
     */
    MutableLiveData<ArrayList<String>> incomingRequests = new MutableLiveData<>(new ArrayList<>());
    MutableLiveData<ArrayList<String>> pendingFollowing = new MutableLiveData<>(new ArrayList<>());

    // ============================ Follower list tracking and modification =======================

    public FollowRepository(Context context) {
        this.logger = FirebaseCrashlytics.getInstance();
        this.logger.log("Initializing FollowRepository...");
    }

    /**
     * For follower a and followed b this gives "a-following-b". Because the id has a direction, a
     * following b and b following a are separate documents.
     */
    private String followDocId(String follower, String followed) {
        return String.format("%s-following-%s", follower, followed);
    }

    /**
     * Rebuilds both lists from scratch on every snapshot, so a deleted document simply drops out.
     * On a listener error the previous values stay in place.
     */
    private void onFollowingChanged(QuerySnapshot snapshot,
                                    FirebaseFirestoreException exception) {
        if (exception != null) {
            logger.recordException(exception);
            return;
        }

        ArrayList<String> accepted = new ArrayList<>();
        ArrayList<String> pending = new ArrayList<>();

        for (DocumentSnapshot doc : snapshot) {
            FollowRecord record = new FollowRecord(doc.getData());

            // Status 1 means accepted. Any other status counts as pending here, not just 0, unlike
            // onFollowersChanged.
            if (record.status == 1L) {
                accepted.add(record.followed);
            } else {
                pending.add(record.followed);
            }
        }

        following.setValue(accepted);
        pendingFollowing.setValue(pending);
    }

    private void onFollowersChanged(QuerySnapshot snapshot,
                                    FirebaseFirestoreException exception) {
        if (exception != null) {
            logger.recordException(exception);
            return;
        }

        ArrayList<String> accepted = new ArrayList<>();
        ArrayList<String> pending = new ArrayList<>();

        for (DocumentSnapshot doc : snapshot) {
            FollowRecord record = new FollowRecord(doc.getData());

            // Records whose status is neither 0 nor 1 are left out of both lists.
            if (record.status == 1L) {
                accepted.add(record.follower);
            } else if (record.status == 0L) {
                pending.add(record.follower);
            }
        }

        followers.setValue(accepted);
        incomingRequests.setValue(pending);
    }

    // Label values: 0 no relation, 1 following, 2 pending, 3 follows you, 4 wants to follow you.

    private static void applyFollowerState(MediatorLiveData<Integer> followLabel, String username,
                                           ArrayList<String> followsUs) {
        // Only resets the label to 0 when it currently shows 3. An update to followers therefore
        // leaves a 4 set by the request source untouched; for example, with the label at 4 and the
        // user absent from followers, it stays 4. The other three apply methods follow the same
        // pattern with their own value.
        Integer current = followLabel.getValue();

        if (followsUs.contains(username)) {
            followLabel.setValue(3);
        } else if (current != null && current == 3) {
            followLabel.setValue(0);
        }
    }

    private static void applyRequestState(MediatorLiveData<Integer> followLabel, String username,
                                          ArrayList<String> wantToFollowUs) {
        Integer current = followLabel.getValue();

        if (wantToFollowUs.contains(username)) {
            followLabel.setValue(4);
        } else if (current != null && current == 4) {
            followLabel.setValue(0);
        }
    }

    private static void applyFollowingState(MediatorLiveData<Integer> followLabel, String username,
                                            ArrayList<String> followed) {
        Integer current = followLabel.getValue();

        if (followed.contains(username)) {
            followLabel.setValue(1);
        } else if (current != null && current == 1) {
            followLabel.setValue(0);
        }
    }

    private static void applyPendingState(MediatorLiveData<Integer> followLabel, String username,
                                          ArrayList<String> pending) {
        Integer current = followLabel.getValue();

        if (pending.contains(username)) {
            followLabel.setValue(2);
        } else if (current != null && current == 2) {
            followLabel.setValue(0);
        }
    }

    /**
     * The merge keeps any fields of an existing pair document that the map lacks. This lets
     * requestFollow and then acceptRequest or follow update the status of the same document in
     * place.
     */
    private void writeFollow(String follower, String followed, long status) {
        Map<String, Object> map = new FollowRecord(follower, followed, status).toMap();

        FirebaseFirestore.getInstance()
                .collection("follows")
                .document(followDocId(follower, followed))
                .set(map, SetOptions.merge());
    }

    // ============================ Follow request validation =====================================

    public void acceptRequest(String username) {
        // Only a pending incoming request can be accepted. Accepting rewrites the
        // username-following-userId document with status 1, and the followers listener then moves
        // the user from incomingRequests to followers.
        if (!incomingRequests.getValue().contains(username)) {
            throw new RuntimeException();
        }

        writeFollow(username, userId, 1L);
    }

    /**
     * Deleting the username-following-userId document removes either a pending request or an
     * accepted follow, which is why either list may hold the user. If the user is in neither list,
     * the method throws.
     */
    public void removeFollower(String username) {
        if (!incomingRequests.getValue().contains(username) &&
                !followers.getValue().contains(username)) {
            throw new RuntimeException();
        }

        FirebaseFirestore.getInstance()
                .collection("follows")
                .document(followDocId(username, userId))
                .delete();
    }

    /**
     * Writes status 1 directly, with no request step and no check of the current lists.
     */
    public void follow(String username) {
        writeFollow(userId, username, 1L);
    }

    // ============================ Follower & following accessor methods =========================

    public LiveData<ArrayList<String>> getFollowing() {
        return following;
    }

    public LiveData<ArrayList<String>> getIncomingRequests() {
        return incomingRequests;
    }

    public LiveData<ArrayList<String>> getPendingFollowing() {
        return pendingFollowing;
    }

    // ============================ Initialization and cleanup ====================================

    public void startListening(String uid) {
        // The listeners capture uid directly; userId is kept for the later write methods.
        userId = uid;

        followingListener = FirebaseFirestore.getInstance()
                .collection("follows")
                .whereEqualTo("follower", uid)
                .addSnapshotListener((snapshot, exception) -> onFollowingChanged(snapshot, exception));

        followersListener = FirebaseFirestore.getInstance()
                .collection("follows")
                .whereEqualTo("followed", uid)
                .addSnapshotListener((snapshot, exception) -> onFollowersChanged(snapshot, exception));
    }

    public void stopListening() {
        logger.log("Invalidating the current FollowRepository.");

        // Resetting to empty lists rather than null keeps the contains checks working after
        // sign-out. Any label LiveData returned earlier sees the empty lists and falls back to 0
        // where it showed that relation.
        userId = null;

        following.setValue(new ArrayList<>());
        followers.setValue(new ArrayList<>());
        incomingRequests.setValue(new ArrayList<>());
        pendingFollowing.setValue(new ArrayList<>());

        if (followingListener != null) {
            followingListener.remove();
        }

        if (followingListener != null) {
            followersListener.remove();
        }
    }

    /**
     * Throws if the user is already followed. Otherwise it writes status 0, which
     * onFollowingChanged puts in pendingFollowing; a user who is already pending just gets the
     * same document rewritten.
     */
    public void requestFollow(String username) {
        if (following.getValue().contains(username)) {
            throw new RuntimeException();
        }

        writeFollow(userId, username, 0L);
    }

    /**
     * Seeds the label from the current lists, with followers taking precedence (3 before 4), then
     * follows both lists. Each apply method only sets its own value or clears that value back to
     * 0, so when a user is in both lists, whichever source fired last decides the label.
     */
    public LiveData<Integer> getFollowerStatus(String username) {
        MediatorLiveData<Integer> followLabel = new MediatorLiveData<>();

        ArrayList<String> followsUs = followers.getValue();
        ArrayList<String> wantToFollowUs = incomingRequests.getValue();

        if (followsUs != null && followsUs.contains(username)) {
            followLabel.setValue(3);
        } else if (wantToFollowUs != null && wantToFollowUs.contains(username)) {
            followLabel.setValue(4);
        } else {
            followLabel.setValue(0);
        }

        followLabel.addSource(followers, newValue ->
                applyFollowerState(followLabel, username, newValue));

        followLabel.addSource(incomingRequests, newValue ->
                applyRequestState(followLabel, username, newValue));

        return followLabel;
    }

    /**
     * Same scheme as getFollowerStatus for outgoing relations: 1 if followed, 2 if pending, else
     * 0. Updates from following and pendingFollowing each set or clear only their own value.
     */
    public LiveData<Integer> getFollowingStatus(String username) {
        MediatorLiveData<Integer> followLabel = new MediatorLiveData<>();

        ArrayList<String> followed = following.getValue();
        ArrayList<String> pending = pendingFollowing.getValue();

        if (followed != null && followed.contains(username)) {
            followLabel.setValue(1);
        } else if (pending != null && pending.contains(username)) {
            followLabel.setValue(2);
        } else {
            followLabel.setValue(0);
        }

        followLabel.addSource(following, newValue ->
                applyFollowingState(followLabel, username, newValue));

        followLabel.addSource(pendingFollowing, newValue ->
                applyPendingState(followLabel, username, newValue));

        return followLabel;
    }

    /**
     * Deleting the userId-following-username document either withdraws a pending request or ends
     * an accepted follow. Throws if the user is in neither list.
     */
    public void unfollow(String username) {
        if (!pendingFollowing.getValue().contains(username) &&
                !following.getValue().contains(username)) {
            throw new RuntimeException();
        }

        FirebaseFirestore.getInstance()
                .collection("follows")
                .document(followDocId(userId, username))
                .delete();
    }
}
