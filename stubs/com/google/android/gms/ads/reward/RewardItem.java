// Stand-in for the Google Play Services type com.google.android.gms.ads.reward.RewardItem
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();
}
