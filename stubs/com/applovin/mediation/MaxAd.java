package com.applovin.mediation;

import androidx.annotation.NonNull;

/** Stand-in for AppLovin MAX: an ad that was loaded. */
public interface MaxAd {
    @NonNull
    String getAdUnitId();

    @NonNull
    String getNetworkName();
}
