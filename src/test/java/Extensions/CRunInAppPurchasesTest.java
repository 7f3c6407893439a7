/*
 * Checks the extension against the sandbox store, driven the way the engine drives it. Each test
 * performs actions, then runs a frame that hands queued responses on and calls handleRunObject on
 * each instance, then reads fired events, conditions and expressions. setUp resets the store,
 * whose state is static, signs in player-7 with one entitled sword and runs one frame, so every
 * test starts from the same store. fired drains the instance's event list, so each assertion on it
 * sees only the events raised since the previous call.
 */
package Extensions;

import static Extensions.CRunInAppPurchases.*;
import static org.junit.jupiter.api.Assertions.*;

import Actions.CActExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the extension as the engine does: actions, the SDK's responses handed on between frames,
 * handleRunObject once a frame, then conditions and expressions.
 */
class CRunInAppPurchasesTest
{
    private CRunInAppPurchases ext;

    @BeforeEach
    void setUp()
    {
        MMFRuntime.inst = new MMFRuntime();
        // The store's state is static, so without a reset a sword bought or payment switched on in
        // one test would carry into the next; the registered observer is kept.
        PurchasingManager.reset();
        PurchasingManager.setUserId("player-7");
        PurchasingManager.addItem(new Item("sword", Item.ItemType.ENTITLED, "1.99", "Sword", "A sharp sword", "icons/sword.png"));
        ext = create();
        // This frame hands on what creation queued, which sdkMode relies on.
        frame(ext);
    }

    private static CRunInAppPurchases create()
    {
        CRunInAppPurchases result = new CRunInAppPurchases();
        result.createRunObject(new CBinaryFile(), new CCreateObjectInfo(), 0);
        return result;
    }

    /**
     * Responses are delivered once for all instances, then each instance runs its frame, the same
     * order the host keeps.
     */
    private static void frame(CRunInAppPurchases... parExts)
    {
        PurchasingManager.deliverResponses();
        for (CRunInAppPurchases e : parExts)
            e.handleRunObject();
    }

    private static List<Integer> fired(CRunInAppPurchases parExt)
    {
        // The copy is taken before clearing, so the caller keeps the events after the list is
        // emptied.
        List<Integer> result = new ArrayList<Integer>(parExt.ho.firedEvents);
        parExt.ho.firedEvents.clear();
        return result;
    }

    private void act(int parAction, String... parParams)
    {
        ext.action(parAction, new CActExtension(parParams));
    }

    private CValue exp(int parNum, int... parParams)
    {
        return ext.ho.evaluate(parNum, parParams);
    }

    /**
     * Succeeds only when payment is on, the sku is in the catalog and no receipt for it is owned;
     * otherwise the assertion fails.
     */
    private void buy(String parSku)
    {
        act(ACTION_PURCHASE_REQUEST, parSku);
        frame(ext);
        assertEquals(List.of(CONDITION_PURCHASE_REQUEST_SUCCEEDED), fired(ext));
    }

    /** Checks the date expressions that follow parTimestamp against a Calendar of its value. */
    private void assertDateExpressions(int parTimestamp, int... parIndex)
    {
        // The eight expressions after parTimestamp are, in order: day/month/year text,
        // month/day/year text, second, minute, hour, day, month and year.
        long time = exp(parTimestamp, parIndex).getLong();
        assertTrue(time > 0);
        // Calendar.getInstance uses the default time zone, so the check holds only if the
        // extension's expressions use that zone too.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so the third month gives 2 here and 3 after the +1.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        // Day and month are not zero-padded: day 5 of month 3 must read 5/3/ followed by the year.
        assertEquals(day + "/" + month + "/" + year, exp(parTimestamp + 1, parIndex).getString());
        assertEquals(month + "/" + day + "/" + year, exp(parTimestamp + 2, parIndex).getString());
        assertEquals(c.get(Calendar.SECOND), exp(parTimestamp + 3, parIndex).getInt());
        assertEquals(c.get(Calendar.MINUTE), exp(parTimestamp + 4, parIndex).getInt());
        assertEquals(c.get(Calendar.HOUR_OF_DAY), exp(parTimestamp + 5, parIndex).getInt());
        assertEquals(day, exp(parTimestamp + 6, parIndex).getInt());
        assertEquals(month, exp(parTimestamp + 7, parIndex).getInt());
        assertEquals(year, exp(parTimestamp + 8, parIndex).getInt());
    }

