// Stand-in for the Adjust SDK, whose servers can't be reached here (see README.md).
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Adjust SDK: Adjust's servers are not here. onCreate gives this install an
 * Adjust id and delivers an organic attribution to the config's listener on the main thread;
 * tracked events are kept in order. The advertising ids are read from the device.
 */
public class Adjust {
    private static AdjustConfig config;
    private static String adid;
    private static boolean resumed;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        adid = UUID.randomUUID().toString().replace("-", "");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        attribution.adid = adid;
        if (config.onAttributionChangedListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> config.onAttributionChangedListener.onAttributionChanged(attribution));
        }
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static boolean isResumed() {
        return resumed;
    }

    public static String getAdid() {
        return adid;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** Reads the id from Play services, off the main thread; null where the device has none. */
    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        new Thread(() -> {
            String id = null;
            try {
                id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                id = null;
            }
            listener.onGoogleAdIdRead(id);
        }).start();
    }

    /** Fire OS keeps its advertising id in the secure settings; null elsewhere. */
    public static String getAmazonAdId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }
}
