package com.android.billingclient.api;

/** Stand-in for Play Billing: hears the outcome of a consume. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
