// Stand-in for Google Play Billing, whose store can't be reached here (see README.md).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's client: Play's store can't be reached here, so this class is a
 * small local store. It connects at once, supports every feature unless setFeatureSupported says
 * otherwise, answers details for the ids asked, and reports every purchase flow as unpaid
 * (USER_CANCELED) unless the caller has set the outcome with setNextPurchaseState. Owned purchases
 * stay listed until they are consumed. Results are posted to the main thread, as Play does.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled");
            }
            return new BillingClient(listener);
        }
    }

    // The store: what this device owns, keyed by purchase token
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static final Set<String> unsupportedFeatures = new HashSet<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int orderCount = 0;
    private static BillingClient current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        current = this;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The caller's side of the store: the next purchase flow ends paid (PURCHASED) or PENDING. */
    public static void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    public static void setFeatureSupported(String feature, boolean supported) {
        if (supported) {
            unsupportedFeatures.remove(feature);
        } else {
            unsupportedFeatures.add(feature);
        }
    }

    /** The caller's side of the store: pending payments arrive, and each purchase is reported. */
    public static void completePendingPurchases() throws JSONException {
        for (Purchase purchase : new ArrayList<>(owned.values())) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Purchase paid = purchase.withState(Purchase.PurchaseState.PURCHASED);
                owned.put(paid.getPurchaseToken(), paid);
                current.reportPurchases(result(BillingResponseCode.OK, ""), listOf(paid));
            }
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static <T> List<T> listOf(T item) {
        List<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void reportPurchases(BillingResult billingResult, List<Purchase> purchases) {
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases));
    }

    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        post(() -> {
            if (connectionState != ConnectionState.CONNECTING) {
                return; // ended before it connected
            }
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        return unsupportedFeatures.contains(feature)
                ? result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported")
                : result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.getProductType(), listener);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(owned.values());
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(history);
        post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(detailsJson(sku, params.getType())));
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(detailsJson(product.getProductId(), product.getProductType())));
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    private static String detailsJson(String productId, String type) {
        try {
            return new JSONObject().put("productId", productId).put("type", type).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play's purchase screen is not here: the flow ends with the outcome the store was given. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady() || activity == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Client not ready or no activity");
        }
        int state = nextPurchaseState;
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            reportPurchases(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            return result(BillingResponseCode.OK, "");
        }
        orderCount++;
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + orderCount)
                    .put("productId", params.getProductId())
                    .put("purchaseToken", "token-" + orderCount + "-" + System.nanoTime())
                    .put("purchaseState", state)
                    .putOpt("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .putOpt("obfuscatedProfileId", params.getObfuscatedProfileId())
                    .toString();
            String signature = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
            Purchase purchase = new Purchase(json, signature);
            owned.put(purchase.getPurchaseToken(), purchase);
            history.add(purchase);
            reportPurchases(result(BillingResponseCode.OK, ""), listOf(purchase));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        boolean held = owned.remove(token) != null;
        BillingResult billingResult = held ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> listener.onConsumeResponse(billingResult, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult billingResult = owned.containsKey(params.getPurchaseToken())
                ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }
}
