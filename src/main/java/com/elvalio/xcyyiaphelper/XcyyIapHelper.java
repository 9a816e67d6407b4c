/*
 * Routes in-app purchase calls from a host SDK to a Google Play billing helper and reports status,
 * errors and step logs back to one XcyySDKInterface listener as JSON strings. initGoogleIap stores
 * the market and SKU list, then initBillingClient connects through BillingUtil; when setup
 * finishes, initHelperObj builds either a GoogleIapHelperProduct or a GoogleIapHelperSku and sets
 * mBillingInit, which gates getHelperObj. Each public purchase operation checks the market string
 * and isBillingSupported before delegating, and the "amazon" branches mostly do nothing. The
 * static logging and callback helpers read the singleton's listener, so getInstance must have run
 * first; closing or reconnecting clears the helper and the ready flag until setup finishes again.
 */
package com.elvalio.xcyyiaphelper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.elvalio.xcyysdkcommon.XcyySDKInterface;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

/*
 * 同时支持 Google Billing Library v5.0 以及 Google Billing Library v4.0
 */
public class XcyyIapHelper {
    private static final String TAG = "XcyyIapHelper";
    /**
     * Created lazily by getInstance; the static helpers below dereference it directly, so they
     * rely on it already existing.
     */
    private static XcyyIapHelper sInstance = null;
    /**
     * Handed to the billing helper only inside initHelperObj, so a later setInterFaceListener
     * changes what this class reports but is not forwarded to a helper that is already built.
     */
    private XcyySDKInterface mSDKInterfaceListener = null; // 回调的接口对象

    /**
     * Stored by initGoogleIap; only the version 4.0 helper receives it.
     */
    private String[] mSkuList = null;

    private final BillingUtil mBillingUtil = BillingUtil.getInstance(); // 封装 BillingClient，用于处理各种 IAP 任务

    /**
     * True only from onBillingClientSetupFinished until the next close or reconnect; while false,
     * getHelperObj returns null even if mGoogleHelper is set.
     */
    private boolean mBillingInit = false;

    private GoogleIapHelperProduct mProductHelper = null;
    private GoogleIapHelperSku mSkuHelper = null;
    /**
     * Holds whichever implementation initHelperObj picked; null before the first setup, after a
     * failed construction, and after destroyHelperObj or onDestroy.
     */
    private GoogleIapHelper mGoogleHelper = null;

    /**
     * Kept from the first initBillingClient call only, because later calls do not replace it;
     * buyOneGoods reuses it to reconnect.
     */
    private static Activity mActivity;
    /**
     * Until initGoogleIap sets it, it matches neither market, so every market-gated method does
     * nothing and isBillingSupported returns false.
     */
    private static String mMarketSel = "";

    // 构造方法私有化
    private XcyyIapHelper() {

    }

    public static XcyyIapHelper getInstance() {
        if (sInstance == null) {
            sInstance = new XcyyIapHelper();
        }
        return sInstance;
    }

    public void initBillingClient(final Activity activity) {
        if (mActivity == null) {
            mActivity = activity;
        }

        // 判断 BillingClient 是否初始化完毕
        XcyyIapHelper.runPurchasingLog("XcyyIapHelper initBillingClient", null);
        // When BillingUtil already reports ready, no connection is made and no setup callback
        // fires, so mBillingInit and the helper keep their current values.
        if (mBillingUtil.getReadyStatus()) { // ready 的状态下 不需要 调用 clientConnection
            XcyyIapHelper.runPurchasingLog("XcyyIapHelper BillingClient is ready", null);
            return;
        }

        // 初始化 billingClient
        mBillingUtil.clientConnection(activity, new BillingUtil.BillingUpdatesListener() {
            // 连接建立后的回调响应
            @Override
            public void onBillingClientSetupFinished() {
                Log.d(TAG, "----csc onBillingClientSetupFinished");

                // The helper is built before mBillingInit is set, so getHelperObj starts returning
                // a value only once the helper exists; if construction threw, it still returns
                // null after setup.
                initHelperObj(activity);

                // No one is told when the listener is not set yet, or was cleared by onDestroy.
                mBillingInit = true;
                Log.d(TAG, "----csc onBillingClientSetupFinished mBillingInit = "+mBillingInit);

                // 通知上层 BillingClient 初始化完成
                if(null != XcyyIapHelper.sInstance.mSDKInterfaceListener) {
                    XcyyIapHelper.sInstance.mSDKInterfaceListener.sdkDelegateCallBack("iapPaymentStatusCallback", "BillingClientSetupFinished");
                }
            }

            @Override
            public void onConsumeFinished(String purchaseToken, int result) {
                // Dropped while getHelperObj returns null: before setup finishes, and after a close
                // or reconnect.
                if (getHelperObj() != null) {
                    getHelperObj().onConsumeFinished(purchaseToken, result);
                }

            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // Dropped in the same case; the store still holds the purchases, and the query
                // that follows the next setup reports them.
                if (getHelperObj() != null) {
                    getHelperObj().onPurchasesUpdated(purchases);
                }
            }

            @Override
            public void onPurchasesFaild(int result, BillingResult billingResult) {
                // A failed purchase is reported twice: once on the failure channel with the raw
                // result code, and once as a step log carrying the BillingResult response code and
                // debug message.
                XcyyIapHelper.runOnGLErrorMsg(result, "onPurchasesFaild");
                String str = "GoogleIapHelper->onPurchasesFaild->result = " + result;
                XcyyIapHelper.runOnBillingGLErrorMsg(str, billingResult);
            }

        });
    }

