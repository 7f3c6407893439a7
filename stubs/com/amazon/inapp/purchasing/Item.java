// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): an item of the catalog.
package com.amazon.inapp.purchasing;

/**
 * A catalog entry holding sku, type, price, title, description and icon url, each fixed at
 * construction and returned as given.
 */
public class Item
{
    public enum ItemType
    {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }

    private final String sku;
    private final ItemType itemType;
    private final String price;
    private final String title;
    private final String description;
    private final String smallIconUrl;

    public Item(String parSku, ItemType parItemType, String parPrice, String parTitle, String parDescription, String parSmallIconUrl)
    {
        sku = parSku;
        itemType = parItemType;
        price = parPrice;
        title = parTitle;
        description = parDescription;
        smallIconUrl = parSmallIconUrl;
    }

    public String getSku()
    {
        return sku;
    }

    public ItemType getItemType()
    {
        return itemType;
    }

    public String getPrice()
    {
        return price;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSmallIconUrl()
    {
        return smallIconUrl;
    }
}
