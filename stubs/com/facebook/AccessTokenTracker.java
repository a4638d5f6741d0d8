// Stand-in for the Facebook SDK's AccessTokenTracker: tracks from construction and hears every change of the current token.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    /**
     * No stopTracking here: a tracker hears every change for good.
     */
    public AccessTokenTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void dispatch(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
