/*
 * Base for the app's Robolectric tests. Before each test it resets, by reflection, the static
 * singletons and in-memory stores of the modules and SDK classes, and restores the SDK defaults.
 * It then registers Picasso's provider, starts AppActivity through create, start and resume, and
 * runs its queued main-thread work. The helpers drive the main looper, write small PNG files for
 * picture tests, and rebuild the calls made to Lua from the bridge's log entries.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.elvalio.xcyyadsmodule.XcyyAdsModule;
import com.elvalio.xcyydeviceinfo.XcyyDeviceInfo;
import com.elvalio.xcyyfacebookmodule.XcyyFacebookModule;
import com.elvalio.xcyyiaphelper.BillingUtil;
import com.elvalio.xcyyiaphelper.XcyyIapHelper;
import com.elvalio.xcyythirdparty.XcyyThirdParty;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.aihelp.init.AIHelpSupport;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.Alarm.XcyyAlarm;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts AppActivity as the app does, with the process-wide parts and the stand-ins' stores made
 * new first (a real process starts with none), and reads back what reached Lua.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Kept so that subclasses can pause and resume the same activity after setup.
     */
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        // Statics outlive a single test in the same JVM. These resets must run before
        // buildActivity, because the activity's startup creates the singletons again.
        setStatic(XcyyIapHelper.class, "sInstance", null);
        setStatic(XcyyIapHelper.class, "mActivity", null);
        setStatic(XcyyIapHelper.class, "mMarketSel", "");
        setStatic(BillingUtil.class, "mBillingClient", null);
        // BillingUtil is reset to a fresh object rather than null.
        setStatic(BillingUtil.class, "billingUtil", new BillingUtil());
        setStatic(XcyyAdsModule.class, "sInstance", null);
        setStatic(XcyyFacebookModule.class, "sInstance", null);
        // -1 is the reset value for the stored app-request callback.
        setStatic(XcyyFacebookModule.class, "sAppRequestCallBack", -1);
        setStatic(XcyyDeviceInfo.class, "sInstance", null);
        setStatic(XcyyDeviceInfo.class, "sUUID", null);
        setStatic(XcyyThirdParty.class, "sInstance", null);
        setStatic(XcyyAlarm.class, "instance", null);
        // Only these stores are cleared, since clearStatic accepts only fields holding a Map or a
        // Collection.
        for (String store : new String[] {"owned", "history", "unsupportedFeatures"}) {
            clearStatic(BillingClient.class, store);
        }
        clearStatic(AppLovinSdk.class, "instances");
        clearStatic(MaxRewardedAd.class, "instances");
        // Each test starts with ads available, rewarded videos watched to the end, and the consent
        // geography set to OTHER, whatever earlier tests changed.
        AppLovinSdk.setAdsAvailable(true);
        AppLovinSdk.setRewardedVideoSkipped(false);
        AppLovinSdk.setConsentFlowUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER);
        AccessToken.setCurrentAccessToken(null);
        clearStatic(GraphRequest.class, "users");
        clearStatic(AIHelpSupport.class, "unreadCounts");
        setStatic(AIHelpSupport.class, "openedScreen", null);
        // Android creates the manifest's providers at start, Robolectric only when asked
        Robolectric.setupContentProvider(PicassoProvider.class, "com.raltatec.slots.com.squareup.picasso");
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Startup posts work to the main looper, and this runs it so that tests see a fully joined
        // activity.
        idle();
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper that are due now. Delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread, and the clock that other threads' delayed work (Picasso's) waits on,
     * until the condition holds.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time for background threads and then moves the looper
        // clock 50 ms. The most it waits is about 5 s of real time and 12.5 s of looper time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checking once more after the loop makes a timeout fail with a message instead of passing
        // silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A small PNG file in the app's cache folder. */
    protected File picture(String name) throws IOException {
        File picture = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8×8 bitmap is enough to produce a file that decodes as a valid PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Every call handed to Lua so far, as "function [params]". */
    protected static List<String> lua() {
        List<String> calls = new ArrayList<>();
        // The Lua bridge logs each call under its own TAG, so this log is the record of what Lua
        // received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** The params of each call to the Lua function, in order. */
    protected static List<JSONArray> calls(String function) throws JSONException {
        List<JSONArray> calls = new ArrayList<>();
        for (String call : lua()) {
            // Matching on the name plus a space keeps a function from also collecting calls to
            // longer names that start with it.
            if (call.startsWith(function + " ")) {
                // What follows the name and the space is parsed as the JSON array of params. A
                // malformed entry throws JSONException.
                calls.add(new JSONArray(call.substring(function.length() + 1)));
            }
        }
        return calls;
    }

    /** The params of the last call to the Lua function. */
    protected static JSONArray last(String function) throws JSONException {
        List<JSONArray> calls = calls(function);
        // On failure, the message lists every Lua call made, to show what arrived instead.
        assertFalse("Lua got no " + function + " in " + lua(), calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object store = field.get(null);
        // A field holding anything other than a Map or a Collection fails the cast with
        // ClassCastException.
        if (store instanceof Map) {
            ((Map<?, ?>) store).clear();
        } else {
            ((Collection<?>) store).clear();
        }
    }
}
