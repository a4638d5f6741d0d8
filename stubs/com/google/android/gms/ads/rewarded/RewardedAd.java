// Stand-in for Google Mobile Ads' RewardedAd: loads blank on the main thread; showing it grants the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback loadCallback) {
        // Never fails, unlike real ad loads.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public void show(Activity activity, OnUserEarnedRewardListener userEarnedRewardListener) {
        // Nothing is shown; the reward arrives as if the video had been watched to its end.
        RewardItem reward = new RewardItem() {
        };
        new Handler(Looper.getMainLooper()).post(() -> userEarnedRewardListener.onUserEarnedReward(reward));
    }
}
