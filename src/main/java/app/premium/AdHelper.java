/*
 * Offers the user a choice between buying premium and watching a rewarded video ad, and passes an
 * earned reward on to the caller's listener. The constructor starts loading an ad right away.
 * showRewardedVideo builds the dialog and watches the shared premium state, so an open dialog
 * closes once premium turns true. Choosing the video shows the loaded ad, logs an analytics event,
 * starts loading the next ad and dismisses the dialog.
 */
package app.premium;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdHelper {

    public interface RewardListener {
        void onRewarded();
    }

    private final AppCompatActivity activity;
    private RewardedVideoDialog dialog;
    /**
     * Set to null while a load is in flight and filled by the load callback, so isAdLoaded reports
     * whether an ad is ready.
     */
    private RewardedAd rewardedAd;
    private FirebaseAnalytics analytics;
    /**
     * Replaced on every watch click, so a reward goes to the listener from the most recent
     * showRewardedVideo call.
     */
    private RewardListener rewardListener;

    public AdHelper(AppCompatActivity activity) {
        this.activity = activity;
        loadRewardedAd();
        this.analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * The dialog stays open during the purchase; it closes through onPremiumChanged once billing
     * marks the user premium.
     */
    private void onGetPremiumClicked(View view) {
        PremiumHelper.getInstance(activity).purchasePremium(activity);
    }

    /**
     * The reward's type and amount are ignored; any earned reward triggers the listener.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        if (rewardListener != null) {
            rewardListener.onRewarded();
        }
    }

    private void onWatchVideoClicked(RewardListener rewardListener, View view) {
        this.rewardListener = rewardListener;
        rewardedAd.show(activity, this::onRewardEarned);
        // Clears the field at once, so isAdLoaded is false until the next ad arrives, while the ad
        // just shown keeps its reward callback.
        loadRewardedAd();
        if (analytics != null) {
            analytics.logEvent("premium_video_ad", null);
        }
        dialog.dismiss();
    }

    private void onPremiumChanged(Boolean premium) {
        if (premium) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void loadRewardedAd() {
        rewardedAd = null;
        RewardedAd.load(
                activity,
                "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                    }
                }
        );
    }

    public boolean isAdLoaded() {
        return rewardedAd != null;
    }

    public void showRewardedVideo(RewardListener rewardListener) {
        dialog = new RewardedVideoDialog(activity, this::onGetPremiumClicked, view -> onWatchVideoClicked(rewardListener, view));
        // With the activity as lifecycle owner, updates stop when the activity is destroyed; each
        // call registers one more observer.
        PremiumStore.getInstance(activity).getPremiumLiveData().observe(activity, this::onPremiumChanged);
        dialog.show();
    }
}
