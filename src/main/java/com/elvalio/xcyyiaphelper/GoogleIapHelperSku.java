package com.elvalio.xcyyiaphelper;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class GoogleIapHelperSku extends GoogleIapHelper {


    private static final String TAG = "GoogleIapHelperSku";

    private Activity actMyActivity = null;
    /**
     * Entries are added only after initiatePurchaseFlow. Before adding, addGoodsInfo drops any
     * earlier entries with the same item id and buy type when the inherited lookup finds one.
     */
    private final List<BuySkuDetailsInfo> buyGoodsInfoList = new ArrayList<>();//所有已经购买过未消耗的商品,包括失败和没有付款的
    /**
     * Cache of details for every id in mAllSkuList. In this class it is cleared and refilled only
     * inside the query callback in buyOneGoods.
     */
    private List<SkuDetails> mSkuDetailList = new ArrayList<>();
    /**
     * Filled once by setSkuList, and sent whole to every details query.
     */
    private List<String> mAllSkuList = new ArrayList<>();
    private boolean bBillingSupported = false;
    private BillingUtil billingUtil = BillingUtil.getInstance();
    private Map<String,Boolean> onlyConsumeMap = new HashMap<>();

    @Override
    public List<? extends BuyGoodsInfo> getBuyGoodsInfoList() {
        // Returns the live list rather than a copy.
        return buyGoodsInfoList;
    }

    @Override
    public BuyGoodsInfo getBuyGoodsInfo(Purchase purchase) {
        Log.d(TAG ,"----csc getBuyGoodsInfo");
        if(purchase != null){
            BuyGoodsInfo outGoodsInfo=null;
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            for (BuySkuDetailsInfo goodsInfo:buyGoodsInfoList){
                if (checkPurchaseSkuEquals(purchase, goodsInfo.getSkuDetails().getSku()) &&
                        goodsInfo.getUID().equals(accountIdentifiers.getObfuscatedAccountId()) &&
                        goodsInfo.getBuyType().equals(accountIdentifiers.getObfuscatedProfileId())){
                    outGoodsInfo=goodsInfo;
                    break;
                }
            }
            return outGoodsInfo;
        }
        return null;
    }

    @Override
    public void removeGoodsInfo(@NonNull Purchase purchase) {
        Log.d(TAG ,"----csc java removeGoodsInfo 购买成功移除商品");
        try {
            if(purchase != null){
                Iterator<BuySkuDetailsInfo> iterator = buyGoodsInfoList.iterator();
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                // Iterator removal allows deleting during the walk, and every match is removed.
                while (iterator.hasNext()){
                    BuySkuDetailsInfo goodsInfo = iterator.next();
                    if (checkPurchaseSkuEquals(purchase, goodsInfo.getSkuDetails().getSku()) &&
                            goodsInfo.getUID().equals(accountIdentifiers.getObfuscatedAccountId()) &&
                            goodsInfo.getBuyType().equals(accountIdentifiers.getObfuscatedProfileId())){
                        Log.d(TAG ,"----csc java removeGoodsInfo 成功找到对应的商品移除");
                        // The callback is released before its entry is removed.
                        mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(goodsInfo.getCallBack()));
                        iterator.remove();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            runOnBillingGLErrorMsg("GoogleIapHelper->removeGoodsInfo(Purchase purchase)->exception = "+e.getMessage(),null);
        }
    }

    @Override
    public void removeGoodsInfo(@NonNull String itemID, @NonNull String buyType) {
        try {
            Iterator<BuySkuDetailsInfo> iterator = buyGoodsInfoList.iterator();
            while (iterator.hasNext()){
                BuySkuDetailsInfo goodsInfo = iterator.next();
                // Ignores uid, so the same item and buy type are removed for any account.
                if (goodsInfo.getItemID().equals(itemID) &&
                        goodsInfo.getBuyType().equals(buyType)){
                    Log.d(TAG ,"----csc java removeGoodsInfo By addGoodsInfo  step 成功找到对应的商品移除");
                    mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(goodsInfo.getCallBack()));
                    iterator.remove();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            runOnBillingGLErrorMsg("GoogleIapHelper->removeGoodsInfo(@NonNull String itemID,@NonNull String buyType)->exception = "+e.getMessage(),null);
        }
    }

    public GoogleIapHelperSku(Activity activity) {
        super(activity);
    }

    /**
     * The removal that follows keys on item id and buy type, so only this new entry remains for
     * that pair.
     */
    private void addGoodsInfo(String uid,String itemId, String buyType,int callBack,SkuDetails skuDetails) {
        BuyGoodsInfo goodsInfo = getBuyGoodsInfo(uid,itemId, buyType);
        if (goodsInfo != null) {
            Log.d(TAG, "----csc java addGoodsInfo 当前商品已经存在过列表中,需要先删除掉 itemID:" + itemId + ",buytype = " + buyType);
            removeGoodsInfo(itemId, buyType);
        }
        buyGoodsInfoList.add(new BuySkuDetailsInfo(uid,itemId,buyType,callBack,skuDetails));
    }

    private void buyPurchaseGoods(@NonNull List<SkuDetails> skuDetailsList,String uid, String itemId,String buyType,int callBack) {
        SkuDetails sku = null;
        for (SkuDetails skuDetails : skuDetailsList) {
            String skuID = skuDetails.getSku();
            if (itemId.equals(skuID)) {
                sku = skuDetails;
                break;
            }
        }
        // Unlike the product helper, this call is not wrapped in a try, so an exception from
        // initiatePurchaseFlow propagates to the caller or query callback, and no entry is added.
        if (sku != null) {
            Log.d(TAG, "----csc java initiatePurchaseFlow");
            // The billing error reporter doubles here as a progress log.
            runOnBillingGLErrorMsg("GoogleIapHelperSku 4.0->initiatePurchaseFlow",null);
            billingUtil.initiatePurchaseFlow(sku,uid,buyType);
            addGoodsInfo(uid,itemId,buyType,callBack,sku);
        } else {
            runOnGLErrorMsg(-102, "buyPurchaseGoods not in skuDetailsList");
            runOnBillingGLErrorMsg("GoogleIapHelper->buyPurchaseGoods->itemID not in skuDetailsList = " + mSkuDetailList.size() + ",itemID = " + itemId + ",buyType = " + buyType,null);
        }
    }

    @Override
    public void buyOneGoods(String itemId, String uid, String buyType,int callBack) {//调起购买
        Log.d(TAG, "----csc java SkuMode buyOneGoods 调起购买 mSkuDetailList size = "+mSkuDetailList.size());
        runOnBillingGLErrorMsg("GoogleIapHelperSku 4.0->buyOneGoods->itemID = " + itemId,null);
        // The query only runs while the cache is empty. Example: after setSkuList({"a","b"}),
        // buying "c" fills the cache with details for a and b, and "c" then fails in
        // buyPurchaseGoods. Later buys skip the query because the cache is no longer empty.
        if (mSkuDetailList.isEmpty()){
            billingUtil.querySkuDetailsAsync(getSkuList(),(responseCode, list) -> {
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK code with a null list is reported as an error, and the cache is left
                    // empty so the next call queries again.
                    if (list != null) {
                        mSkuDetailList.clear();
                        mSkuDetailList.addAll(list);
                        buyPurchaseGoods(mSkuDetailList,uid,itemId,buyType,callBack);
                    } else {
                        runOnGLErrorMsg(responseCode.getResponseCode(),"skuDetails is null");
                        runOnBillingGLErrorMsg("GoogleIapHelper->buyOneGoods->skuDetailsList is null"+"->itemID = " + itemId + ",buyType = " + buyType,responseCode);
                    }
                }else{
                    runOnGLErrorMsg(responseCode.getResponseCode(),responseCode.getDebugMessage());
                    runOnBillingGLErrorMsg("GoogleIapHelper->buyOneGoods->itemID = " + itemId + ",buyType = " + buyType,responseCode);
                }
            });
        }else {
            buyPurchaseGoods(mSkuDetailList,uid,itemId,buyType,callBack);
        }
    }

    @Override
    void runOnGLErrorMsg(int code, String message) {
        XcyyIapHelper.runOnGLErrorMsg(code,message);
    }

    @Override
    void runOnBillingGLErrorMsg(String message, BillingResult billingResult) {
        XcyyIapHelper.runOnBillingGLErrorMsg(message,billingResult);
    }

    @Override
    public void setSkuList(String[] inputSkuList) {
        // Only the first call with a non-empty array takes effect, and later calls are ignored. An
        // empty array leaves the list empty, so a later call can still fill it. Duplicate ids are
        // kept.
        if (mAllSkuList.isEmpty()){
            if (inputSkuList.length > 0){
                Collections.addAll(mAllSkuList, inputSkuList);
            }
        }
    }

    private List<String> getSkuList() {
        return mAllSkuList;
    }

    private boolean checkPurchaseSkuEquals(Purchase purchase,String skuID){
        // Exact membership test against the purchase's SKU list.
        List<String> skus = purchase.getSkus();
        return skus.contains(skuID);
    }

}
