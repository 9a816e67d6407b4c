// Stand-in for Google Play Billing, whose store can't be reached here (see README.md).
package com.android.billingclient.api;

/** Stand-in for Play Billing: hears the outcome of an acknowledgement. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
