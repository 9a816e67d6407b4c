package com.applovin.sdk;

/** Stand-in for AppLovin: why the consent flow failed. */
public interface AppLovinCmpError {
}
