/*
 * Runs one scripted session against the sandbox store and prints what happens. main creates the
 * extension, signs a user in and adds three catalog items, then performs one action at a time.
 * After each action, perform runs a frame, so the store's queued responses are handed on and the
 * extension fires its events. frame prints each fired event by name, and for the success events
 * printEvent reads the matching expressions back through ho.evaluate. Every helper uses the static
 * ext, so main must create it before any action or frame runs.
 */
package Examples;

import Actions.CActExtension;

import Extensions.CRunInAppPurchases;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

/**
 * Does the engine's part for the extension: creates it, sets up the sandbox store, performs each
 * action in a frame loop and prints every event that fired, with the expressions that go with it.
 */
public class InAppPurchasesExample
{
    /**
     * printEvent looks a name up by condition code, so each name's position must equal the value
     * of its constant; a code past these 13 entries would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] EVENT_NAMES =
    {
        "USER_ID_REQUEST_SUCCEEDED", "USER_ID_REQUEST_FAILED", "ITEM_DATA_REQUEST_SUCCEEDED",
        "ITEM_DATA_REQUEST_FAILED", "PURCHASE_REQUEST_SUCCEEDED", "PURCHASE_REQUEST_FAILED",
        "PURCHASE_REQUEST_SKU_ALREADY_OWEND", "PURCHASE_REQUEST_INVALID_SKU",
        "TRANSACTION_REQUEST_SUCCEEDED", "TRANSACTION_REQUEST_FAILED",
        "TRANSACTION_REQUEST_MORE_AVAILABLE", "SDK_LIVE", "SDK_SANDBOX"
    };

    private static CRunInAppPurchases ext;

    public static void main(String[] args)
    {
        // The runtime instance is set before the extension is created, as the host does when it
        // starts.
        MMFRuntime.inst = new MMFRuntime();
        ext = new CRunInAppPurchases();
        ext.createRunObject(new CBinaryFile(), new CCreateObjectInfo(), 0);

        // The store reads its user and catalog only when a request is initiated, so filling it
        // after createRunObject is early enough.
        PurchasingManager.setUserId("player-1");
        PurchasingManager.addItem(new Item("coins_100", Item.ItemType.CONSUMABLE, "0.99", "100 Coins", "A bag of coins", "icons/coins.png"));
        PurchasingManager.addItem(new Item("level_pack", Item.ItemType.ENTITLED, "2.99", "Level Pack", "Ten more levels", "icons/levels.png"));
        PurchasingManager.addItem(new Item("vip_month", Item.ItemType.SUBSCRIPTION, "4.99", "VIP", "A month of VIP", "icons/vip.png"));

        // Responses queued while the extension was created are handed on here, before the SDK-mode
        // conditions are read.
        frame();
        System.out.println("SDK_SANDBOX " + ext.condition(CRunInAppPurchases.CONDITION_SDK_SANDBOX, null)
            + ", SDK_LIVE " + ext.condition(CRunInAppPurchases.CONDITION_SDK_LIVE, null));

        perform(CRunInAppPurchases.ACTION_USER_ID_REQUEST);
        perform(CRunInAppPurchases.ACTION_ITEM_DATA_REQUEST_ADD, "coins_100");
        perform(CRunInAppPurchases.ACTION_ITEM_DATA_REQUEST_ADD, "level_pack");
        perform(CRunInAppPurchases.ACTION_ITEM_DATA_REQUEST_ADD, "vip_month");
        // gold_sword is not in the catalog, so the item data response should list 3 items and 1
        // invalid sku.
        perform(CRunInAppPurchases.ACTION_ITEM_DATA_REQUEST_ADD, "gold_sword");
        perform(CRunInAppPurchases.ACTION_ITEM_DATA_REQUEST);
        // Payment is never switched on in this session, so the store answers FAILED and printEvent
        // shows the failed-purchase line with both status conditions.
        perform(CRunInAppPurchases.ACTION_PURCHASE_REQUEST, "level_pack");
        perform(CRunInAppPurchases.ACTION_TRANSACTION_REQUEST_FIRST);
        // No receipt is owned, so the first page is empty and reports no more; the tests show that
        // a next request then fires TRANSACTION_REQUEST_FAILED straight away.
        perform(CRunInAppPurchases.ACTION_TRANSACTION_REQUEST_NEXT);
    }

    /**
     * A frame after every action keeps the printed events in the order of the actions.
     */
    private static void perform(int parAction, String... parParams)
    {
        ext.action(parAction, new CActExtension(parParams));
        frame();
    }

