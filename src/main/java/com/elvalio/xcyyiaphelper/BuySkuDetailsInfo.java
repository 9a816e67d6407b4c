/*
 * Adds the legacy SkuDetails of the product being bought to the base purchase fields; the details
 * can be replaced later and may be null.
 */
package com.elvalio.xcyyiaphelper;

import com.android.billingclient.api.SkuDetails;

public class BuySkuDetailsInfo extends BuyGoodsInfo {
    private SkuDetails skuDetails = null;
    public BuySkuDetailsInfo(String uid,String itemID,String buyType,int callBack,SkuDetails skuDetails)
    {
        super(uid,itemID,buyType,callBack);
        this.skuDetails = skuDetails;
    }
    public SkuDetails getSkuDetails()
    {
        return skuDetails;
    }
    public void setSkuDetails(SkuDetails skuDetails)
    {
        this.skuDetails = skuDetails;
    }
}
