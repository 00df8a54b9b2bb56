// Stand-in for Google Mobile Ads' RewardItem: the reward of a watched ad (never given here).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
