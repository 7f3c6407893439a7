// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse
{
    public enum ItemDataRequestStatus
    {
        SUCCESSFUL,
        FAILED
    }

    private final String requestId;
    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;
    private final Set<String> unavailableSkus;

    ItemDataResponse(String parRequestId, ItemDataRequestStatus parStatus, Map<String, Item> parItemData, Set<String> parUnavailableSkus)
    {
        requestId = parRequestId;
        status = parStatus;
        itemData = parItemData;
        unavailableSkus = parUnavailableSkus;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus()
    {
        return status;
    }

    /** The known items, by sku. */
    public Map<String, Item> getItemData()
    {
        return itemData;
    }

    public Set<String> getUnavailableSkus()
    {
        return unavailableSkus;
    }
}
