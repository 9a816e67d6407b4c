package com.elvalio.xcyyiaphelper;

import com.android.billingclient.api.ProductDetails;

/**
 * Adds the ProductDetails that initiatePurchaseFlowV5 needs to the basic purchase request fields.
 */
public class BuyProductDetailsInfo extends BuyGoodsInfo {
    private ProductDetails productDetails = null;
    public BuyProductDetailsInfo(String uid,String itemID,String buyType,int callBack,ProductDetails productDetails)
    {
        super(uid,itemID,buyType,callBack);
        this.productDetails = productDetails;
    }
    public ProductDetails getProductDetails()
    {
        return productDetails;
    }
}
