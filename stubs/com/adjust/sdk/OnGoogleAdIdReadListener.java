package com.adjust.sdk;

/** Stand-in for the Adjust SDK: hears the Google advertising id, or null. */
public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
