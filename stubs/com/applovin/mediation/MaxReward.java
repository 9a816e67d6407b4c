// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.mediation;

/** Stand-in for AppLovin MAX: what a rewarded ad grants. */
public interface MaxReward {
}
