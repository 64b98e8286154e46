// Stand-in for the Google Play Services type com.google.android.gms.ads.reward.RewardedVideoAd
// (Play Services is a host program these machines lack), written from its callers.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();
}
