// Stand-in for Google Play Billing, whose store can't be reached here (see README.md).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Play Billing: a product read from its JSON. */
public class ProductDetails {
    private final String originalJson;
    private final String productId;

    ProductDetails(String jsonProductDetails) {
        originalJson = jsonProductDetails;
        try {
            productId = new JSONObject(jsonProductDetails).getString("productId");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetails: " + originalJson;
    }
}
