// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin SDK: the ad network is not here. initializeSdk calls back on the main
 * thread and the SDK is then enabled. What the network would decide (whether ads fill, whether the
 * user skips a rewarded video, the user geography) is this stand-in state, which a caller may set.
 */
public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static final Map<String, AppLovinSdk> instances = new HashMap<>();
    private static boolean adsAvailable = true;
    private static boolean rewardedVideoSkipped = false;
    private static AppLovinSdkConfiguration.ConsentFlowUserGeography geography =
            AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;

    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private AppLovinSdkConfiguration configuration;
    private String mediationProvider;
    private String userIdentifier;
    private boolean enabled;

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public static void setAdsAvailable(boolean available) {
        adsAvailable = available;
    }

    public static boolean adsAvailable() {
        return adsAvailable;
    }

    public static void setRewardedVideoSkipped(boolean skipped) {
        rewardedVideoSkipped = skipped;
    }

    public static boolean rewardedVideoSkipped() {
        return rewardedVideoSkipped;
    }

    public static void setConsentFlowUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography userGeography) {
        geography = userGeography;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public void initializeSdk(SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            configuration = new AppLovinSdkConfiguration(geography);
            enabled = true;
            listener.onSdkInitialized(configuration);
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public void showMediationDebugger() {
        Log.d("AppLovinSdk", "mediation debugger for " + mediationProvider);
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
