package com.elvalio.xcyyiaphelper;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class GoogleIapHelperProduct extends GoogleIapHelper{


    private static final String TAG = "GoogleIapHelperProduct";
    /**
     * Entries are added only after a purchase flow has been launched. Before adding, addGoodsInfo
     * drops any earlier entries with the same item id and buy type when the inherited lookup finds
     * one.
     */
    private final List<BuyProductDetailsInfo> buyGoodsInfoList = new ArrayList<>();//所有已经购买过未消耗的商品,包括失败和没有付款的
    private boolean bBillingSupported = false;
    private BillingUtil billingUtil = BillingUtil.getInstance();
    private Map<String,Boolean> onlyConsumeMap = new HashMap<>();

    @Override
    public List<? extends BuyGoodsInfo> getBuyGoodsInfoList() {
        // Returns the live list rather than a copy, so a caller that changes it changes this
        // helper's pending purchases.
        return buyGoodsInfoList;
    }

    @Override
    public BuyGoodsInfo getBuyGoodsInfo(Purchase purchase) {
        Log.d(TAG, "----csc getBuyGoodsInfo");
        if (purchase != null) {
            BuyGoodsInfo outGoodsInfo=null;
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            for (BuyProductDetailsInfo goodsInfo : buyGoodsInfoList) {
                if (checkPurchaseProductEquals(purchase, goodsInfo.getProductDetails().getProductId()) &&
                        goodsInfo.getUID().equals(accountIdentifiers.getObfuscatedAccountId()) &&
                        goodsInfo.getBuyType().equals(accountIdentifiers.getObfuscatedProfileId())) {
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
        Log.d(TAG, "----csc java removeGoodsInfo 购买成功移除商品");
        try {
            if (purchase != null) {
                Iterator<BuyProductDetailsInfo> iterator = buyGoodsInfoList.iterator();
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                // Walking with the iterator and calling iterator.remove lets entries be deleted
                // mid-loop without a ConcurrentModificationException. Every matching entry is
                // removed, not only the first.
                while (iterator.hasNext()) {
                    BuyProductDetailsInfo goodsInfo = iterator.next();
                    if (checkPurchaseProductEquals(purchase, goodsInfo.getProductDetails().getProductId()) &&
                            goodsInfo.getUID().equals(accountIdentifiers.getObfuscatedAccountId()) &&
                            goodsInfo.getBuyType().equals(accountIdentifiers.getObfuscatedProfileId())) {
                        Log.d(TAG, "----csc java removeGoodsInfo 成功找到对应的商品移除");
                        // The callback id is released through the listener before the entry is
                        // dropped, so the entry's id is still readable here.
                        mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(goodsInfo.getCallBack()));
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and reported rather than rethrown, so callers never see an
            // exception from this method.
            e.printStackTrace();
            runOnBillingGLErrorMsg("GoogleIapHelper->removeGoodsInfo(Purchase purchase)->exception = "+e.getMessage(),null);
        }

    }

    @Override
    public void removeGoodsInfo(@NonNull String itemID, @NonNull String buyType) {
        try {
            Iterator<BuyProductDetailsInfo> iterator = buyGoodsInfoList.iterator();
            while (iterator.hasNext()) {
                BuyProductDetailsInfo goodsInfo = iterator.next();
                // Matches on item id and buy type only, ignoring uid. Entries for the same item
                // and buy type are removed whichever account made them.
                if (goodsInfo.getItemID().equals(itemID) &&
                        goodsInfo.getBuyType().equals(buyType)) {
                    Log.d(TAG, "----csc java removeGoodsInfo By addGoodsInfo  step 成功找到对应的商品移除");
                    mSDKInterfaceListener.sdkDelegateCallBack("releaseLuaFunction",String.valueOf(goodsInfo.getCallBack()));
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnBillingGLErrorMsg("GoogleIapHelper->removeGoodsInfo(@NonNull String itemID,@NonNull String buyType)->exception = "+e.getMessage(),null);
        }
    }

    //做测试用
    @Override
    public String replaceTestProductId(@NonNull Purchase purchase) {
        // Only the first product is examined, so the purchase is expected to hold at least one.
        // Example: "test_gold" contains "test_", and replace strips every "test", giving "_gold";
        // an id without "test_" is returned unchanged.
        String productId = purchase.getProducts().get(0);
        Log.v(TAG, "----csc replaceTestProductId productId = " + productId);
        return productId.contains("test_") ? productId.replace("test", "") : productId;
    }

    public GoogleIapHelperProduct(Activity activity) {
        super(activity);
    }

    /**
     * The inherited lookup decides whether an older entry exists. The removal that follows uses
     * only item id and buy type, so the list ends with this new entry as the single one for that
     * pair.
     */
    private void addGoodsInfo(String uid,String itemId, String buyType,int callBack,ProductDetails productDetails) {
        BuyGoodsInfo goodsInfo = getBuyGoodsInfo(uid,itemId, buyType);
        if (goodsInfo != null) {
            Log.d(TAG, "----csc java addGoodsInfo 当前商品已经存在过列表中,需要先删除掉 itemID:" + itemId + ",buytype = " + buyType);
            removeGoodsInfo(itemId, buyType);
        }
        buyGoodsInfoList.add(new BuyProductDetailsInfo(uid,itemId,buyType,callBack,productDetails));
    }

    private void buyPurchaseGoods(@NonNull List<ProductDetails> productDetailsList,String uid, String itemId,String buyType,int callBack) {
        ProductDetails product = null;
        // Takes the first details object whose product id exactly equals itemId, and ignores the
        // rest of the list.
        for (ProductDetails productDetails : productDetailsList) {
            String productId = productDetails.getProductId();
            if (itemId.equals(productId)) {
                product = productDetails;
                break;
            }
        }
        if (product != null) {
            runPurchasingLog("GoogleIapHelperProduct 5.0->initiatePurchaseFlowV5",null);
            Log.d(TAG, "----csc java initiatePurchaseFlowV5");
            try {
                // The flow is launched before the entry is recorded. If initiatePurchaseFlowV5
                // throws, no entry is added and the error is reported instead.
                billingUtil.initiatePurchaseFlowV5(product,uid,buyType);
                addGoodsInfo(uid,itemId,buyType,callBack,product);
            }catch (Exception e){
                runOnGLErrorMsg(-102,"buyPurchaseGoods Exception");
                runOnBillingGLErrorMsg("GoogleIapHelperProduct 5.0->buyPurchaseGoods->exception = "+e.getMessage(),null);
            }

        } else {
            // An item missing from the query result leaves the list untouched and reports the
            // error together with the list size.
            runOnGLErrorMsg(-102, "buyPurchaseGoods not in productDetailsList");
            runOnBillingGLErrorMsg("GoogleIapHelper->buyPurchaseGoods->itemID not in productDetailsList = " + productDetailsList.size() + ",itemID = " + itemId + ",buyType = " + buyType,null);
        }
    }

    @Override
    public void buyOneGoods(String itemId, String uid, String buyType,int callBack) {//调起购买
        runPurchasingLog("GoogleIapHelperProduct 5.0->buyOneGoods->itemID = " + itemId,null);
        Log.d(TAG, "----csc java ProductMode buyOneGoods 调起购买 itemID "+itemId);
        try {
            // The lambda runs when the query answers, and the purchase continues only on an OK
            // response code. If the callback runs after this method returns, its exceptions fall
            // outside this try.
            billingUtil.queryProductDetailsAsync(itemId,(responseCode, list) -> {
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "----csc 获取到当前商品信息: " + list.toString());
                    buyPurchaseGoods(list,uid,itemId,buyType,callBack);
                }else {
                    runOnGLErrorMsg(responseCode.getResponseCode(),responseCode.getDebugMessage());
                    runOnBillingGLErrorMsg("GoogleIapHelper->buyOneGoods->itemID = " + itemId + ",buyType = " + buyType,responseCode);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            runOnGLErrorMsg(-102,"buyOneGoods Exception");
            runOnBillingGLErrorMsg("GoogleIapHelperProduct 5.0->buyOneGoods->exception = "+e.getMessage(),null);
        }


    }

    @Override
    void runOnGLErrorMsg(int code, String message) {
        // Both error paths delegate to XcyyIapHelper's static reporters, so they behave the same
        // as in the other helpers.
        XcyyIapHelper.runOnGLErrorMsg(code,message);
    }

    @Override
    void runOnBillingGLErrorMsg(String message, BillingResult billingResult) {
        XcyyIapHelper.runOnBillingGLErrorMsg(message,billingResult);
    }

    private boolean checkPurchaseProductEquals(Purchase purchase,String productID){
        List<String> products = purchase.getProducts();
        // Exact, case-sensitive membership test against all product ids in the purchase.
        return products.contains(productID);
    }

}
