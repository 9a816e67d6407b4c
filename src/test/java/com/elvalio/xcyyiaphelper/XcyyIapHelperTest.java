/*
 * Checks XcyyIapHelper against the test's BillingClient: connecting, choosing the product or SKU
 * helper, buying, pending purchases, consuming, listing orders left from an earlier session, and
 * the activity lifecycle. initGoogle lists gem_1 and test_gem as the products. buy sets the state
 * the next purchase will end in before calling buyOneGoods. Receipts reach the buy's Lua callback
 * through executeLuaBridgeParamHandler, while status and failures go to their own named Lua
 * functions.
 */
package com.elvalio.xcyyiaphelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.lua.AppTestCase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class XcyyIapHelperTest extends AppTestCase {
    private XcyyIapHelper iap;

    @Before
    public void joinedHelper() {
        iap = XcyyIapHelper.getInstance();
    }

    private void initGoogle() {
        iap.initGoogleIap(activity, "google", new String[] {"gem_1", "test_gem"});
        idle();
    }

    private void buy(String goodsId, int purchaseState, int callBack) {
        BillingClient.setNextPurchaseState(purchaseState);
        iap.buyOneGoods(goodsId, "uid_1", "shop", callBack);
        idle();
    }

    /** The receipt reported to the buy's callback. */
    private JSONObject receipt(int callBack, int index) throws Exception {
        // seen counts the receipts for this callback, so index 1 is the second receipt, for
        // example after a pending purchase completes.
        int seen = 0;
        for (JSONArray call : calls("executeLuaBridgeParamHandler")) {
            if (call.getString(0).equals(String.valueOf(callBack)) && seen++ == index) {
                return new JSONObject(call.getString(1));
            }
        }
        throw new AssertionError("no receipt " + index + " for callback " + callBack + " in " + lua());
    }

    /** The purchase token in the receipt reported to the buy's callback. */
    private String token(int callBack) throws Exception {
        return new JSONObject(receipt(callBack, 0).getString("sReceipt")).getString("purchaseToken");
    }

    private static int count(String function, String params) throws Exception {
        int count = 0;
        for (JSONArray call : calls(function)) {
            // Only calls whose whole parameter array matches exactly are counted.
            count += call.toString().equals(params) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void initConnectsOnceAndPicksTheHelperForTheBillingVersion() throws Exception {
        initGoogle();
        assertEquals(1, count("iapPaymentStatusCallback", "[\"BillingClientSetupFinished\"]"));
        assertTrue(iap.getHelperObj() instanceof GoogleIapHelperProduct);

        // A second init while connected does not connect again, so setup is still reported once.
        initGoogle();
        assertEquals(1, count("iapPaymentStatusCallback", "[\"BillingClientSetupFinished\"]"));

        iap.closeBillingServer();
        assertFalse(iap.getReadyStatus());
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, iap.getConnectionState());
        // With PRODUCT_DETAILS unsupported, the reconnect picks the SKU helper instead of the
        // product helper.
        BillingClient.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        iap.reConnectBillingServer(activity);
        idle();
        assertEquals(2, count("iapPaymentStatusCallback", "[\"BillingClientSetupFinished\"]"));
        assertTrue(iap.getHelperObj() instanceof GoogleIapHelperSku);
        assertEquals(BillingClient.ConnectionState.CONNECTED, iap.getConnectionState());
    }

    @Test
    public void amazonOpensNoConnection() {
        iap.initGoogleIap(activity, "amazon", new String[0]);
        idle();
        assertFalse(iap.getReadyStatus());
        // The amazon market opens no billing connection, and onActivityResult answers true. The
        // google market answers false in the lifecycle test.
        assertTrue(iap.onActivityResult(1, 0, null));
    }

    @Test
    public void paidBuyReportsTheReceiptToItsCallback() throws Exception {
        initGoogle();
        buy("gem_1", Purchase.PurchaseState.PURCHASED, 7);

        JSONObject receipt = receipt(7, 0);
        assertEquals("PURCHASED", receipt.getString("sPurchaseStatus"));
        assertEquals("uid_1", receipt.getString("sUid"));
        assertEquals("shop", receipt.getString("sBuyType"));
        assertEquals("gem_1", new JSONObject(receipt.getString("sReceipt")).getString("productId"));
        // sOrderId repeats the orderId in the receipt JSON.
        assertEquals(new JSONObject(receipt.getString("sReceipt")).getString("orderId"), receipt.getString("sOrderId"));
        assertTrue(receipt.getString("sSignature").length() > 0);
        // A paid buy releases its Lua callback.
        assertEquals("[\"7\"]", last("releaseLuaFunction").toString());
    }

    @Test
    public void paidBuyOnTheV4PathBuysTheListedSku() throws Exception {
        BillingClient.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        initGoogle();
        buy("test_gem", Purchase.PurchaseState.PURCHASED, 8);
        assertEquals("test_gem", new JSONObject(receipt(8, 0).getString("sReceipt")).getString("productId"));
        assertEquals("uid_1", receipt(8, 0).getString("sUid"));

        // On the SKU path a product outside the listed ids fails with -102 before any purchase
        // starts.
        buy("gem_9", Purchase.PurchaseState.PURCHASED, 9);
        JSONObject error = new JSONObject(last("iapPaymentFaildCallback").getString(0));
        assertEquals(-102, error.getInt("errorCode"));
        assertEquals("buyPurchaseGoods not in skuDetailsList", error.getString("errorMsg"));
    }

    @Test
    public void unpaidBuyReportsTheStoresCode() throws Exception {
        initGoogle();
        buy("gem_1", Purchase.PurchaseState.UNSPECIFIED_STATE, 7);
        JSONObject error = new JSONObject(last("iapPaymentFaildCallback").getString(0));
        // A purchase that ends unpaid reports the store's response code, here USER_CANCELED, and
        // keeps the callback.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, error.getInt("errorCode"));
        assertTrue(calls("releaseLuaFunction").isEmpty());
    }

    @Test
    public void pendingBuyReportsPurchasingOnceThenPurchased() throws Exception {
        initGoogle();
        buy("gem_1", Purchase.PurchaseState.PENDING, 7);
        assertEquals("PURCHASING", receipt(7, 0).getString("sPurchaseStatus"));
        // While the purchase is still pending, a new query does not report it again.
        iap.queryPurchases();
        idle();
        assertEquals(1, calls("executeLuaBridgeParamHandler").size());
        assertTrue(calls("iapPurchasingCallback").isEmpty());

        BillingClient.completePendingPurchases();
        idle();
        // Once the store completes it, the same callback gets a second receipt marked PURCHASED.
        // iapPurchasingCallback fires once, and the callback is released.
        assertEquals("PURCHASED", receipt(7, 1).getString("sPurchaseStatus"));
        assertEquals(1, calls("iapPurchasingCallback").size());
        assertEquals("[\"7\"]", last("releaseLuaFunction").toString());
    }

    @Test
    public void buyWhileBillingIsNotReadyFailsAndReconnects() throws Exception {
        iap.initGoogleIap(activity, "google", new String[0]);
        // Without idle the connection has not finished, so the buy fails with -2. The order checks
        // answer -110 with no orders.
        iap.buyOneGoods("gem_1", "uid_1", "shop", 7);
        assertEquals(-2, new JSONObject(last("iapPaymentFaildCallback").getString(0)).getInt("errorCode"));
        iap.checkUncompleteTransactions(3);
        assertEquals("{\"hasOrder\":false,\"errorCode\":\"-110\"}", last("executeLuaBridgeParamHandler").getString(1));
        iap.checkPendingTransactions(4);
        assertEquals("{\"hasPendingOrder\":false,\"errorCode\":\"-110\"}", last("executeLuaBridgeParamHandler").getString(1));

        idle();
        assertTrue(iap.getReadyStatus());
        // Once idle has run, billing is ready, and setup was reported only once.
        assertEquals(1, count("iapPaymentStatusCallback", "[\"BillingClientSetupFinished\"]"));
    }

    @Test
    public void consumeReportsTheOutcomeOnceForEachToken() throws Exception {
        initGoogle();
        buy("gem_1", Purchase.PurchaseState.PURCHASED, 7);
        String token = token(7);

        iap.consumePurchase("{\"purchaseToken\":\"" + token + "\"}");
        idle();
        // Success reports true with response code 0.
        assertEquals("[\"true\",\"0\"]", last("consumeCallBack").toString());

        // The same token is not reported a second time.
        iap.consumePurchase("{\"token\":\"" + token + "\"}");
        idle();
        assertEquals(1, calls("consumeCallBack").size());

        // The token key is read as well; an unknown token reports false with ITEM_NOT_OWNED.
        iap.consumePurchase("{\"token\":\"unknown\"}");
        idle();
        assertEquals("[\"false\",\"" + BillingClient.BillingResponseCode.ITEM_NOT_OWNED + "\"]", last("consumeCallBack").toString());

        buy("gem_1", Purchase.PurchaseState.PURCHASED, 8);
        // onlyConsumePurchase also reports through consumeCallBack.
        iap.onlyConsumePurchase("{\"token\":\"" + token(8) + "\"}");
        idle();
        assertEquals(2, calls("consumeCallBack").size());
        iap.closeBillingServer();
        iap.reConnectBillingServer(activity);
        idle();
        // Both purchases were consumed, so a fresh session lists no orders.
        iap.checkUncompleteTransactions(5);
        assertEquals("{\"hasOrder\":false}", last("executeLuaBridgeParamHandler").getString(1));
    }

    @Test
    public void resultsArrivingWhileBillingIsResetWaitForTheNextSetup() throws Exception {
        initGoogle();
        buy("gem_1", Purchase.PurchaseState.PURCHASED, 7);
        // The consume and the second buy are started just before reconnecting, so their results
        // arrive during the reset.
        iap.consumePurchase("{\"purchaseToken\":\"" + token(7) + "\"}");
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        iap.buyOneGoods("gem_1", "uid_1", "shop", 8);
        iap.reConnectBillingServer(activity);
        idle();
        // Results that arrive during the reset are not reported.
        assertEquals(0, calls("consumeCallBack").size());

        iap.closeBillingServer();
        iap.reConnectBillingServer(activity);
        idle();
        iap.checkUncompleteTransactions(5);
        // After a further setup, the unconsumed purchase is listed.
        assertTrue(new JSONObject(last("executeLuaBridgeParamHandler").getString(1)).getBoolean("hasOrder"));
    }

    @Test
    public void ordersFromAnEarlierSessionAreListed() throws Exception {
        initGoogle();
        buy("test_gem", Purchase.PurchaseState.PURCHASED, 7);
        buy("gem_1", Purchase.PurchaseState.PENDING, 8);
        String pendingOrder = receipt(8, 0).getString("sOrderId");
        // Orders from the current session are not listed as uncompleted.
        iap.checkUncompleteTransactions(5);
        assertEquals("{\"hasOrder\":false}", last("executeLuaBridgeParamHandler").getString(1));

        // the app starts billing again: the store still lists both purchases
        iap.closeBillingServer();
        iap.reConnectBillingServer(activity);
        idle();
        iap.checkUncompleteTransactions(5);
        JSONObject orders = new JSONObject(last("executeLuaBridgeParamHandler").getString(1));
        // Orders in jsonData are keyed from "1", and the check releases its callback.
        assertTrue(orders.getBoolean("hasOrder"));
        assertEquals("_gem", orders.getJSONObject("jsonData").getJSONObject("1").getString("sProductId"));
        assertEquals("uid_1", orders.getJSONObject("jsonData").getJSONObject("1").getString("sUid"));
        assertEquals("[\"5\"]", last("releaseLuaFunction").toString());

        iap.checkPendingTransactions(6);
        JSONObject pending = new JSONObject(last("executeLuaBridgeParamHandler").getString(1));
        assertTrue(pending.getBoolean("hasPendingOrder"));
        assertEquals(pendingOrder, pending.getJSONObject("jsonData").getJSONObject("1").getString("sOrderId"));
        // Only the pending purchase is listed as pending.
        assertEquals(1, pending.getJSONObject("jsonData").length());

        // Removing a pending order consumes its purchase. The step log records its token with
        // result 0.
        iap.removePendingTransactions(pendingOrder);
        idle();
        iap.checkPendingTransactions(6);
        assertEquals("{\"hasPendingOrder\":false}", last("executeLuaBridgeParamHandler").getString(1));
        // the dropped order was consumed
        String token = token(8);
        assertTrue(last("iapPaymentStepLog").getString(0).contains("token = " + token + ",result = 0"));
    }

    @Test
    public void lifecycleReachesBilling() throws Exception {
        initGoogle();
        // A billing disconnect is reported to Lua as a status.
        XcyyIapHelper.onBillingServiceDisconnected();
        assertEquals("[\"BillingServiceDisconnected\"]", last("iapPaymentStatusCallback").toString());
        assertFalse(iap.onActivityResult(1, 0, null));

        // an unconsumed purchase is found again when the app comes back
        buy("gem_1", Purchase.PurchaseState.PURCHASED, 7);
        iap.checkUncompleteTransactions(5);
        assertEquals("{\"hasOrder\":false}", last("executeLuaBridgeParamHandler").getString(1));
        // Resuming queries the store again, so the purchase from this session is then listed.
        controller.pause().resume();
        idle();
        iap.checkUncompleteTransactions(5);
        assertTrue(new JSONObject(last("executeLuaBridgeParamHandler").getString(1)).getBoolean("hasOrder"));

        // Destroy closes billing and drops the helper.
        controller.pause().stop().destroy();
        int reported = lua().size();
        assertFalse(iap.getReadyStatus());
        assertNull(iap.getHelperObj());
        // A buy after destroy reconnects billing but reports nothing to Lua.
        iap.buyOneGoods("gem_1", "uid_1", "shop", 9);
        idle();
        assertTrue(iap.getReadyStatus());
        assertEquals(reported, lua().size());
    }
}