    // 根据 BillingUtil.isFeatureSupported() 选择内购实现:
    // 支持时使用 Billing Library 5.0 的 GoogleIapHelperProduct,
    // 否则使用 Billing Library 4.0 的 GoogleIapHelperSku
    public void initHelperObj(Activity activity) {

        // 已经成功初始化了，就不需要重复执行
        if(mGoogleHelper != null) {
            // Because of this guard, the version is chosen once per helper; a different choice
            // needs destroyHelperObj first.
            XcyyIapHelper.runPurchasingLog("XcyyIapHelper->initHelperObj mGoogleHelper already init return! ", null);
            return;
        }


        XcyyIapHelper.runPurchasingLog("XcyyIapHelper->initHelperObj->Start", null);
        // 确定 使用哪个版本的 内购 接口
        if (mBillingUtil.isFeatureSupported()) {
            XcyyIapHelper.runPurchasingLog("XcyyIapHelper->BillingVersion-> 5.0", null);
            try {
                mGoogleHelper = new GoogleIapHelperProduct(activity);
                // Unlike the 4.0 branch, the product-based helper is given only the listener, not
                // mSkuList.
                mGoogleHelper.setSDKInterfaceListener(mSDKInterfaceListener);
            } catch (Exception e) {
                // On failure the field is reset so getHelperObj keeps returning null and
                // isBillingSupported stays false; the next setup callback tries to build a helper
                // again.
                mGoogleHelper = null;
                e.printStackTrace();
                XcyyIapHelper.runOnBillingGLErrorMsg("XcyyIapHelper->BillingVersion-> 5.0 error :"+e.getMessage(), null);
            }
        } else {
            XcyyIapHelper.runPurchasingLog("XcyyIapHelper->BillingVersion-> 4.0", null);
            try {
                mGoogleHelper = new GoogleIapHelperSku(activity);
                mGoogleHelper.setSkuList(mSkuList);
                mGoogleHelper.setSDKInterfaceListener(mSDKInterfaceListener);
            } catch (Exception e) {
                mGoogleHelper = null;
                e.printStackTrace();
                XcyyIapHelper.runOnBillingGLErrorMsg("XcyyIapHelper->BillingVersion-> 4.0 error :"+e.getMessage(), null);
            }
        }
    }

    /**
     * Callers must null-check the result; the public operations below do so indirectly through
     * isBillingSupported.
     */
    public GoogleIapHelper getHelperObj() {
        if (mBillingInit == false) {
            Log.d(TAG, "----csc getHelperObj not init success ");
            XcyyIapHelper.runPurchasingLog("XcyyIapHelper->getHelperObj->not init success", null);
            return null;
        } else {
            return mGoogleHelper;
        }
    }

    /**
     * Drops the reference only; unlike onDestroy it does not call the helper's own onDestroy.
     */
    public void destroyHelperObj() {
        mGoogleHelper = null;
    }