    @Test
    void userIdRequest()
    {
        act(ACTION_USER_ID_REQUEST);
        // The store returns the request id as soon as the request is initiated, so it can be read
        // before any frame.
        String id = exp(EXPRESSION_REQUEST_ID).getString();
        assertFalse(id.isEmpty());
        // Nothing fires until a frame hands the response on.
        assertEquals(List.of(), fired(ext));
        frame(ext);
        assertEquals(List.of(CONDITION_USER_ID_REQUEST_SUCCEEDED), fired(ext));
        assertEquals("player-7", exp(EXPRESSION_USER_ID).getString());
        // After the response the id is still that of the answered request.
        assertEquals(id, exp(EXPRESSION_REQUEST_ID).getString());

        // With nobody signed in the store answers FAILED.
        PurchasingManager.setUserId(null);
        act(ACTION_USER_ID_REQUEST);
        frame(ext);
        assertEquals(List.of(CONDITION_USER_ID_REQUEST_FAILED), fired(ext));
    }

    @Test
    void itemDataRequest()
    {
        PurchasingManager.addItem(new Item("coins", Item.ItemType.CONSUMABLE, "0.99", "Coins", "Some coins", "icons/coins.png"));
        act(ACTION_ITEM_DATA_REQUEST_ADD, "sword");
        act(ACTION_ITEM_DATA_REQUEST_ADD, "coins");
        act(ACTION_ITEM_DATA_REQUEST_ADD, "shield");
        // The build set is now sword and shield; the catalog holds sword but not shield, so one
        // item and one invalid sku come back.
        act(ACTION_ITEM_DATA_REQUEST_REMOVE, "coins");
        act(ACTION_ITEM_DATA_REQUEST);
        frame(ext);
        assertEquals(List.of(CONDITION_ITEM_DATA_REQUEST_SUCCEEDED), fired(ext));
        assertEquals(1, exp(EXPRESSION_ITEM_TOTAL).getInt());
        assertEquals("sword", exp(EXPRESSION_ITEM_SKU, 0).getString());
        assertEquals("Sword", exp(EXPRESSION_ITEM_TITLE, 0).getString());
        assertEquals("1.99", exp(EXPRESSION_ITEM_PRICE, 0).getString());
        assertEquals("A sharp sword", exp(EXPRESSION_ITEM_DESCRIPTION, 0).getString());
        // Item types read in lower case.
        assertEquals("entitled", exp(EXPRESSION_ITEM_TYPE, 0).getString());
        assertEquals("icons/sword.png", exp(EXPRESSION_ITEM_ICON, 0).getString());
        assertEquals(1, exp(EXPRESSION_INVALID_SKU_TOTAL).getInt());
        assertEquals("shield", exp(EXPRESSION_INVALID_SKU, 0).getString());

        // The last send discarded the build set, so this one has no sku.
        act(ACTION_ITEM_DATA_REQUEST);
        // This failure fires at once, with no frame in between, and the item list is emptied.
        assertEquals(List.of(CONDITION_ITEM_DATA_REQUEST_FAILED), fired(ext));
        assertEquals(0, exp(EXPRESSION_ITEM_TOTAL).getInt());

        act(ACTION_ITEM_DATA_REQUEST_ADD, "sword");
        // Clearing empties the build set as well, so the send fails the same way.
        act(ACTION_ITEM_DATA_REQUEST_CLEAR);
        act(ACTION_ITEM_DATA_REQUEST);
        assertEquals(List.of(CONDITION_ITEM_DATA_REQUEST_FAILED), fired(ext));
    }

