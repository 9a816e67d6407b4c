// Stand-in for Google Play Billing, whose store can't be reached here (see README.md).
package com.android.billingclient.api;

/** Stand-in for Play Billing: hears how a connection ends. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
