// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback.
package com.google.android.gms.ads.interstitial;

/**
 * No onAdFailedToLoad here.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