    @Test
    void purchaseRequest()
    {
        PurchasingManager.addItem(new Item("vip", Item.ItemType.SUBSCRIPTION, "4.99", "VIP", "A month of VIP", "icons/vip.png"));

        // Payment is off after reset, so the sword purchase is answered FAILED.
        act(ACTION_PURCHASE_REQUEST, "sword");
        PurchasingManager.deliverResponses();
        // Delivery alone raises nothing; the event fires in handleRunObject.
        assertEquals(List.of(), fired(ext));
        ext.handleRunObject();
        assertEquals(List.of(CONDITION_PURCHASE_REQUEST_FAILED), fired(ext));
        assertEquals("sword", exp(EXPRESSION_PURCHASE_SKU).getString());
        // A failure for want of payment sets neither status condition.
        assertFalse(ext.condition(CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWEND, null));
        assertFalse(ext.condition(CONDITION_PURCHASE_REQUEST_INVALID_SKU, null));

        // shield is not in the catalog, so the store answers INVALID_SKU, which shows as a failed
        // purchase with INVALID_SKU true.
        act(ACTION_PURCHASE_REQUEST, "shield");
        frame(ext);
        assertEquals(List.of(CONDITION_PURCHASE_REQUEST_FAILED), fired(ext));
        assertTrue(ext.condition(CONDITION_PURCHASE_REQUEST_INVALID_SKU, null));

        PurchasingManager.setTakesPayment(true);
        // The subscription's period starts at purchase time and has no end, so the end date gives
        // an empty string.
        buy("vip");
        // The flag from the shield failure does not survive a later response.
        assertFalse(ext.condition(CONDITION_PURCHASE_REQUEST_INVALID_SKU, null));
        assertEquals("vip", exp(EXPRESSION_PURCHASE_SKU).getString());
        assertEquals("subscription", exp(EXPRESSION_PURCHASE_TYPE).getString());
        assertFalse(exp(EXPRESSION_PURCHASE_TOKEN).getString().isEmpty());
        assertDateExpressions(EXPRESSION_PURCHASE_SUBSCRIPTION_START_TIMESTAMP);
        assertEquals("", exp(EXPRESSION_PURCHASE_SUBSCRIPTION_END_DMY).getString());

        buy("sword");
        assertEquals("entitled", exp(EXPRESSION_PURCHASE_TYPE).getString());
        // An entitlement has no subscription period, so its start timestamp is 0.
        assertEquals(0, exp(EXPRESSION_PURCHASE_SUBSCRIPTION_START_TIMESTAMP).getLong());

        // The sword is now owned, so the store answers ALREADY_ENTITLED: a failed purchase with
        // SKU_ALREADY_OWEND true and no token.
        act(ACTION_PURCHASE_REQUEST, "sword");
        frame(ext);
        assertEquals(List.of(CONDITION_PURCHASE_REQUEST_FAILED), fired(ext));
        assertTrue(ext.condition(CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWEND, null));
        assertEquals("", exp(EXPRESSION_PURCHASE_TOKEN).getString());
    }

