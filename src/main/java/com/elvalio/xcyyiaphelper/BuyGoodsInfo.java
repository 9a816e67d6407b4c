/*
 * Holds one purchase request's user id, item id, buy type and callback value as mutable fields
 * behind plain getters and setters, with no checks on any value.
 */
package com.elvalio.xcyyiaphelper;

public class BuyGoodsInfo {
    private String uid = null;
    private String itemID = null;
    private String buyType = null;
    /**
     * The constructor takes an int, but the field and setter use Integer, so setCallBack can store
     * null and getCallBack can return it.
     */
    private Integer callBack = null;

    public BuyGoodsInfo(String uid,String itemID,String buyType,int callBack)
    {
        this.uid = uid;
        this.itemID = itemID;
        this.buyType = buyType;
        this.callBack = callBack;
    }
    public String getUID()
    {
        return uid;
    }
    public void setUID(String uid)
    {
        this.uid = uid;
    }
    public String getItemID()
    {
        return itemID;
    }
    public void setItemID(String itemID)
    {
        this.itemID = itemID;
    }
    public String getBuyType()
    {
        return buyType;
    }
    public void setBuyType(String buyType)
    {
        this.buyType = buyType;
    }
    public Integer getCallBack()
    {
        return callBack;
    }
    public void setCallBack(Integer callBack)
    {
        this.callBack = callBack;
    }

}
