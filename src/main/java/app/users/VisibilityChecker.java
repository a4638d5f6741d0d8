/*
 * Produces a LiveData Boolean that is true when a given user's profile may be shown: the profile
 * is public, the current user follows that uid, or the uid is the current user's own. Three
 * sources each update one flag, and on every change the result is recomputed from all three,
 * starting from false.
 */
package app.users;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.minonor.visited.users.AppController;

import java.util.ArrayList;

import model.AlbumInfo;

public class VisibilityChecker {
    /**
     * These flags live on the instance, not per call, so every observeAccess call on one instance
     * reads and writes the same three values.
     */
    private boolean isPublic;
    private boolean isFollowed;
    private boolean isSelfMatch;

    // ============================ Careful combination of requirements ===========================

    private void onProfileUpdated(MediatorLiveData<Boolean> allowed, AlbumInfo updatedData) {
        isPublic = updatedData.isPublic;

        // Recomputing from all three flags means one source's update cannot clear access granted
        // by another. For example, a private profile that the current user follows stays true.
        allowed.setValue(isPublic || isFollowed || isSelfMatch);
    }

    private void onFollowListChanged(String uid, MediatorLiveData<Boolean> allowed, ArrayList<String> updatedList) {
        isFollowed = updatedList.contains(uid);

        allowed.setValue(isPublic || isFollowed || isSelfMatch);
    }

    private void onUidChanged(String uid, MediatorLiveData<Boolean> allowed, String currentUid) {
        isSelfMatch = currentUid.equals(uid);

        allowed.setValue(isPublic || isFollowed || isSelfMatch);
    }

    public LiveData<Boolean> observeAccess(Context context, String uid) {
        MediatorLiveData<Boolean> allowed = new MediatorLiveData<>();
        allowed.setValue(false);

        // Each call creates its own UserProfileRepository, which listens to the uid's document.
        UserProfileRepository profile = new UserProfileRepository();
        profile.startListening(uid);

        allowed.addSource(profile.getProfile(),
                profileData -> onProfileUpdated(allowed, profileData));

        allowed.addSource(AppController.getInstance(context).followRepository.getFollowing(),
                followedList -> onFollowListChanged(uid, allowed, followedList));

        allowed.addSource(AppController.getInstance(context).loginManager.getUid(),
                currentUid -> onUidChanged(uid, allowed, currentUid));

        return allowed;
    }
}
