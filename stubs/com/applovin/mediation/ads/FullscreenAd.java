// Stand-in for AppLovin MAX, whose ad network can't be reached here (see README.md).
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for AppLovin MAX: the shared part of its full-screen ads. The ad network is not here:
 * a load succeeds unless the SDK stand-in says no ads are available, and showing an ad displays
 * and hides it at once. Callbacks are posted to the main thread.
 */
abstract class FullscreenAd implements MaxAd {
    static final int NO_FILL = 204;
    static final int AD_NOT_READY = -24;

    private final String adUnitId;
    private final AppLovinSdk sdk;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    FullscreenAd(String adUnitId, AppLovinSdk sdk) {
        this.adUnitId = adUnitId;
        this.sdk = sdk;
    }

    abstract MaxAdListener listener();

    /** What the user sees between the ad being displayed and hidden. */
    void play() {
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @NonNull
    @Override
    public String getNetworkName() {
        return "AppLovin";
    }

    public void loadAd() {
        handler.post(() -> {
            if (sdk.isEnabled() && AppLovinSdk.adsAvailable()) {
                ready = true;
                listener().onAdLoaded(this);
            } else {
                listener().onAdLoadFailed(adUnitId, error(NO_FILL));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        handler.post(() -> {
            if (!ready) {
                listener().onAdDisplayFailed(this, error(AD_NOT_READY));
                return;
            }
            ready = false;
            listener().onAdDisplayed(this);
            play();
            listener().onAdHidden(this);
        });
    }

    static MaxError error(int code) {
        return () -> code;
    }
}
