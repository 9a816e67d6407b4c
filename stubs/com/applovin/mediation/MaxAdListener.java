// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.mediation;

import androidx.annotation.NonNull;

/** Stand-in for AppLovin MAX: hears what happens to a full-screen ad. */
public interface MaxAdListener {
    void onAdLoaded(@NonNull MaxAd ad);

    void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error);

    void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error);

    void onAdDisplayed(@NonNull MaxAd ad);

    void onAdClicked(@NonNull MaxAd ad);

    void onAdHidden(@NonNull MaxAd ad);
}
