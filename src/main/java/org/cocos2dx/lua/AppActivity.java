/*
 * Starts the Cocos2d-x engine and binds each SDK module to this activity, so module events reach
 * Lua through sdkDelegateCallBack as one JSON array of strings. onCreate joins the modules after
 * the engine has started. The lifecycle methods then pass resume, pause, activity results and
 * destroy on to the modules that take them.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.elvalio.xcyyadsmodule.XcyyAdsModule;
import com.elvalio.xcyydeviceinfo.XcyyDeviceInfo;
import com.elvalio.xcyyfacebookmodule.XcyyFacebookModule;
import com.elvalio.xcyyiaphelper.XcyyIapHelper;
import com.elvalio.xcyysdkcommon.XcyySDKInterface;
import com.elvalio.xcyythirdparty.XcyyThirdParty;
import com.raltatec.slots.BuildConfig;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.Alarm.XcyyAlarm;
import org.json.JSONArray;

/**
 * The launcher activity: starts the engine, joins the SDK bridges and hands their callbacks to Lua.
 */
public class AppActivity extends Cocos2dxActivity implements XcyySDKInterface {

    // Placeholder settings, like AdjustApplication's app token
    private static final String[] AD_UNIT_IDS = {"YOUR_INTERSTITIAL_AD_UNIT_ID", "YOUR_REWARDED_AD_UNIT_ID"};
    private static final String APPLOVIN_SDK_KEY = "YOUR_APPLOVIN_SDK_KEY";

    /** The Adjust attribution as short-key JSON, read by the Lua layer through getAdjustAttrib. */
    private static String sAdjustAttrib = "";

    public static String getMarketSel() {
        return "google";
    }

    /**
     * Overwrites any earlier attribution. The field is static, so the value outlives a recreated
     * activity.
     */
    public static void setAdjustAttrib(String attrib) {
        sAdjustAttrib = attrib;
    }

    public static String getAdjustAttrib() {
        return sAdjustAttrib;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the engine exists before any module can call back into Lua.
        super.onCreate(savedInstanceState);

        XcyyAlarm.getInstance().init();
        AdjustApplication.pAdjustHelper.initAdjust(this);
        FCMUtil.subscribeToTopic();

        // Each module keeps this activity as its listener, so their events come back through
        // sdkDelegateCallBack.
        XcyyDeviceInfo.getInstance(this).setInterFaceListener(this);
        XcyyIapHelper.getInstance().setInterFaceListener(this);
        XcyyAdsModule.getInstance(this, AD_UNIT_IDS, APPLOVIN_SDK_KEY, BuildConfig.DEBUG).setInterFaceListener(this);
        XcyyFacebookModule.getInstance(this).setInterFaceListener(this);
        XcyyThirdParty.getInstance(this).setInterFaceListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdjustApplication.pAdjustHelper.onResume();
        XcyyIapHelper.getInstance().onResume();
        XcyyFacebookModule.getInstance(this).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdjustApplication.pAdjustHelper.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing and Facebook both see each activity result. The Facebook tests feed their dialog
        // answers in through this call.
        XcyyIapHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        XcyyFacebookModule.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The modules are torn down before super.onDestroy. After XcyyDeviceInfo.destroy, network
        // changes no longer reach Lua, as its test checks.
        XcyyIapHelper.getInstance().onDestroy();
        XcyyDeviceInfo.getInstance(this).destroy();
        XcyyFacebookModule.getInstance(this).onDestroy();
        super.onDestroy();
    }

    /** Hands the call to the Lua global function func_name, with the params as one JSON array. */
    @Override
    public void sdkDelegateCallBack(String func_name, String... params) {
        // For example, params "true","0" reach Lua as ["true","0"], and a call with no params
        // passes [].
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(func_name, new JSONArray(Arrays.asList(params)).toString());
    }
}