    @Test
    void transactionHistory()
    {
        PurchasingManager.addItem(new Item("shield", Item.ItemType.ENTITLED, "1.99", "Shield", "A round shield", "icons/shield.png"));
        PurchasingManager.addItem(new Item("bow", Item.ItemType.ENTITLED, "1.99", "Bow", "A long bow", "icons/bow.png"));
        PurchasingManager.addItem(new Item("vip", Item.ItemType.SUBSCRIPTION, "4.99", "VIP", "A month of VIP", "icons/vip.png"));
        PurchasingManager.setTakesPayment(true);
        buy("sword");
        buy("bow");
        buy("shield");
        buy("vip");
        // Owned in order are sword, shield and vip, with bow revoked. A page holds 2 receipts, so
        // the first page is sword and shield and ends at offset 2 of 3, hence more is available.
        PurchasingManager.revoke("bow");

        act(ACTION_TRANSACTION_REQUEST_FIRST);
        frame(ext);
        assertEquals(List.of(CONDITION_TRANSACTION_REQUEST_SUCCEEDED), fired(ext));
        assertTrue(ext.condition(CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE, null));
        assertEquals(2, exp(EXPRESSION_RECEIPT_TOTAL).getInt());
        assertEquals("sword", exp(EXPRESSION_RECEIPT_SKU, 0).getString());
        assertEquals("shield", exp(EXPRESSION_RECEIPT_SKU, 1).getString());
        assertEquals("entitled", exp(EXPRESSION_RECEIPT_TYPE, 0).getString());
        assertFalse(exp(EXPRESSION_RECEIPT_TOKEN, 0).getString().isEmpty());
        assertEquals(0, exp(EXPRESSION_RECEIPT_SUBSCRIPTION_START_TIMESTAMP, 0).getLong());
        assertEquals(1, exp(EXPRESSION_REVOKED_TOTAL).getInt());
        assertEquals("bow", exp(EXPRESSION_REVOKED_SKU, 0).getString());

        // The next page starts at offset 2 and holds vip alone; its end, 3, equals the total, so
        // no more is available.
        act(ACTION_TRANSACTION_REQUEST_NEXT);
        frame(ext);
        assertEquals(List.of(CONDITION_TRANSACTION_REQUEST_SUCCEEDED), fired(ext));
        assertFalse(ext.condition(CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE, null));
        assertEquals(1, exp(EXPRESSION_RECEIPT_TOTAL).getInt());
        assertEquals("vip", exp(EXPRESSION_RECEIPT_SKU, 0).getString());
        assertEquals("subscription", exp(EXPRESSION_RECEIPT_TYPE, 0).getString());
        assertDateExpressions(EXPRESSION_RECEIPT_SUBSCRIPTION_START_TIMESTAMP, 0);

        // With no more pages the request fails at once, before any frame.
        act(ACTION_TRANSACTION_REQUEST_NEXT);
        assertEquals(List.of(CONDITION_TRANSACTION_REQUEST_FAILED), fired(ext));

        // Out-of-range indices, and lists that never arrived, give "" or 0.
        assertAll(
            () -> assertEquals("", exp(EXPRESSION_RECEIPT_SKU, 1).getString()),
            () -> assertEquals("", exp(EXPRESSION_RECEIPT_TOKEN, -1).getString()),
            () -> assertEquals(0, exp(EXPRESSION_RECEIPT_SUBSCRIPTION_START_TIMESTAMP, 1).getLong()),
            () -> assertEquals("", exp(EXPRESSION_RECEIPT_SUBSCRIPTION_END_DMY, 0).getString()),
            () -> assertEquals("", exp(EXPRESSION_REVOKED_SKU, 1).getString()),
            () -> assertEquals("", exp(EXPRESSION_ITEM_SKU, 0).getString()),
            () -> assertEquals("", exp(EXPRESSION_INVALID_SKU, 0).getString()));

        // Signed out, the store answers FAILED and the receipt list is emptied.
        PurchasingManager.setUserId(null);
        act(ACTION_TRANSACTION_REQUEST_FIRST);
        frame(ext);
        assertEquals(List.of(CONDITION_TRANSACTION_REQUEST_FAILED), fired(ext));
        assertEquals(0, exp(EXPRESSION_RECEIPT_TOTAL).getInt());
    }

    @Test
    void sdkMode()
    {
        // The sandbox store reports test mode, so SANDBOX holds and LIVE does not.
        assertTrue(ext.condition(CONDITION_SDK_SANDBOX, null));
        assertFalse(ext.condition(CONDITION_SDK_LIVE, null));
    }

    @Test
    void responsesReachOnlyTheirOwnInstance()
    {
        // A second instance, sharing the one static store with ext.
        CRunInAppPurchases other = create();
        act(ACTION_USER_ID_REQUEST);
        other.action(ACTION_ITEM_DATA_REQUEST_ADD, new CActExtension("sword"));
        other.action(ACTION_ITEM_DATA_REQUEST, new CActExtension());
        // One delivery serves both instances, yet each fires only the event for its own request.
        frame(ext, other);
        assertEquals(List.of(CONDITION_USER_ID_REQUEST_SUCCEEDED), fired(ext));
        assertEquals(List.of(CONDITION_ITEM_DATA_REQUEST_SUCCEEDED), fired(other));

        act(ACTION_USER_ID_REQUEST);
        // Destroyed with its request still queued: the response is delivered in the next frame but
        // fires on neither instance.
        ext.destroyRunObject(false);
        frame(ext, other);
        assertEquals(List.of(), fired(ext));
        assertEquals(List.of(), fired(other));
    }
}
