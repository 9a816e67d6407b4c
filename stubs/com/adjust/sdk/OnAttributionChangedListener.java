// Stand-in for the Adjust SDK, whose servers can't be reached here (see README.md).
package com.adjust.sdk;

/** Stand-in for the Adjust SDK: hears each new attribution. */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
