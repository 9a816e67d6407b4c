/*
 * Bridges Google Play billing results to a Lua-side listener for in-app purchases, working through
 * the shared BillingUtil singleton. Purchases reach onPurchasesUpdated and go to handlePurchase,
 * which sends known purchases straight to their Lua callback and queues the rest as pending or
 * uncomplete orders for later lookup. Consumption takes a JSON order, records in onlyConsumeMap
 * whether Lua wants the result, and onConsumeFinished reads and clears that entry. The check
 * methods turn the queued orders into numbered JSON and always release the Lua callback afterward.
 * The listener must be set before any purchase, consume or check result arrives.
 */
package com.elvalio.xcyyiaphelper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.elvalio.xcyysdkcommon.XcyySDKInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GoogleIapHelper{
    private static final String TAG = "GoogleIapHelper";
    
    /**
     * Held from construction but not read by any method of this class.
     */
    private Activity actMyActivity = null;
    /**
     * Dereferenced without a null check on every callback path, so setSDKInterfaceListener must
     * run before purchases or consume results arrive.
     */
    protected XcyySDKInterface mSDKInterfaceListener = null;
    /**
     * Never assigned here, so it is only the false fallback in isBillingSupported.
     */
    private boolean bBillingSupported = false;
    private final BillingUtil billingUtil = BillingUtil.getInstance();
    /**
     * Maps purchase token to whether Lua skips the consume result: true means log only, false
     * means send "consumeCallBack".
     */
    private Map<String,Boolean>onlyConsumeMap = new HashMap<>();
    /**
     * Set when a known purchase is reported as PURCHASING and cleared after one combined
     * "iapPurchasingCallback", so that later completed orders do not each fire that callback.
     */
    private Boolean mIsPendingCallback = false;

    public GoogleIapHelper(Activity inActivity) {
        actMyActivity = inActivity;
    }

    void setSDKInterfaceListener(XcyySDKInterface sdkCallBack){
        mSDKInterfaceListener = sdkCallBack;
    }

    //查看当前 Goole SDK 是否启动成功并没有错误
    public boolean isBillingSupported(){
        // billingUtil is final and set once from getInstance(), so the fallback only applies if
        // that returned null.
        if (billingUtil != null){
            return billingUtil.getServiceConnected();
        }
        return  bBillingSupported;
    }

    public void onResume(){
        Log.d(TAG, "----csc onResume");
        // Purchases are refreshed only while the billing service is connected; otherwise resuming
        // does nothing.
        if (billingUtil != null && billingUtil.getServiceConnected()){
            billingUtil.queryPurchases();
        }
    }


    public void onDestroy(){
        if (billingUtil != null){
            billingUtil.destroy();
        }
    }

    public BuyGoodsInfo getBuyGoodsInfo(String uid,String itemId,String buyType){
        // Match needs all three of item id, buy type and uid to be equal; the first such entry is
        // returned and null if none match.
        for (BuyGoodsInfo info : getBuyGoodsInfoList()) {
            if (info.getItemID().equals(itemId) && info.getBuyType().equals(buyType) && info.getUID().equals(uid))
                return info;
        }
        return null;
    }

    public BuyGoodsInfo getBuyGoodsInfo(Purchase purchase) {
        // In this class it returns null, so handlePurchase treats every purchase as an unknown buy
        // and takes the restore branch.
        return null;
    }

    public List<? extends BuyGoodsInfo> getBuyGoodsInfoList() {
        return null;
    }

    public void removeGoodsInfo(Purchase purchase) {
    }

    public void removeGoodsInfo(String uid, String itemId) {
    }

    public void setSkuList(String[] skuList) {
    }

    public void buyOneGoods(String itemId, String uid, String buyType, int callBack) {
    }

    public void consumePurchase(String token) {
        Log.d(TAG, "----csc java 开始进行消耗订单");
        // Despite the parameter name, the string is parsed as JSON by consumePurchaseOrder, not
        // used as a raw token.
        consumePurchaseOrder(token,false);
    }

    public void onlyConsumePurchase(String token){
        Log.d(TAG, "----csc java 只进行消耗订单,不需要回调lua通知是否消耗成功");
        consumePurchaseOrder(token,true);
    }

    protected void consumePurchaseOrder(String orderJson,boolean onlyConsumeFlag){
        try {
            JSONObject jsonObject = new JSONObject(orderJson);
            // Reads "token" first and falls back to "purchaseToken"; with neither key present the
            // token becomes an empty string.
            String token = jsonObject.optString("token", jsonObject.optString("purchaseToken"));
            Log.d(TAG, "----csc java 开始进行消耗订单token = " + token);
            ConsumeParams.Builder builder = ConsumeParams.newBuilder().setPurchaseToken(token);
            // The consume runs asynchronously; its outcome comes back through onConsumeFinished
            // keyed by the same token.
            billingUtil.consumeAsync(builder.build());
            if (onlyConsumeMap.containsKey(token)) {
                onlyConsumeMap.remove(token);
            }
            // A repeated consume of the same token overwrites the earlier flag, so only the latest
            // request decides whether Lua is told.
            onlyConsumeMap.put(token,onlyConsumeFlag);
        }catch (Exception e){
            e.printStackTrace();
            // Bad JSON or a billing failure is reported as error -104 and also logged through the
            // billing error path.
            runOnGLErrorMsg(-104, "consumePurchaseOrder exception = " + e.getMessage());
            runOnBillingGLErrorMsg("GoogleIapHelper->consumePurchaseOrder->exception = "  + e.getMessage(),null);
        }
    }

    public void onConsumeFinished(String token,int errorCode){
        Log.d(TAG, "----csc 消耗完毕 消耗结果 result: " + errorCode );
        try {
            // Tokens never registered by consumePurchaseOrder skip the Lua callback and are only
            // logged as an error.
            if (onlyConsumeMap.containsKey(token)){
                if (!Boolean.TRUE.equals(onlyConsumeMap.get(token))){
                    // Example: flag false and code 0 (OK) sends ("consumeCallBack", "true", "0");
                    // code 7 sends "false", "7" and also logs an error.
                    if (errorCode == BillingClient.BillingResponseCode.OK){
                        //只需要返回一个lua函数,然后添加一个参数类型
                        mSDKInterfaceListener.sdkDelegateCallBack("consumeCallBack", "true", String.valueOf(errorCode));
                    } else{
                        mSDKInterfaceListener.sdkDelegateCallBack("consumeCallBack", "false", String.valueOf(errorCode));
                        runOnBillingGLErrorMsg("GoogleIapHelper->onConsumeFinished->onlyConsumeFlag = false,token = " +token + ",result = " + errorCode ,null);
                    }
                }else {
                    runOnBillingGLErrorMsg("GoogleIapHelper->onConsumeFinished->onlyConsumeFlag = true,token = " +token + ",result = " + errorCode ,null);
                }
                // Removed after handling, so a second finish for the same token lands in the
                // not-registered branch.
                onlyConsumeMap.remove(token);
            }else {
                runOnBillingGLErrorMsg("GoogleIapHelper->onConsumeFinished->onlyConsumeMap not contains token = " +token + ",result = " + errorCode ,null);
            }
        }catch (Exception e){
            e.printStackTrace();
            runOnBillingGLErrorMsg("GoogleIapHelper->onConsumeFinished->exception = " + e.getMessage() + ",result = " + errorCode ,null);
        }
    }

    public void onPurchasesUpdated(List<Purchase> purchases){
        Log.d(TAG, "----csc 请求到当前商品信息 "+purchases.size()+"个");
        // Each purchase is handled in list order, so pending and uncomplete queues fill in that
        // order.
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    void handlePurchase(Purchase purchase) {
        Log.d(TAG,"----csc 开始处理每一笔 订单信息 这里要区分开当前是补单的还是正常购买的");
        // Raw receipt, signature, order id and the account identifiers are forwarded to Lua
        // unchanged as strings.
        String sReceipt = purchase.getOriginalJson();
        String sSignature = purchase.getSignature();
        String sOrderId = purchase.getOrderId();

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String sUid = accountIdentifiers.getObfuscatedAccountId();
        String sBuyType =  accountIdentifiers.getObfuscatedProfileId();

        Log.d(TAG,"----csc 订单信息  sReceipt = "+ sReceipt);
        Log.d(TAG,"----csc 订单信息  sSignature = "+   sSignature);
        Log.d(TAG,"----csc 订单信息  sOrderId = "+   sOrderId);
        Log.d(TAG,"----csc 订单信息  sUid = "+   sUid);
        Log.d(TAG,"----csc 订单信息  sBuyType = "+   sBuyType);

        // A non-null buyInfo means a purchase request was started here; null means the purchase is
        // restored from an earlier session.
        BuyGoodsInfo buyInfo = getBuyGoodsInfo(purchase);
        if (buyInfo != null) {
            //已经发起过支付请求的回调
            Log.d(TAG,"----csc 当前商品属于正常流程购买下的回调 .. 走正常流程");
            int iAcknowledged = purchase.getPurchaseState();
            boolean bIsReceiptValid = false;
            // Only PURCHASED and PENDING purchases go on; any other state is dropped without a
            // callback.
            if(iAcknowledged == Purchase.PurchaseState.PURCHASED || iAcknowledged == Purchase.PurchaseState.PENDING) {
                    int purchaseState = purchase.getPurchaseState();
                    String stringPurchaseState = "PURCHASED";
                    if (purchaseState == Purchase.PurchaseState.PENDING){
                        //检测当前处于 PURCHASING 下的订单
                        if (billingUtil.checkPurchaseInList(purchase)){
                            Log.d(TAG,"----csc 当前商品状态为 PURCHASING 已经回调过,未改变成 PURCHASED 的话不再进行lua 回调");
                            bIsReceiptValid = false;
                        }else {
                            Log.d(TAG,"----csc 当前商品属于 PURCHASING 放入数组");
                            // The first sighting of a PENDING purchase is queued and reported to
                            // Lua once as "PURCHASING".
                            billingUtil.pushPendingTransaction(purchase);
                            bIsReceiptValid = true;
                            stringPurchaseState = "PURCHASING";

                        }
                    }else {
                        bIsReceiptValid = true;
                        stringPurchaseState = "PURCHASED";
                    }

                if (bIsReceiptValid){
                    //PENDING  为该订单正在处理中，
                    //PURCHASED  为该订单已经完成购买
                    Log.d(TAG,"----csc 当前订单状态 :" + stringPurchaseState);
                    if (bIsReceiptValid) {
                        //返回整合之后的参数
                        try {
                            JSONObject receiptObj = new JSONObject();
                            // putOpt leaves out any field whose value is null, so Lua must accept
                            // missing keys.
                            receiptObj.putOpt("sReceipt",sReceipt);
                            receiptObj.putOpt("sSignature",sSignature);
                            receiptObj.putOpt("sOrderId",sOrderId);
                            receiptObj.putOpt("sPurchaseStatus",stringPurchaseState);
                            receiptObj.putOpt("sUid",sUid);
                            receiptObj.putOpt("sBuyType",sBuyType);

                            Log.d(TAG,"----csc 转换成的 jsondata = "+receiptObj);
                            int callBack = buyInfo.getCallBack();
                            // The callback id saved with the buy request picks which Lua function
                            // gets the receipt JSON.
                            mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBack), receiptObj.toString());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                Log.d(TAG,"----csc 只有在 PURCHASED 的时候会把这个商品删掉");
                                // Only a PURCHASED result drops the buy record and takes its order
                                // id off the pending list; a PENDING one keeps both so the later
                                // PURCHASED update still finds them.
                                removeGoodsInfo(purchase);
                                billingUtil.checkRemovePendingList(sOrderId,false);
                                //为了防止多次回调 当前 是  PUECHASED 的时候
                                //所有 purchasing 全部都得到回调 并且修改成 purchased 之后 修改 mIsPendingCallback
                                if (mIsPendingCallback && billingUtil.getPendingChangeState()){
                                    Log.d(TAG,"----csc ..当前是 有purchasing 状态的订单完成了 需要重新走一次 补单, ");
                                    billingUtil.pushUmconleteTransaction(purchase);
                                    //这里是能够确定 所有的purchasing 状态全部完成了 获取的数据是一样的 那么就只需要调用一次就可以了
                                    mSDKInterfaceListener.sdkDelegateCallBack("iapPurchasingCallback");
                                    mIsPendingCallback = false;
                                }
                            }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                                //存在 PENDING 的订单时先记下标记, 不直接通知lua
                                //而是 在有 PUECHASED 的商品回调进行的时候 走一次补单流程
                                mIsPendingCallback = true;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // JSON or callback failures are reported as error -105.
                            runOnGLErrorMsg(-105, "handlePurchase exception = " + e.getMessage());
                            runOnBillingGLErrorMsg("GoogleIapH elper->handlePurchase->exception = "  + e.getMessage(),null);
                        }
                    }
                }
            }
        } else {
            //属于处理没完成的 订单情况 .. 区分 pending PURCHASED
            Log.d(TAG,"----csc 当前是属于处理没完成的订单 .. 走补单流程 .. ");
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                Log.d(TAG,"----csc ..订单是完成状态 走补单流程 ..将数据存入 等待lua 端获取 ");
                //只有改回有补单的流程 pending 状态下再次走这个流程会当做purchased堆数据继续处理的
                billingUtil.setPendingChangeState(false);
                billingUtil.pushUmconleteTransaction(purchase);
                //提前将存在  purchasing 的状态在去通知 lua 进行一个补单的告知, 防止每个 PUECHASED 都需要回调一次.
                if (billingUtil.getPendingChangeState()){
                    Log.d(TAG,"----csc ..当前是 有purchasing 状态的订单完成了. 需要通知lua端进行补单 ");
                    mSDKInterfaceListener.sdkDelegateCallBack("iapPurchasingCallback");
                }
            }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                Log.d(TAG,"----csc ..订单是 pending 状态 走补单流程 ..将数据存入 等待lua 端获取 ");
                // Restored PENDING purchases are only queued; Lua reads them later through
                // checkPendingTransactions.
                billingUtil.pushPendingTransaction(purchase);
            }
        }
    }

    void runOnGLErrorMsg(int iErrorId, String sMsg)
    {
      // Error reporting is delegated to the static XcyyIapHelper methods; these wrappers only
      // forward their arguments.
      XcyyIapHelper.runOnGLErrorMsg(iErrorId, sMsg);
    }

    void runOnBillingGLErrorMsg(String sMsg, BillingResult billingResult)
    {
        XcyyIapHelper.runOnBillingGLErrorMsg(sMsg, billingResult);
    }

    void runPurchasingLog(String sMsg, BillingResult billingResult)
    {
        XcyyIapHelper.runPurchasingLog(sMsg, billingResult);
    }

    public void checkUncompleteTransactions(int callBack){
        Log.d(TAG,"----csc java checkUncompleteTransactions 检测当前是否有未完成的订单");
        try {
            String productId;
            List<Purchase> purchaseInfos = billingUtil.checkUncompleteTransactions();
            JSONObject jsonData = new JSONObject();
            // Orders are keyed by position from "1" up; for two orders Lua gets
            // {"hasOrder":true,"jsonData":{"1":{...},"2":{...}}}.
            if (!purchaseInfos.isEmpty()){
                for (int i  = 0; i < purchaseInfos.size(); i++){
                    Purchase purchase = purchaseInfos.get(i);
                    JSONObject itemInfo = new JSONObject();
                    // Product id comes from the first SKU with its "test" text removed, so the
                    // same id shape reaches Lua as in live purchases.
                    productId = replaceTestProductId(purchase);
                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                    itemInfo.putOpt("sReceipt", purchase.getOriginalJson());
                    itemInfo.putOpt("sSignature",purchase.getSignature());
                    itemInfo.putOpt("sOrderId", purchase.getOrderId());
                    itemInfo.putOpt("sProductId",productId);
                    itemInfo.putOpt("sUid",accountIdentifiers.getObfuscatedAccountId());
                    itemInfo.putOpt("sBuyType", accountIdentifiers.getObfuscatedProfileId());
                    jsonData.putOpt(String.valueOf(i+1),itemInfo);
                }

                Log.d(TAG,"----csc 转换成的 jsondata = "+jsonData);
                mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBack), "{\"hasOrder\":true,\"jsonData\":" + jsonData.toString() + "}");
                // The Lua function is released right after the single result call, so each
                // callback id gets exactly one answer.
                mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(callBack));
            }else {
                Log.d(TAG,"----csc java checkUncompleteTransactions 当前没有未完成的订单");
                mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBack), "{\"hasOrder\":false}");
                mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(callBack));
            }
        } catch (Exception e) {
            // Any failure, including a purchase with no SKU, still answers hasOrder false with
            // error "-107" and releases the callback so Lua is not left waiting.
            mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBack), "{\"hasOrder\":false,\"errorCode\":\"-107\"}");
            mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(callBack));
            runOnBillingGLErrorMsg("GoogleIapHelper->checkUncompleteTransactions->exception = "  + e.getMessage(),null);
        }
    }
    public void checkPendingTransactions(int callBack){
        Log.d(TAG,"----csc java checkPendingTransactions 开始检索当前是否还存在 pending 状态下的订单");
        try {
            String productId;
            // Same shape as checkUncompleteTransactions but built from the pending queue and keyed
            // by "hasPendingOrder".
            List<Purchase> pendingInfos = billingUtil.checkPendingTransactions();
            JSONObject jsonData = new JSONObject();
            if (!pendingInfos.isEmpty()){
                for (int i  = 0; i < pendingInfos.size(); i++){
                    Purchase pendingInfo = pendingInfos.get(i);
                    JSONObject itemInfo = new JSONObject();
                    productId = replaceTestProductId(pendingInfo);
                    AccountIdentifiers accountIdentifiers = pendingInfo.getAccountIdentifiers();
                    itemInfo.putOpt("sReceipt", pendingInfo.getOriginalJson());
                    itemInfo.putOpt("sSignature",pendingInfo.getSignature());
                    itemInfo.putOpt("sOrderId", pendingInfo.getOrderId());
                    itemInfo.putOpt("sProductId",productId);
                    itemInfo.putOpt("sUid",accountIdentifiers.getObfuscatedAccountId());
                    itemInfo.putOpt("sBuyType", accountIdentifiers.getObfuscatedProfileId());
                    jsonData.putOpt(String.valueOf(i+1),itemInfo);
                }
                Log.d(TAG,"----csc java checkPendingTransactions 当前还存在 pending 状态的订单 jsondata  = "+jsonData);
                mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBack), "{\"hasPendingOrder\":true,\"jsonData\":" + jsonData.toString() + "}");
                mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(callBack));
            }else {
                Log.d(TAG,"----csc java checkPendingTransactions 当前已经没有了");
                mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBack), "{\"hasPendingOrder\":false}");
                mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(callBack));
            }
        } catch (Exception e) {
            // Failures answer hasPendingOrder false with error "-108" and still release the
            // callback.
            mSDKInterfaceListener.sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(callBack), "{\"hasPendingOrder\":false,\"errorCode\":\"-108\"}");
            mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(callBack));
            runOnBillingGLErrorMsg("GoogleIapHelper->checkPendingTransactions->exception = "  + e.getMessage(),null);
        }
    }

    public void removePendingTransactions(String orderId){
        Log.d(TAG,"----csc java 通知下来删除 pending 订单 因为已经多次认证未变成 purchased 状态 需要去消耗掉");
        // Passes true, unlike the false that handlePurchase passes when a PURCHASED order leaves
        // the pending list.
        billingUtil.checkRemovePendingList(orderId,true);
    }
    public void queryPurchases(){
        // Same connected-only guard as onResume; calls made while disconnected are ignored.
        if (billingUtil != null && billingUtil.getServiceConnected()){
            billingUtil.queryPurchases();
        }
    }

    public String replaceTestProductId(Purchase purchase){
        // Only the first SKU is read; a purchase with an empty SKU list throws here.
        String productId = purchase.getSkus().get(0);
        Log.v(TAG,"----csc replaceTestProductId productId = " + productId);
        if (productId.contains("test_")){
            // replace removes every "test" in the id, so "test_gems" becomes "_gems".
            productId =  productId.replace("test","");
        }
        return productId;
    }

}
