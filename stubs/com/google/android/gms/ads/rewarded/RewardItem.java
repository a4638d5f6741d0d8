// Stand-in for Google Mobile Ads' RewardItem: the reward a rewarded ad grants (its details are not read).
package com.google.android.gms.ads.rewarded;

/**
 * Lacks getAmount, getType.
 */
public interface RewardItem {
}
