// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.mediation;

import androidx.annotation.NonNull;

/** Stand-in for AppLovin MAX: an ad that was loaded. */
public interface MaxAd {
    @NonNull
    String getAdUnitId();

    @NonNull
    String getNetworkName();
}