    /**
     * marketSel must not be null, since equals is called on it; any value other than "google" is
     * stored without connecting, leaving the Google paths inert.
     */
    public void initGoogleIap(Activity activity, String marketSel, String[] skuList) {
        mMarketSel = marketSel;
        if(marketSel.equals("google")) {
            mSkuList = skuList;
            initBillingClient(activity);
        }
        else if(marketSel.equals("amazon")) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean isBillingSupported() {
        if(mMarketSel.equals("google")) {
            // For Google, support needs both a ready helper (setup finished and construction
            // succeeded) and the helper's own isBillingSupported check.
            if (sInstance.getHelperObj() == null || sInstance.getHelperObj().isBillingSupported() == false) {
                return false;
            }
            return true;
        }else if(mMarketSel.equals("amazon")) {
            // Amazon always counts as supported, although its operation branches here are empty.
            return true;
        }
        return false;
    }

    // 发起购买操作
    public void buyOneGoods(String goodsId, String uid, String buyType, int callBack){
        if(mMarketSel.equals("google")) {
            // On this path the three diagnostics are logged, error -2 is reported, and the
            // connection is torn down and rebuilt with the stored mActivity; the purchase itself
            // is not retried, so the caller must buy again after setup finishes.
            if (isBillingSupported() == false) {
                boolean readyStatus = getReadyStatus();
                int connectionState = getConnectionState();
                boolean objHelperInit = mGoogleHelper != null;

                XcyyIapHelper.runPurchasingLog("XcyyIapHelper XcyyIapHelper billing getReadyStatus = " + readyStatus, null);
                XcyyIapHelper.runPurchasingLog("XcyyIapHelper XcyyIapHelper billing connect = " + connectionState, null);
                XcyyIapHelper.runPurchasingLog("XcyyIapHelper XcyyIapHelper billing objHelperinit = " + objHelperInit, null);

                XcyyIapHelper.runOnGLErrorMsg(-2, "not support billing");
                XcyyIapHelper.runOnBillingGLErrorMsg("InappSelectCtrl->buyOneGoods->not support billing", null);

                XcyyIapHelper.runPurchasingLog("XcyyIapHelper restartBilling gogogo ", null);
                closeBillingServer();
                reConnectBillingServer(mActivity);
                return;
            }
            // Cannot be null here, because isBillingSupported just returned true, which requires
            // getHelperObj to be non-null.
            getHelperObj().buyOneGoods(goodsId, uid, buyType, callBack);
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    public void consumePurchase(final String purchaseType) {
        if(mMarketSel.equals("google")) {
            if (isBillingSupported() == false) {
                // Error -104 is the code used for both consume paths when billing is unavailable.
                XcyyIapHelper.runOnGLErrorMsg(-104, "consumePurchase failed no BillingSupported   ");
                XcyyIapHelper.runOnBillingGLErrorMsg("GoogleIapHelper->consumePurchase->exception = no BillingSupported", null);
                return;
            }
            getHelperObj().consumePurchase(purchaseType);
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    public void onlyConsumePurchase(final String orderId) {
        if(mMarketSel.equals("google")) {
            if (isBillingSupported() == false) {
                XcyyIapHelper.runOnGLErrorMsg(-104, "onlyConsumePurchase failed no BillingSupported   ");
                XcyyIapHelper.runOnBillingGLErrorMsg("GoogleIapHelper->onlyConsumePurchase->exception = no BillingSupported", null);
                return;
            }
            getHelperObj().onlyConsumePurchase(orderId);
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    public void checkUncompleteTransactions(int callBackID) {
        if(mMarketSel.equals("google")) {
            if (isBillingSupported() == false) {
                // Replies immediately to the caller's callback id with no order and error code
                // -110, so the Lua side gets an answer even when billing is unavailable.
                sInstance.mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBackID), "{\"hasOrder\":false,\"errorCode\":\"-110\"}");
                return;
            }
            getHelperObj().checkUncompleteTransactions(callBackID);
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    public void checkPendingTransactions(int callBackID) {
        if(mMarketSel.equals("google")) {
            if (isBillingSupported() == false) {
                // Same immediate -110 reply, using the hasPendingOrder key that
                // checkPendingTransactions answers with.
                sInstance.mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBackID), "{\"hasPendingOrder\":false,\"errorCode\":\"-110\"}");
                return;
            }
            getHelperObj().checkPendingTransactions(callBackID);
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    // 去除内购的待执行 item
    public void removePendingTransactions(final String orderId) {
        if(mMarketSel.equals("google")) {
            if (isBillingSupported() == false) {
                // Returns silently; no error or callback is sent when the item cannot be removed.
                return;
            }
            getHelperObj().removePendingTransactions(orderId);
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // 断开与服务器的连接
    public void closeBillingServer() {
        if(mMarketSel.equals("google")) {
            XcyyIapHelper.runPurchasingLog("XcyyIapHelper closeBillingServer", null);
            mBillingUtil.closeBillingServer();
            // With the flag cleared and the helper dropped, every gated operation fails
            // isBillingSupported until a later connection finishes setup.
            mBillingInit = false;
            destroyHelperObj();
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    // 重连服务器
    public void reConnectBillingServer(Activity activity) {
        // Unlike closeBillingServer, this clears state for every market before checking which one
        // is selected.
        mBillingInit = false;
        destroyHelperObj();

        if(mMarketSel.equals("google")) {
            Log.d(TAG, "----csc reConnectBillingServer");
            XcyyIapHelper.runPurchasingLog("XcyyIapHelper reConnectBillingServer", null);
            initBillingClient(activity);
        }
    }

    // 是否 markectReady
     public boolean getReadyStatus() {
         return mBillingUtil.getReadyStatus();
     }

    // 现在的 市场可以交互的状态
     public int getConnectionState() {
         return mBillingUtil.getConnectionState();
     }

     /**
      * Only notifies the listener when one is set; it leaves mBillingInit and the helper
      * unchanged.
      */
     public static void onBillingServiceDisconnected(){
        if(null != sInstance.mSDKInterfaceListener) {
            sInstance.mSDKInterfaceListener.sdkDelegateCallBack("iapPaymentStatusCallback", "BillingServiceDisconnected");
        }
     }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setInterFaceListener(XcyySDKInterface sdkInterface) {
        mSDKInterfaceListener = sdkInterface;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onResume() {
        // Forwarded whenever a helper exists, regardless of mBillingInit.
        if(mGoogleHelper != null) {
            Log.d(TAG, "----csc onResume");
            mGoogleHelper.onResume();
        }
    }

    /**
     * Returns the helper's answer for Google, true for Amazon, and false when billing is
     * unavailable or no known market is selected.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mMarketSel.equals("google")) {
            if(!isBillingSupported()){
                return false;
            }
            return getHelperObj().onActivityResult(requestCode, resultCode, data);
        }else if(mMarketSel.equals("amazon")) {
            return true;
        }
        return false;
    }

    public void onDestroy() {
        Log.v(TAG, "XcyyIapHelper onDestroy");
        XcyyIapHelper.runPurchasingLog("XcyyIapHelper onDestroy", null);
        if (mGoogleHelper != null) {
            // The helper gets its own cleanup before the reference is dropped.
            mGoogleHelper.onDestroy();
        }
        mGoogleHelper = null;
        // With the listener cleared, later logs and error reports only reach Logcat; mBillingInit
        // and the BillingUtil connection are left as they are.
        sInstance.mSDKInterfaceListener = null;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 查询已购买的商品
    public void queryPurchases(){
        if(mMarketSel.equals("google")) {
            if (isBillingSupported() == false) {
                return;
            }
            // Returns without any callback when billing is unavailable, so callers get no answer
            // in that case.
            getHelperObj().queryPurchases();
        }else if(mMarketSel.equals("amazon")) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 发生错误时的回调函数
    static void runOnGLErrorMsg(int result, String errorMsg) {
        try {
            JSONObject headerMsg = new JSONObject();
            // For example, buyOneGoods's failure produces {"errorCode":-2,"errorMsg":"not support
            // billing"} on the iapPaymentFaildCallback channel; putOpt skips null values.
            headerMsg.putOpt("errorCode", result);
            if (errorMsg != null) {
                headerMsg.putOpt("errorMsg", errorMsg);
            }
            if(null != sInstance.mSDKInterfaceListener) {
                sInstance.mSDKInterfaceListener.sdkDelegateCallBack("iapPaymentFaildCallback", headerMsg.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void runOnBillingGLErrorMsg(String errorMsg, BillingResult billingResult) {
        try {
            JSONObject headerMsg = new JSONObject();

            // Shares the iapPaymentStepLog channel with runPurchasingLog; the two are told apart
            // by the errorMsg key here versus purchasingLog there, plus optional responseCode and
            // debugMsg.
            headerMsg.putOpt("time", XcyyIapHelper.getCurrentTimeString());
            headerMsg.putOpt("errorMsg", errorMsg);

            if(billingResult != null){
                headerMsg.putOpt("responseCode", billingResult.getResponseCode());
                headerMsg.putOpt("debugMsg", billingResult.getDebugMessage());
            }

            String headerMsgstring = headerMsg.toString();

            Log.d(TAG, "runOnBillingGLErrorMsg: "+headerMsgstring);
            if (sInstance.mSDKInterfaceListener != null) {
                sInstance.mSDKInterfaceListener.sdkDelegateCallBack("iapPaymentStepLog", headerMsgstring);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void runPurchasingLog(String errorMsg, BillingResult billingResult) {
        try {
            JSONObject headerMsg = new JSONObject();

            headerMsg.putOpt("time", XcyyIapHelper.getCurrentTimeString());
            // The parameter named errorMsg carries ordinary progress text here, stored under
            // purchasingLog rather than errorMsg.
            headerMsg.putOpt("purchasingLog", errorMsg);

            if (billingResult != null) {
                headerMsg.putOpt("responseCode", billingResult.getResponseCode());
                headerMsg.putOpt("debugMsg", billingResult.getDebugMessage());
            }

            String headerMsgstring = headerMsg.toString();

            Log.d(TAG, "runPurchasingLog: " + headerMsgstring);
            if (sInstance.mSDKInterfaceListener != null) {
                sInstance.mSDKInterfaceListener.sdkDelegateCallBack("iapPaymentStepLog", headerMsgstring);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getCurrentTimeString(){
        String time = "";
        try {
            // Formats the current millis as year-month-day hours:minutes:seconds.milliseconds in
            // the device's default time zone; a new formatter is made each call, and on failure
            // the initial value is returned.
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }
}
