// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.sdk;

/** Stand-in for AppLovin: what the SDK learnt at initialization. */
public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography {
        GDPR, OTHER
    }

    private final ConsentFlowUserGeography consentFlowUserGeography;

    AppLovinSdkConfiguration(ConsentFlowUserGeography consentFlowUserGeography) {
        this.consentFlowUserGeography = consentFlowUserGeography;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }
}
