// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.mediation;

/** Stand-in for AppLovin MAX: why an ad failed. */
public interface MaxError {
    int getCode();
}
