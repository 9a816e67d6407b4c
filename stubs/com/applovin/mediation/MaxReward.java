package com.applovin.mediation;

/** Stand-in for AppLovin MAX: what a rewarded ad grants. */
public interface MaxReward {
}