    /** One frame: the SDK's responses are handed on, then the extension runs its frame. */
    private static void frame()
    {
        // Responses reach the observer first and events fire only in handleRunObject, so the
        // reverse order would print each response a frame late.
        PurchasingManager.deliverResponses();
        ext.handleRunObject();
        for (int code : ext.ho.firedEvents)
            printEvent(code);
        // Clearing keeps an event from being printed again on the next frame.
        ext.ho.firedEvents.clear();
    }

    /**
     * Each int becomes a numeric expression parameter, read in order by the extension through
     * getExpParam; here it is a list index.
     */
    private static String exp(int parNum, int... parParams)
    {
        return ext.ho.evaluate(parNum, parParams).getString();
    }

    private static int expInt(int parNum)
    {
        return ext.ho.evaluate(parNum).getInt();
    }

    private static void printEvent(int parCode)
    {
        System.out.println("event " + EVENT_NAMES[parCode]);
        switch (parCode)
        {
            case CRunInAppPurchases.CONDITION_USER_ID_REQUEST_SUCCEEDED:
                System.out.println("  user id: " + exp(CRunInAppPurchases.EXPRESSION_USER_ID));
                break;
            case CRunInAppPurchases.CONDITION_ITEM_DATA_REQUEST_SUCCEEDED:
                int items = expInt(CRunInAppPurchases.EXPRESSION_ITEM_TOTAL);
                System.out.println("  items: " + items);
                // Indices run from 0 to the total minus one; the tests show that an index outside
                // that range gives an empty string.
                for (int i = 0; i < items; ++i)
                {
                    System.out.println("  [" + i + "] " + exp(CRunInAppPurchases.EXPRESSION_ITEM_SKU, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_ITEM_TITLE, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_ITEM_PRICE, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_ITEM_TYPE, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_ITEM_DESCRIPTION, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_ITEM_ICON, i));
                }
                int invalid = expInt(CRunInAppPurchases.EXPRESSION_INVALID_SKU_TOTAL);
                System.out.println("  invalid skus: " + invalid);
                for (int i = 0; i < invalid; ++i)
                    System.out.println("  [" + i + "] " + exp(CRunInAppPurchases.EXPRESSION_INVALID_SKU, i));
                break;
            case CRunInAppPurchases.CONDITION_PURCHASE_REQUEST_SUCCEEDED:
            case CRunInAppPurchases.CONDITION_PURCHASE_REQUEST_FAILED:
                // Both purchase outcomes print the same expressions; SKU_ALREADY_OWEND and
                // INVALID_SKU tell which kind of failure it was, and both are false when the
                // purchase failed only for want of payment.
                System.out.println("  sku: " + exp(CRunInAppPurchases.EXPRESSION_PURCHASE_SKU)
                    + ", type: " + exp(CRunInAppPurchases.EXPRESSION_PURCHASE_TYPE)
                    + ", token: " + exp(CRunInAppPurchases.EXPRESSION_PURCHASE_TOKEN)
                    + ", SKU_ALREADY_OWEND " + ext.condition(CRunInAppPurchases.CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWEND, null)
                    + ", INVALID_SKU " + ext.condition(CRunInAppPurchases.CONDITION_PURCHASE_REQUEST_INVALID_SKU, null));
                break;
            case CRunInAppPurchases.CONDITION_TRANSACTION_REQUEST_SUCCEEDED:
                int receipts = expInt(CRunInAppPurchases.EXPRESSION_RECEIPT_TOTAL);
                // MORE_AVAILABLE tells whether ACTION_TRANSACTION_REQUEST_NEXT has another page to
                // fetch.
                System.out.println("  receipts: " + receipts + ", MORE_AVAILABLE "
                    + ext.condition(CRunInAppPurchases.CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE, null));
                for (int i = 0; i < receipts; ++i)
                {
                    System.out.println("  [" + i + "] " + exp(CRunInAppPurchases.EXPRESSION_RECEIPT_SKU, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_RECEIPT_TYPE, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_RECEIPT_TOKEN, i)
                        + " | " + exp(CRunInAppPurchases.EXPRESSION_RECEIPT_SUBSCRIPTION_START_DMY, i));
                }
                // Revoked skus come with every page and are not counted in the receipt total.
                int revoked = expInt(CRunInAppPurchases.EXPRESSION_REVOKED_TOTAL);
                System.out.println("  revoked skus: " + revoked);
                for (int i = 0; i < revoked; ++i)
                    System.out.println("  [" + i + "] " + exp(CRunInAppPurchases.EXPRESSION_REVOKED_SKU, i));
                break;
        }
    }
}
