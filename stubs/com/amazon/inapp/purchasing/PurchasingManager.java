// Stand-in for the in-app purchasing SDK: a sandbox store on this machine, in test mode, with one
// user, a catalog and that user's receipts, all set up by its caller. Purchases answer unpaid
// (FAILED) unless a test's own call has set the store to take payment. Each initiate call returns
// a new request id at once; its response waits in a queue until the host hands the responses on
// between frames (deliverResponses), as an app's main thread delivers the SDK's callbacks.
package com.amazon.inapp.purchasing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
    /** Receipts on one page of purchase updates. */
    private static final int PAGE_SIZE = 2;

    private static BasePurchasingObserver observer;
    private static final ArrayDeque<Runnable> pending = new ArrayDeque<Runnable>();
    private static int lastRequestId = 0;

    /** Null while nobody is signed in. */
    private static String userId;
    private static boolean takesPayment;
    private static final Map<String, Item> catalog = new LinkedHashMap<String, Item>();
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static final Set<String> revokedSkus = new LinkedHashSet<String>();

    private PurchasingManager()
    {
    }

    public static void registerObserver(BasePurchasingObserver parObserver)
    {
        observer = parObserver;
        pending.add(() -> observer.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest()
    {
        String id = String.valueOf(++lastRequestId);
        GetUserIdResponse response = new GetUserIdResponse(id, userId == null ? GetUserIdResponse.GetUserIdRequestStatus.FAILED : GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId);
        pending.add(() -> observer.onGetUserIdResponse(response));
        return id;
    }

    public static String initiateItemDataRequest(Set<String> parSkus)
    {
        String id = String.valueOf(++lastRequestId);
        Map<String, Item> items = new LinkedHashMap<String, Item>();
        Set<String> unavailable = new LinkedHashSet<String>();
        for (String sku : parSkus)
        {
            if (catalog.containsKey(sku))
                items.put(sku, catalog.get(sku));
            else
                unavailable.add(sku);
        }
        ItemDataResponse response = new ItemDataResponse(id, userId == null ? ItemDataResponse.ItemDataRequestStatus.FAILED : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items, unavailable);
        pending.add(() -> observer.onItemDataResponse(response));
        return id;
    }

    public static String initiatePurchaseRequest(String parSku)
    {
        String id = String.valueOf(++lastRequestId);
        Item item = catalog.get(parSku);
        Receipt receipt = null;
        PurchaseResponse.PurchaseRequestStatus status;
        if (userId == null)
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        else if (item == null)
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        else if (receipts.stream().anyMatch(r -> r.getSku().equals(parSku)))
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        else if (!takesPayment)
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        else
        {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            SubscriptionPeriod period = null;
            if (item.getItemType() == Item.ItemType.SUBSCRIPTION)
                period = new SubscriptionPeriod(new Date(), null);
            receipt = new Receipt(parSku, item.getItemType(), UUID.randomUUID().toString(), period);
            // Consumables are used up, so only entitlements and subscriptions stay owned.
            if (item.getItemType() != Item.ItemType.CONSUMABLE)
                receipts.add(receipt);
        }
        PurchaseResponse response = new PurchaseResponse(id, userId, status, receipt);
        pending.add(() -> observer.onPurchaseResponse(response));
        return id;
    }

    public static String initiatePurchaseUpdatesRequest(Offset parOffset)
    {
        String id = String.valueOf(++lastRequestId);
        PurchaseUpdatesResponse response;
        if (userId == null)
            response = new PurchaseUpdatesResponse(id, null, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, null, null, null, false);
        else
        {
            int start = Math.min(parOffset.position, receipts.size());
            int end = Math.min(start + PAGE_SIZE, receipts.size());
            response = new PurchaseUpdatesResponse(id, userId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                new LinkedHashSet<Receipt>(receipts.subList(start, end)), new LinkedHashSet<String>(revokedSkus), new Offset(end), end < receipts.size());
        }
        pending.add(() -> observer.onPurchaseUpdatesResponse(response));
        return id;
    }

    //////////////////////////////////////////////////////////////////////////
    // Sandbox controls, for the host and the tests

    /** Hands every queued response on to the observer. */
    public static void deliverResponses()
    {
        while (!pending.isEmpty())
            pending.poll().run();
    }

    /** Signs parUserId in; null signs the user out. */
    public static void setUserId(String parUserId)
    {
        userId = parUserId;
    }

    public static void addItem(Item parItem)
    {
        catalog.put(parItem.getSku(), parItem);
    }

    /** For a test's own call only: purchases from then on are paid. */
    public static void setTakesPayment(boolean parTakesPayment)
    {
        takesPayment = parTakesPayment;
    }

    /** Takes an owned sku away from the user: its receipt leaves, and the sku is listed as revoked. */
    public static void revoke(String parSku)
    {
        if (receipts.removeIf(r -> r.getSku().equals(parSku)))
            revokedSkus.add(parSku);
    }

    /** Empties the store and its queue; the registered observer stays. */
    public static void reset()
    {
        pending.clear();
        userId = null;
        takesPayment = false;
        catalog.clear();
        receipts.clear();
        revokedSkus.clear();
    }
}
