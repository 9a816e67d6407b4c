// Stand-in for the Adjust SDK, whose servers can't be reached here (see README.md).
package com.adjust.sdk;

/** Stand-in for the Adjust SDK: hears the Google advertising id, or null. */
public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
