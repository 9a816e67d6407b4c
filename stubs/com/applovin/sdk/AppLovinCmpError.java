// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.sdk;

/** Stand-in for AppLovin: why the consent flow failed. */
public interface AppLovinCmpError {
}
