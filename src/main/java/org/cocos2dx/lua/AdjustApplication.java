/*
 * Application class for the Cocos2d-x Lua game. It installs multidex support, runs startup through
 * a SafeDK hook, and wraps the Adjust attribution SDK behind static methods called from native
 * code. initAdjust needs an activity and must run before the others. It configures Adjust,
 * registers a listener that reports attribution to AppActivity as compact JSON, and starts an
 * off-thread fetch of the Google advertising id. Static fields hold the activity, the environment
 * string and the fetched ids, so static entry points such as JniAdjustEventTrack, getAdjustID and
 * getAmazonAdID work without an instance.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;
import com.google.gson.JsonObject;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustApplication extends MultiDexApplication {

    public static AdjustApplication pAdjustHelper = null;
    public static Activity pActivity = null;
    public static String AdjustEnvironment;

    public AdjustApplication() {
        // Android creates the Application once per process, so this static field gives the rest of
        // the app access to that instance.
        pAdjustHelper = this;
    }

    /**
     * Initializes the Adjust SDK.
     *
     * @param activity
     *            Calling activity.
     */
    public void initAdjust(Activity activity) {
        pActivity = activity;

        String currMarket = AppActivity.getMarketSel();

        // The same app token is used for every market
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        if (currMarket.equals("google")) {
        } else if (currMarket.equals("amazon")) {
        }

        // Passed to AdjustConfig as the environment and copied to AdjustEnvironment, which
        // isSandBox compares with "sandbox"; with "production" the debug dialog below is skipped.
        String debugMode = "production";

        AdjustConfig config = new AdjustConfig(pActivity, appToken, debugMode);
        config.setFbAppId("YOUR_FACEBOOK_APP_ID");
        // Runs whenever Adjust reports a new attribution; an exception while building or
        // delivering the string is logged and dropped, so the listener does not throw into Adjust.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener()
        {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                if(attribution!=null){
                    try{
                        String attribInfo = adjustAttriToString(attribution);
                        Log.d("AdjustApplication", "Adjust:onAttributionChanged");
                        AppActivity.setAdjustAttrib(attribInfo);
                    }catch (Exception e){
                        Log.d("example", e.getMessage());
                    }
                }
            }
        });
        // Every config setter runs before this call, which hands the finished config to Adjust.
        Adjust.onCreate(config);
        AdjustEnvironment = debugMode;
        Log.d("AdjustApplication", "adjust appToken = " + appToken);

        if (isSandBox()) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(pActivity.getApplicationContext());
            dlg.setMessage("Adjust is Debug or CurrMode Is DEBUG MODE");
            dlg.setPositiveButton("OK", null);
            dlg.setCancelable(true);
            dlg.create().show();
        }

        // Starts the id fetch last; getGoogleAdvertisingID returns null until its callback stores
        // a value.
        getGooglePlayAdid();
    }

    /**
     * Maps each attribution field to a short key, for example network "Organic" becomes
     * "net":"Organic", and returns "" for a null attribution.
     */
    public static String adjustAttriToString(AdjustAttribution attribution)
    {
        if(attribution!=null){
            JsonObject attJson = new JsonObject();
            attJson.addProperty("tt", attribution.trackerToken);//跟踪令牌
            attJson.addProperty("tn", attribution.trackerName);//跟踪名
            attJson.addProperty("net", attribution.network);//广告网络
            attJson.addProperty("cam", attribution.campaign);//广告活动
            attJson.addProperty("adg", attribution.adgroup);//广告组
            attJson.addProperty("cre", attribution.creative);//创意系列
            attJson.addProperty("cl", attribution.clickLabel);//点击标签
            attJson.addProperty("adid", attribution.adid);//广告标识符
            attJson.addProperty("ct", attribution.costType);//费用类型
            // The amount goes through String.valueOf, so it is stored as text rather than as a
            // JSON number.
            attJson.addProperty("ca", String.valueOf(attribution.costAmount));//金额
            attJson.addProperty("cc", attribution.costCurrency);//货币
            attJson.addProperty("fir", attribution.fbInstallReferrer);
            return attJson.toString();
        }else{
            return "";
        }
    }

    // SafeDK hook that runs the regular onCreate
    public static void safedk_AdjustApplication_onCreate(AdjustApplication app) {
        // Calls Application.onCreate through the private superOnCreate.
        app.superOnCreate();
    }

    /**
     * Must be called from outside to forward resume to Adjust session tracking, since Application
     * itself has no onResume callback.
     */
    protected void onResume() {
        Adjust.onResume();
    }

    public void onPause() {
        Adjust.onPause();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }


    public void onBackPressed() {
    }

    public void onDestroy() {
    }

    /** ----------------adjust-------------- **/

    public static String gpsAdid = null;

    public void getGooglePlayAdid() {
        // The lookup runs on a new thread and reports its result through onGpsAdidReceived.
        new Thread(() -> {
            Adjust.getGoogleAdId(pActivity, this::onGpsAdidReceived);
        }).start();
    }

    private void onGpsAdidReceived(String gpsAdid) {
        // A null result leaves any earlier id in place.
        if (gpsAdid != null) {
            AdjustApplication.gpsAdid = gpsAdid;
        }
    }


    public static boolean isSandBox()
    {
        // Null means initAdjust has not yet set the environment, and that counts as not sandbox.
        if(AdjustEnvironment == null){
            Log.v("AdjustApplication"," AdjustEnvironment 当前为 null");
            return false;
        }

        if(AdjustEnvironment.equals("sandbox") ){
            return true;
        }else{
            return false;
        }
    }

    public static void JniAdjustEventTrack(String strId) {

        // Each call builds and tracks its event on a new thread, so the caller returns at once and
        // order between separate calls is not guaranteed.
        Runnable runThread = () -> {
            Log.v("Adjust","adjust升级事件追踪 当前传入的 id  ~~~~~~ "  +strId);
            AdjustEvent event = new AdjustEvent(strId);
            Adjust.trackEvent(event);
        };
        Thread thread = new Thread(runThread);
        thread.start();
    }

    public static void JniAdjustEventTrack(String strId, String params) {

        Runnable runThread = () -> {
            Log.v("Adjust","adjust升级事件追踪 当前传入的 id  ~~~~~~ "  +strId);
            AdjustEvent event = new AdjustEvent(strId);
            // Null, empty or whitespace-only params track the event with no callback parameters.
            if(params != null && params.trim().length() > 0)
            {
                try {
                    JSONObject jsonR = new JSONObject(params);
                    Iterator<String> it = jsonR.keys();
                    while(it.hasNext()){
                        String key = it.next();
                        // Values are read as strings, so {"level":5} adds the parameter level =
                        // "5"; if params does not parse, the exception is printed and the event is
                        // still tracked without parameters.
                        String value = jsonR.getString(key);
                        event.addCallbackParameter(key, value);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Adjust.trackEvent(event);

        };
        Thread thread = new Thread(runThread);
        thread.start();

    }

    public static String getAdjustID(){
        return Adjust.getAdid();
    }

    public static String getGoogleAdvertisingID(){
        return gpsAdid;
    }

    public static String amazonAdID = null;
    /**
     * Needs pActivity from initAdjust; if the lookup throws, the value from the last successful
     * call is returned, or null if there was none.
     */
    public static String getAmazonAdID(){
        try {
            amazonAdID = Adjust.getAmazonAdId(pActivity.getApplicationContext());
        } catch(Exception e){
            e.printStackTrace();
        }
        return amazonAdID;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context attaches and before
        // onCreate, so classes in them can load at startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lorg/cocos2dx/lua/AdjustApplication;->onCreate()V");
        // DexBridge runs its pre-onCreate step first; the normal Application.onCreate is then
        // reached through safedk_AdjustApplication_onCreate.
        DexBridge.appClassOnCreateBefore(this);
        safedk_AdjustApplication_onCreate(this);
    }

    /**
     * super.onCreate can only be called from inside this class, so this private method is how the
     * static hook reaches it.
     */
    private void superOnCreate() {
        super.onCreate();
    }
}
