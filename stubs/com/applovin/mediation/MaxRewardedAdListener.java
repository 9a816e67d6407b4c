// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.mediation;

import androidx.annotation.NonNull;

/** Stand-in for AppLovin MAX: hears what happens to a rewarded ad. */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onRewardedVideoStarted(@NonNull MaxAd ad);

    void onRewardedVideoCompleted(@NonNull MaxAd ad);

    void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward reward);
}
