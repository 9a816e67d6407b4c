/*
 * Checks XcyyDeviceInfo as the Lua layer uses it. This covers the platform info codes, time zone
 * text, the stored device UUID, storage space, network state, installed-app and emulator checks,
 * settings and share intents, and network-change broadcasts. Android ids, package resolution and
 * connectivity are set through Robolectric and the shared UserSetting preferences, so each case
 * can steer what the module sees. Results that go to Lua are read back from the recorded calls by
 * function name.
 */
package com.elvalio.xcyydeviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.TimeZone;

import org.cocos2dx.lua.AppTestCase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class XcyyDeviceInfoTest extends AppTestCase {
    private XcyyDeviceInfo device;
    private Context app;

    @Before
    public void joinedModule() {
        device = XcyyDeviceInfo.getInstance(activity);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a handler for an action and URI, so a module query for that intent finds an
     * activity.
     */
    private void resolves(String action, String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), info);
    }

    @Test
    public void platformInfoAnswersEachTypeCode() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android_7");
        XcyyDeviceInfo.m_gaid = "gaid_7";
        // Code 1 answers the stored gaid, 2 the Android id, and 3 and 4 the IP address and network
        // type. 5 to 10 answer the OS, a version string, brand and model, "open", the time zone
        // and the locale.
        assertEquals("gaid_7", device.getPlatformInfo(1));
        assertEquals("android_7", device.getPlatformInfo(2));
        assertEquals(XcyyDeviceUtil.getIPAddress(app), device.getPlatformInfo(3));
        assertEquals(String.valueOf(XcyyDeviceInfo.getNetWorkType()), device.getPlatformInfo(4));
        assertEquals("Android " + Build.VERSION.RELEASE, device.getPlatformInfo(5));
        assertEquals("1.4.3", device.getPlatformInfo(6));
        assertEquals(Build.BRAND + " " + Build.MODEL, device.getPlatformInfo(7));
        assertEquals("open", device.getPlatformInfo(8));
        assertEquals(XcyyDeviceInfo.getTimeZone(), device.getPlatformInfo(9));
        assertEquals(java.util.Locale.getDefault().toString(), device.getPlatformInfo(10));
        // Only the ordering of codes 11 and 12 is checked.
        assertTrue(Long.parseLong(device.getPlatformInfo(11)) >= Long.parseLong(device.getPlatformInfo(12)));
        assertEquals("", device.getPlatformInfo(13));
    }

    @Test
    public void timeZoneIsTheRawOffsetInWholeHours() {
        // St John's is 3.5 hours behind GMT and shows as -3, so the hour part is cut toward zero.
        // Tokyo's +9 shows as 9 with no plus sign.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        assertEquals("GMT -3/America/St_Johns", XcyyDeviceInfo.getTimeZone());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("GMT 9/Asia/Tokyo", XcyyDeviceInfo.getTimeZone());
    }

    @Test
    public void uuidIsStoredOrTakenFromGaidAndroidIdOrGenerated() {
        // A stored UserUUID wins over every other source.
        app.getSharedPreferences("UserSetting", 0).edit().putString("UserUUID", "stored_1").apply();
        assertEquals("stored_1", device.getDeviceUuid());

        // Resetting stores an empty UserUUID, so the next read falls through to the gaid and
        // stores it.
        device.resetDeviceUuid();
        assertEquals("", app.getSharedPreferences("UserSetting", 0).getString("UserUUID", null));
        XcyyDeviceInfo.m_gaid = "gaid_7";
        assertEquals("gaid_7", device.getDeviceUuid());
        assertEquals("gaid_7", app.getSharedPreferences("UserSetting", 0).getString("UserUUID", null));

        // When the gaid cannot be used, the Android id is taken. When that cannot be used either,
        // a digits-dash-digits value is generated and stored.
        device.resetDeviceUuid();
        XcyyDeviceInfo.m_gaid = "00000000-0000-0000-0000-000000000000";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android_7");
        assertEquals("android_7", device.getDeviceUuid());

        device.resetDeviceUuid();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000");
        String generated = device.getDeviceUuid();
        assertTrue(generated, generated.matches("\\d+-\\d+"));
        assertEquals(generated, app.getSharedPreferences("UserSetting", 0).getString("UserUUID", null));
    }

    @Test
    public void spaceInfoGoesToTheHandler() throws Exception {
        // The callback id goes first in the handler call, and the JSON with jsonData goes second.
        device.getDeviceSpaceInfo(3);
        assertEquals("3", last("executeLuaBridgeParamHandler").getString(0));
        JSONObject space = new JSONObject(last("executeLuaBridgeParamHandler").getString(1)).getJSONObject("jsonData");
        // The three longs widen to the double overload of assertEquals, so used plus free may
        // differ from the total by up to 1.
        assertEquals(Long.parseLong(space.getString("totalSpace")),
                Long.parseLong(space.getString("usedSpace")) + Long.parseLong(space.getString("freeSpace")), 1);
    }

    @Test
    public void networkAndInstalledAppsAndEmulator() {
        assertTrue(device.isNetworkConnected());
        assertEquals(-1 != XcyyDeviceInfo.getNetWorkType(), device.isNetworkConnected());
        // With no active network the module reports not connected and getNetWorkType gives
        // NETWORK_NONE.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(device.isNetworkConnected());
        assertEquals(XcyyDeviceInfo.NETWORK_NONE, XcyyDeviceInfo.getNetWorkType());

        assertTrue(device.checkApkExist("com.raltatec.slots"));
        assertFalse(device.checkApkExist("com.example.missing"));
        assertFalse(device.checkApkExist(""));
        // This package counts as present only once an activity resolves the alipays URI, not by an
        // install check.
        assertFalse(device.checkApkExist("com.alipay.wallet"));
        resolves("android.intent.action.VIEW", "alipays://platformapi/startApp");
        assertTrue(device.checkApkExist("com.alipay.wallet"));

        // The device counts as an emulator until something can handle a tel: dial intent.
        assertTrue(device.getIsEmulator());
        resolves(Intent.ACTION_DIAL, "tel:123456");
        assertFalse(device.getIsEmulator());
    }

    @Test
    public void settingsAndSharesStartTheirIntents() {
        device.goToNotificationSettings();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.raltatec.slots", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The share text goes out as ACTION_SEND wrapped in a chooser.
        device.appShareText("Join me");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_TEXT));

        device.appShareTextByApp("Join me", "com.example.chat");
        // Sharing to one app sets that package on the inner send intent.
        share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", share.getPackage());
    }

    @Test
    public void networkChangeReachesLuaUntilDestroyed() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // A connectivity broadcast reaches Lua as networkStatusChange with no params.
        assertEquals("[]", last("networkStatusChange").toString());

        // Destroying the activity ends the reports, so a second broadcast leaves the count at 1.
        controller.pause().stop().destroy();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, calls("networkStatusChange").size());
    }

    @Test
    public void intIpIsReadLowByteFirst() {
        assertEquals("1.2.3.4", XcyyDeviceUtil.intIP2StringIP(0x04030201));
    }
}
