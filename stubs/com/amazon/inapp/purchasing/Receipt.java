// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): a receipt of a purchase.
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String sku;
    private final Item.ItemType itemType;
    private final String purchaseToken;
    private final SubscriptionPeriod subscriptionPeriod;

    Receipt(String parSku, Item.ItemType parItemType, String parPurchaseToken, SubscriptionPeriod parSubscriptionPeriod)
    {
        sku = parSku;
        itemType = parItemType;
        purchaseToken = parPurchaseToken;
        subscriptionPeriod = parSubscriptionPeriod;
    }

    public String getSku()
    {
        return sku;
    }

    public Item.ItemType getItemType()
    {
        return itemType;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    /** Null unless the item is a subscription. */
    public SubscriptionPeriod getSubscriptionPeriod()
    {
        return subscriptionPeriod;
    }
}
