/*
 * Connects the runtime's actions, conditions and expressions to the purchasing library's
 * PurchasingManager. Each send action builds a Skn3Request, starts a library request and files the
 * returned request id in two maps: this instance's requestIds and the static
 * instanceRequestLookup. The first createRunObject registers one static Skn3Observer. It routes
 * each response by request id to the instance that sent it. That instance's callback copies the
 * results into its last* fields, raises an event and drops the id from requestIds. Expressions
 * then read those fields, so they show only the latest response of each kind.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CRunInAppPurchases extends CRunExtension
{
    //////////////////////////////////////////////////////////////////////////
    // EXPRESSIONS

    public static final int EXPRESSION_REQUEST_ID                                  = 0;
    /**
     * Expression numbers handled by expression(). The item, invalid sku, receipt and revoked sku
     * entries that are not *_TOTAL read one integer index parameter. Each SUBSCRIPTION_START/END
     * group splits one Date into a millisecond timestamp, two date strings and single date and
     * time fields.
     */
    public static final int EXPRESSION_USER_ID                                     = 1;
    public static final int EXPRESSION_ITEM_TOTAL                                  = 2;
    public static final int EXPRESSION_ITEM_DESCRIPTION                            = 3;
    public static final int EXPRESSION_ITEM_TYPE                                   = 4;
    public static final int EXPRESSION_ITEM_PRICE                                  = 5;
    public static final int EXPRESSION_ITEM_SKU                                    = 6;
    public static final int EXPRESSION_ITEM_ICON                                   = 7;
    public static final int EXPRESSION_ITEM_TITLE                                  = 8;
    public static final int EXPRESSION_INVALID_SKU_TOTAL                           = 9;
    public static final int EXPRESSION_INVALID_SKU                                 = 10;
    public static final int EXPRESSION_PURCHASE_SKU                                = 11;
    public static final int EXPRESSION_PURCHASE_TYPE                               = 12;
    public static final int EXPRESSION_PURCHASE_TOKEN                              = 13;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_TIMESTAMP       = 14;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_DMY             = 15;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_MDY             = 16;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_SECONDS         = 17;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_MINUTES         = 18;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_HOURS           = 19;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_DAY             = 20;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_MONTH           = 21;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_START_YEAR            = 22;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_TIMESTAMP         = 23;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_DMY               = 24;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_MDY               = 25;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_SECONDS           = 26;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_MINUTES           = 27;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_HOURS             = 28;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_DAY               = 29;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_MONTH             = 30;
    public static final int EXPRESSION_PURCHASE_SUBSCRIPTION_END_YEAR              = 31;
    public static final int EXPRESSION_RECEIPT_TOTAL                               = 32;
    public static final int EXPRESSION_RECEIPT_SKU                                 = 33;
    public static final int EXPRESSION_RECEIPT_TYPE                                = 34;
    public static final int EXPRESSION_RECEIPT_TOKEN                               = 35;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_TIMESTAMP        = 36;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_DMY              = 37;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_MDY              = 38;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_SECONDS          = 39;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_MINUTES          = 40;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_HOURS            = 41;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_DAY              = 42;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_MONTH            = 43;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_START_YEAR             = 44;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_TIMESTAMP          = 45;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_DMY                = 46;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_MDY                = 47;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_SECONDS            = 48;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_MINUTES            = 49;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_HOURS              = 50;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_DAY                = 51;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_MONTH              = 52;
    public static final int EXPRESSION_RECEIPT_SUBSCRIPTION_END_YEAR               = 53;
    public static final int EXPRESSION_REVOKED_TOTAL                               = 54;
    public static final int EXPRESSION_REVOKED_SKU                                 = 55;

    //////////////////////////////////////////////////////////////////////////
    // ACTIONS
    // - Add data request => CONTAINER of new data requests, so we can send out multiple at a time.
    // - Remove data request => CONTAINER remove sku from container
    // - Clear data request => CONTAINER remove skus
    // - Send data request => (Just a send)
    // - Send purchase request
    // - Start transaction request
    // - Send next transaction request

    public static final int ACTION_USER_ID_REQUEST                                 = 0;
    /**
     * Action numbers handled by action(). ADD, REMOVE and CLEAR only edit the pending sku set in
     * buildRequest; nothing reaches the library until ITEM_DATA_REQUEST sends it.
     */
    public static final int ACTION_ITEM_DATA_REQUEST_ADD                           = 1;
    public static final int ACTION_ITEM_DATA_REQUEST_REMOVE                        = 2;
    public static final int ACTION_ITEM_DATA_REQUEST_CLEAR                         = 3;
    public static final int ACTION_ITEM_DATA_REQUEST                               = 4;
    public static final int ACTION_PURCHASE_REQUEST                                = 5;
    public static final int ACTION_TRANSACTION_REQUEST_FIRST                       = 6;
    public static final int ACTION_TRANSACTION_REQUEST_NEXT                        = 7;

    //////////////////////////////////////////////////////////////////////////
    // CONDITIONS

    public static final int CONDITION_USER_ID_REQUEST_SUCCEEDED                    = 0;
    /**
     * Condition numbers. The values of SKU_ALREADY_OWEND, INVALID_SKU, SDK_LIVE and SDK_SANDBOX
     * are also stored as state in lastPurchaseError and mode, so renumbering them changes what
     * those fields are compared against.
     */
    public static final int CONDITION_USER_ID_REQUEST_FAILED                       = 1;
    public static final int CONDITION_ITEM_DATA_REQUEST_SUCCEEDED                  = 2;
    public static final int CONDITION_ITEM_DATA_REQUEST_FAILED                     = 3;
    public static final int CONDITION_PURCHASE_REQUEST_SUCCEEDED                   = 4;
    public static final int CONDITION_PURCHASE_REQUEST_FAILED                      = 5;
    public static final int CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWEND           = 6;
    public static final int CONDITION_PURCHASE_REQUEST_INVALID_SKU                 = 7;
    public static final int CONDITION_TRANSACTION_REQUEST_SUCCEEDED                = 8;
    public static final int CONDITION_TRANSACTION_REQUEST_FAILED                   = 9;
    public static final int CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE           = 10;
    public static final int CONDITION_SDK_LIVE                                     = 11;
    public static final int CONDITION_SDK_SANDBOX                                  = 12;

    //////////////////////////////////////////////////////////////////////////
    // CONSTRUCTOR/DESTRUCTORS

    public static Skn3Observer observer;
    /**
     * Static map from a library request id to the instance that sent it; all instances share it so
     * the single observer can route responses. Each send method adds entries, and only
     * destroyRunObject removes them, because the callbacks remove ids from requestIds alone.
     */
    public static HashMap<String, CRunInAppPurchases> instanceRequestLookup;
    /**
     * Holds CONDITION_SDK_LIVE or CONDITION_SDK_SANDBOX once onSdkAvailable has run. Until then it
     * is 0, so neither SDK condition is true.
     */
    public static int mode;
    /**
     * Static, so a user id set by any instance's user-id, purchase or purchase-updates response
     * shows through every instance's USER_ID expression.
     */
    public static String lastUserId = "";

    /**
     * Id from the latest send, or from the latest response this instance handled. It becomes ""
     * when sendDataRequest found no skus to send.
     */
    public String lastRequestId = "";

    /**
     * Items from the last successful item-data response, in the iteration order of the response
     * map's values, not in the order skus were added. Null when that response held none;
     * lastItemsTotal is the count the getters check indices against.
     */
    public Item[] lastItems;
    public int lastItemsTotal = 0;
    /**
     * Skus the last item-data response reported as unavailable; null when there were none.
     */
    public String[] lastInvalidSkus;
    public int lastInvalidSkusTotal = 0;

    /**
     * Set when a purchase is sent and overwritten by the receipt's sku on success. A failed
     * purchase keeps the requested sku here while the token, type and dates are cleared.
     */
    public String lastPurchaseSku = "";
    public String lastPurchaseType = "";
    public String lastPurchaseToken = "";
    /**
     * Subscription period of the last successful purchase. Both dates are null for
     * non-subscription items or after a failure, and the expressions turn null into 0 or an empty
     * string.
     */
    public Date lastPurchaseSubscriptionStart;
    public Date lastPurchaseSubscriptionEnd;
    /**
     * -1 means no specific error. Otherwise it holds the number of the matching condition (6 for
     * already owned, 7 for invalid sku), as onPurchaseResponse stores it.
     */
    public int lastPurchaseError = -1;

    /**
     * Offset for the next page of purchase updates. It is non-null only while the last successful
     * response said more were available; that drives the MORE_AVAILABLE condition and lets
     * nextTransactionRequest proceed.
     */
    public Offset lastTransactionOffset;
    /**
     * Receipts and revoked skus of the last purchase-updates page. Each array is null when its set
     * was empty, and both are cleared before every new transaction request.
     */
    public Receipt[] lastTransactionReceipts;
    public int lastTransactionReceiptsTotal = 0;
    public String[] lastTransactionRevoked;
    public int lastTransactionRevokedTotal = 0;

    /**
     * Returns the instance that sent the given request id. Returns null before the first
     * createRunObject has built the map, or when the id is unknown; the observer then drops the
     * response.
     */
    public static CRunInAppPurchases findInstanceFromRequestId(String parRequestId)
    {
        if (instanceRequestLookup == null) return null;
        return instanceRequestLookup.get(parRequestId);
    }

    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        // Only the first instance creates the shared lookup map and registers the observer. Later
        // instances reuse both, so the library gets exactly one observer for the process.
        if (observer == null)
        {
            instanceRequestLookup = new HashMap<String, CRunInAppPurchases>();
            observer = new Skn3Observer();
            PurchasingManager.registerObserver(observer);
        }
        return true;
    }

    @Override
    public void destroyRunObject(boolean fast)
    {
        // Remove from the lookup table
        Iterator<Map.Entry<String, CRunInAppPurchases>> it = instanceRequestLookup.entrySet().iterator();
        // Removal goes through Iterator.remove so the map can change while it is being iterated.
        // Entries are matched by identity, so ids sent by other instances stay in place.
        while (it.hasNext())
        {
            if (it.next().getValue() == this)
                it.remove();
        }
    }

    /**
     * Event number left by onPurchaseResponse for the next frame, or -1 when none. There is a
     * single slot, so a second purchase response before the next handleRunObject replaces the
     * first.
     */
    public int queuedEvent = -1;
    @Override
    public int handleRunObject()
    {
        // Events queued by the observer are generated here, during the frame loop

        if (queuedEvent != -1)
        {
            // The slot is copied and reset before the event is generated, so each queued event
            // fires on one frame only.
            int event = queuedEvent;
            queuedEvent = -1;
            ho.generateEvent(event, 0);
        }

        return 0;
    }

    //////////////////////////////////////////////////////////////////////////
    // ACTIONS

    @Override
    public void action(int action, CActExtension act)
    {
        // Each action number maps to one send or edit method; the add, remove and purchase actions
        // read their first parameter as a string. Unknown numbers do nothing.
        switch (action)
        {
            case ACTION_USER_ID_REQUEST:
                sendUserIdRequest();
                break;
            case ACTION_ITEM_DATA_REQUEST_ADD:
                addDataRequestSku(act.getParamExpString(rh, 0));
                break;
            case ACTION_ITEM_DATA_REQUEST_REMOVE:
                removeDataRequestSku(act.getParamExpString(rh, 0));
                break;
            case ACTION_ITEM_DATA_REQUEST_CLEAR:
                clearDataRequest();
                break;
            case ACTION_ITEM_DATA_REQUEST:
                sendDataRequest();
                break;
            case ACTION_PURCHASE_REQUEST:
                sendPurchaseRequest(act.getParamExpString(rh, 0));
                break;
            case ACTION_TRANSACTION_REQUEST_FIRST:
                startTransactionRequest();
                break;
            case ACTION_TRANSACTION_REQUEST_NEXT:
                nextTransactionRequest();
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Conditions

    @Override
    public boolean condition(int num, CCndExtension cnd)
    {
        // Conditions that are raised by generateEvent or queuedEvent under their own number just
        // return true here. The rest test stored state.
        switch (num)
        {
            case CONDITION_USER_ID_REQUEST_SUCCEEDED:
                return true;
            case CONDITION_USER_ID_REQUEST_FAILED:
                return true;
            case CONDITION_ITEM_DATA_REQUEST_SUCCEEDED:
                return true;
            case CONDITION_ITEM_DATA_REQUEST_FAILED:
                return true;
            case CONDITION_PURCHASE_REQUEST_SUCCEEDED:
                return true;
            case CONDITION_PURCHASE_REQUEST_FAILED:
                return true;
            case CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWEND:
                // Compares against the condition's own number, which onPurchaseResponse stores for
                // an ALREADY_ENTITLED status; the next case does the same for INVALID_SKU.
                return lastPurchaseError == 6;
            case CONDITION_PURCHASE_REQUEST_INVALID_SKU:
                return lastPurchaseError == 7;
            case CONDITION_TRANSACTION_REQUEST_SUCCEEDED:
                return true;
            case CONDITION_TRANSACTION_REQUEST_FAILED:
                return true;
            case CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE:
                // Non-null only after a successful purchase-updates response that reported more
                // pages.
                return lastTransactionOffset != null;
            case CONDITION_SDK_LIVE:
                // mode stores the condition numbers themselves, so a plain equality test selects
                // live or sandbox.
                return mode == CONDITION_SDK_LIVE;
            case CONDITION_SDK_SANDBOX:
                return mode == CONDITION_SDK_SANDBOX;
            default:
                return false;
        }
    }

    @Override
    public int getNumberOfConditions()
    {
        // Matches the thirteen CONDITION_ constants, numbered 0 through 12.
        return 13;
    }

    //////////////////////////////////////////////////////////////////////////
    // Expressions

    @Override
    public CValue expression(int num)
    {
        // Dispatches on the expression number; any number not listed falls through to the final
        // CValue(0).
        switch (num)
        {
            case EXPRESSION_REQUEST_ID:
                return new CValue(lastRequestId);
            case EXPRESSION_USER_ID:
                return new CValue(lastUserId);
            case EXPRESSION_ITEM_TOTAL:
                return new CValue(lastItemsTotal);
            case EXPRESSION_ITEM_DESCRIPTION:
                // Indexed expressions read one integer parameter and pass it to a getter that
                // checks its bounds. An index outside 0 to total minus 1 therefore yields an empty
                // string rather than an exception.
                return new CValue(getItemDescription(ho.getExpParam().getInt()));
            case EXPRESSION_ITEM_TYPE:
                return new CValue(getItemType(ho.getExpParam().getInt()));
            case EXPRESSION_ITEM_PRICE:
                return new CValue(getItemPrice(ho.getExpParam().getInt()));
            case EXPRESSION_ITEM_SKU:
                return new CValue(getItemSku(ho.getExpParam().getInt()));
            case EXPRESSION_ITEM_ICON:
                return new CValue(getItemIcon(ho.getExpParam().getInt()));
            case EXPRESSION_ITEM_TITLE:
                return new CValue(getItemTitle(ho.getExpParam().getInt()));
            case EXPRESSION_INVALID_SKU_TOTAL:
                return new CValue(lastInvalidSkusTotal);
            case EXPRESSION_INVALID_SKU:
                return new CValue(getInvalidSku(ho.getExpParam().getInt()));
            case EXPRESSION_PURCHASE_SKU:
                return new CValue(lastPurchaseSku);
            case EXPRESSION_PURCHASE_TYPE:
                return new CValue(lastPurchaseType);
            case EXPRESSION_PURCHASE_TOKEN:
                return new CValue(lastPurchaseToken);
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_TIMESTAMP:
                // A missing start date reads as 0 here, and the string forms use "" instead. It is
                // missing before any purchase, after a failure, or for a non-subscription item.
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue(0);
                // Milliseconds since the epoch, as java.util.Date.getTime defines.
                return new CValue(lastPurchaseSubscriptionStart.getTime());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_DMY:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue("");
                // In java.util.Date, getDate is the day of the month, getMonth is zero-based and
                // getYear counts from 1900, hence the +1 and +1900. For example, a getMonth of 0
                // gives a month part of 1.
                return new CValue(lastPurchaseSubscriptionStart.getDate() + "/" + (lastPurchaseSubscriptionStart.getMonth() + 1) + "/" + (lastPurchaseSubscriptionStart.getYear() + 1900));
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_MDY:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue("");
                return new CValue((lastPurchaseSubscriptionStart.getMonth() + 1) + "/" + lastPurchaseSubscriptionStart.getDate() + "/" + (lastPurchaseSubscriptionStart.getYear() + 1900));
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_SECONDS:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue(0);
                // The single-field expressions use the deprecated Date getters, which report in
                // the device's default time zone.
                return new CValue(lastPurchaseSubscriptionStart.getSeconds());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_MINUTES:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionStart.getMinutes());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_HOURS:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionStart.getHours());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_DAY:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionStart.getDate());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_MONTH:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue(0);
                // Adding 1 turns the zero-based month into 1 to 12.
                return new CValue(lastPurchaseSubscriptionStart.getMonth() + 1);
            case EXPRESSION_PURCHASE_SUBSCRIPTION_START_YEAR:
                if (lastPurchaseSubscriptionStart == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionStart.getYear() + 1900);
            // The end-date expressions mirror the start ones field for field, reading
            // lastPurchaseSubscriptionEnd with the same null handling.
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_TIMESTAMP:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionEnd.getTime());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_DMY:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue("");
                return new CValue(lastPurchaseSubscriptionEnd.getDate() + "/" + (lastPurchaseSubscriptionEnd.getMonth() + 1) + "/" + (lastPurchaseSubscriptionEnd.getYear() + 1900));
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_MDY:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue("");
                return new CValue((lastPurchaseSubscriptionEnd.getMonth() + 1) + "/" + lastPurchaseSubscriptionEnd.getDate() + "/" + (lastPurchaseSubscriptionEnd.getYear() + 1900));
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_SECONDS:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionEnd.getSeconds());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_MINUTES:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionEnd.getMinutes());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_HOURS:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionEnd.getHours());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_DAY:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionEnd.getDate());
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_MONTH:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionEnd.getMonth() + 1);
            case EXPRESSION_PURCHASE_SUBSCRIPTION_END_YEAR:
                if (lastPurchaseSubscriptionEnd == null)
                    return new CValue(0);
                return new CValue(lastPurchaseSubscriptionEnd.getYear() + 1900);
            case EXPRESSION_RECEIPT_TOTAL:
                // Number of receipts in the last purchase-updates page; valid indices run from 0
                // to this value minus 1.
                return new CValue(lastTransactionReceiptsTotal);
            case EXPRESSION_RECEIPT_SKU:
                return new CValue(getReceiptSku(ho.getExpParam().getInt()));
            case EXPRESSION_RECEIPT_TYPE:
                return new CValue(getReceiptType(ho.getExpParam().getInt()));
            case EXPRESSION_RECEIPT_TOKEN:
                return new CValue(getReceiptToken(ho.getExpParam().getInt()));
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_TIMESTAMP:
            {
                // The getter returns null for a bad index or a non-subscription receipt, and both
                // read as 0 here.
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getTime());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_DMY:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue("");
                // Same day/month/year offsets as the purchase form; a null date gives "".
                return new CValue(date.getDate() + "/" + (date.getMonth() + 1) + "/" + (date.getYear() + 1900));
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_MDY:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue("");
                return new CValue((date.getMonth() + 1) + "/" + date.getDate() + "/" + (date.getYear() + 1900));
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_SECONDS:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getSeconds());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_MINUTES:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getMinutes());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_HOURS:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getHours());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_DAY:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getDate());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_MONTH:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getMonth() + 1);
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_START_YEAR:
            {
                Date date = getReceiptSubscriptionStart(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getYear() + 1900);
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_TIMESTAMP:
            {
                // The end-date variants call getReceiptSubscriptionEnd, with the same null
                // handling and offsets as the start variants above.
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getTime());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_DMY:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue("");
                return new CValue(date.getDate() + "/" + (date.getMonth() + 1) + "/" + (date.getYear() + 1900));
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_MDY:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue("");
                return new CValue((date.getMonth() + 1) + "/" + date.getDate() + "/" + (date.getYear() + 1900));
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_SECONDS:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getSeconds());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_MINUTES:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getMinutes());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_HOURS:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getHours());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_DAY:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getDate());
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_MONTH:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getMonth() + 1);
            }
            case EXPRESSION_RECEIPT_SUBSCRIPTION_END_YEAR:
            {
                Date date = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
                if (date == null)
                    return new CValue(0);
                return new CValue(date.getYear() + 1900);
            }
            case EXPRESSION_REVOKED_TOTAL:
                // Number of revoked skus in the last purchase-updates page; the next case reads
                // one of them by index.
                return new CValue(lastTransactionRevokedTotal);
            case EXPRESSION_REVOKED_SKU:
                return new CValue(getRevokedSku(ho.getExpParam().getInt()));
        }

        // Reached for expression numbers that have no case.
        return new CValue(0);
    }

    //////////////////////////////////////////////////////////////////////////
    // Observer

    private class Skn3Observer extends BasePurchasingObserver
    {
        public Skn3Observer()
        {
            // The base class receives MMFRuntime.inst as its constructor argument.
            super(MMFRuntime.inst);
        }

        @Override
        public void onSdkAvailable(boolean isTestMode)
        {
            // Stores the condition number itself so condition() can compare mode directly.
            if (isTestMode)
                mode = CONDITION_SDK_SANDBOX;
            else
                mode = CONDITION_SDK_LIVE;
        }

        @Override
        public void onGetUserIdResponse(final GetUserIdResponse response)
        {
            // Each response is matched back to its sender by request id. A response whose id is
            // not in the lookup, because it was never sent or its sender was destroyed, is
            // dropped.
            CRunInAppPurchases target = findInstanceFromRequestId(response.getRequestId());
            if (target != null)
                target.onGetUserIdResponse(response);
        }

        @Override
        public void onItemDataResponse(final ItemDataResponse response)
        {
            CRunInAppPurchases target = findInstanceFromRequestId(response.getRequestId());
            if (target != null)
                target.onItemDataResponse(response);
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response)
        {
            CRunInAppPurchases target = findInstanceFromRequestId(response.getRequestId());
            if (target != null)
                target.onPurchaseResponse(response);
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
        {
            CRunInAppPurchases target = findInstanceFromRequestId(response.getRequestId());
            if (target != null)
                target.onPurchaseUpdatesResponse(response);
        }
    }

    // callbacks
    public void onGetUserIdResponse(GetUserIdResponse response)
    {
        // Handles a user-id response for this instance. Only ids still in requestIds are
        // processed, and a failure keeps the previous shared user id.
        String requestId = response.getRequestId();

        Skn3Request request = getRequest(requestId);
        if (request != null)
        {
            request.active = false;

            lastRequestId = requestId;

            if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.FAILED)
            {
                // Raised directly from the callback, unlike purchase results, which go through
                // queuedEvent.
                ho.generateEvent(CONDITION_USER_ID_REQUEST_FAILED, 0);
            }
            else
            {
                lastUserId = response.getUserId();
                ho.generateEvent(CONDITION_USER_ID_REQUEST_SUCCEEDED, 0);
            }

            // Dropped from requestIds after the event, so getRequest no longer finds it; the
            // instanceRequestLookup entry stays until destroyRunObject.
            removeRequest(requestId);
        }
    }

    /**
     * Copies item data and unavailable skus into arrays for the indexed getters, then raises the
     * success event. On failure the arrays keep the empty state that sendDataRequest set before
     * sending.
     */
    public void onItemDataResponse(ItemDataResponse response)
    {
        String requestId = response.getRequestId();

        Skn3Request request = getRequest(requestId);
        if (request != null)
        {
            request.active = false;

            lastRequestId = requestId;

            if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED)
            {
                ho.generateEvent(CONDITION_ITEM_DATA_REQUEST_FAILED, 0);
            }
            else
            {
                // Update the items data
                Map<String, Item> items = response.getItemData();
                // The count comes from the map size, and the array is filled in iteration order.
                // For example, three items fill lastItems[0] to lastItems[2], and a total of 3
                // makes index 3 return "".
                lastItemsTotal = items.size();
                if (lastItemsTotal == 0)
                    lastItems = null;
                else
                {
                    lastItems = new Item[lastItemsTotal];
                    int c = 0;
                    for (Item t : items.values())
                    {
                        lastItems[c] = t;
                        ++c;
                    }
                }

                // Update the skus data
                Set<String> unavailableSkus = response.getUnavailableSkus();
                // Unavailable skus are kept separately, so the INVALID_SKU expressions can report
                // which requested skus the response listed as unavailable.
                lastInvalidSkusTotal = unavailableSkus.size();
                if (lastInvalidSkusTotal == 0)
                    lastInvalidSkus = null;
                else
                {
                    lastInvalidSkus = new String[lastInvalidSkusTotal];
                    int c = 0;
                    for (String t : unavailableSkus)
                    {
                        lastInvalidSkus[c] = t;
                        ++c;
                    }
                }

                ho.generateEvent(CONDITION_ITEM_DATA_REQUEST_SUCCEEDED, 0);
            }
        }

        // This removal runs even when the id was not in requestIds; removing an absent key has no
        // effect.
        removeRequest(requestId);
    }

    /**
     * Handles a purchase result. Unlike the other callbacks it defers its event through
     * queuedEvent, so the event fires on the next handleRunObject rather than inside the library
     * callback.
     */
    public void onPurchaseResponse(PurchaseResponse response)
    {
        String temp = response.getRequestId();

        Skn3Request request = getRequest(temp);
        if (request != null)
        {
            request.active = false;

            lastRequestId = temp;

            // The user id in a purchase response replaces the shared static lastUserId.
            lastUserId = response.getUserId();

            boolean success = true;
            // Maps each status to a success flag and lastPurchaseError. FAILED resets the error to
            // -1, so only ALREADY_ENTITLED and INVALID_SKU make their specific conditions true.
            switch (response.getPurchaseRequestStatus())
            {
                case SUCCESSFUL:
                    lastPurchaseError = -1;
                    break;
                case FAILED:
                    lastPurchaseError = -1;
                    success = false;
                    break;
                case ALREADY_ENTITLED:
                    lastPurchaseError = CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWEND;
                    success = false;
                    break;
                case INVALID_SKU:
                    lastPurchaseError = CONDITION_PURCHASE_REQUEST_INVALID_SKU;
                    success = false;
                    break;
            }

            // Failures blank the receipt fields so the expressions do not report an earlier
            // purchase's token, type or dates.
            if (!success)
            {
                lastPurchaseToken = "";
                lastPurchaseType = "";
                lastPurchaseSubscriptionStart = null;
                lastPurchaseSubscriptionEnd = null;
                queuedEvent = CONDITION_PURCHASE_REQUEST_FAILED;
            }
            else
            {
                // The receipt is read only on success, and its sku replaces the one recorded when
                // the request was sent.
                Receipt rcpt = response.getReceipt();

                lastPurchaseToken = rcpt.getPurchaseToken();
                lastPurchaseType = itemTypeToString(rcpt.getItemType());
                lastPurchaseSku = rcpt.getSku();
                // Only subscription receipts carry a subscription period; other item types clear
                // both dates.
                if (rcpt.getItemType() == Item.ItemType.SUBSCRIPTION)
                {
                    lastPurchaseSubscriptionStart = rcpt.getSubscriptionPeriod().getStartDate();
                    lastPurchaseSubscriptionEnd = rcpt.getSubscriptionPeriod().getEndDate();
                }
                else
                {
                    lastPurchaseSubscriptionStart = null;
                    lastPurchaseSubscriptionEnd = null;
                }

                queuedEvent = CONDITION_PURCHASE_REQUEST_SUCCEEDED;
            }

            removeRequest(temp);
        }
    }

    /**
     * Stores one page of purchase updates, then raises an event. The page holds the offset for the
     * next page when more exist, the receipts and the revoked skus.
     */
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        String requestId = response.getRequestId();

        Skn3Request request = getRequest(requestId);
        if (request != null)
        {
            request.active = false;

            lastRequestId = requestId;

            lastUserId = response.getUserId();

            // A failed page clears everything, including the offset, so MORE_AVAILABLE turns false
            // and nextTransactionRequest fails at once.
            if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED)
            {
                lastTransactionOffset = null;
                lastTransactionReceiptsTotal = 0;
                lastTransactionRevokedTotal = 0;
                lastTransactionReceipts = null;
                lastTransactionRevoked = null;
                ho.generateEvent(CONDITION_TRANSACTION_REQUEST_FAILED, 0);
            }
            else
            {
                // Keeping the offset only when isMore() holds lets a loop of
                // nextTransactionRequest calls stop: the last page leaves it null.
                if (response.isMore())
                    lastTransactionOffset = response.getOffset();
                else
                    lastTransactionOffset = null;

                // Update receipts data
                Set<Receipt> receipts = response.getReceipts();
                // Receipts are copied in set iteration order, and the total bounds every
                // getReceipt* index.
                lastTransactionReceiptsTotal = receipts.size();
                if (lastTransactionReceiptsTotal == 0)
                    lastTransactionReceipts = null;
                else
                {
                    lastTransactionReceipts = new Receipt[lastTransactionReceiptsTotal];
                    int c = 0;
                    for (Receipt t : receipts)
                    {
                        lastTransactionReceipts[c] = t;
                        ++c;
                    }
                }

                // Update revoked data
                Set<String> revokedSkus = response.getRevokedSkus();
                // Revoked skus are copied the same way; the total bounds getRevokedSku.
                lastTransactionRevokedTotal = revokedSkus.size();
                if (lastTransactionRevokedTotal == 0)
                    lastTransactionRevoked = null;
                else
                {
                    lastTransactionRevoked = new String[lastTransactionRevokedTotal];
                    int c = 0;
                    for (String t : revokedSkus)
                    {
                        lastTransactionRevoked[c] = t;
                        ++c;
                    }
                }

                ho.generateEvent(CONDITION_TRANSACTION_REQUEST_SUCCEEDED, 0);
            }
        }

        // As in onItemDataResponse, removal runs whether or not the id was found.
        removeRequest(requestId);
    }

    /////////////////////////////////////////////////////////////////////////////
    private class Skn3Request
    {
        /**
         * Set to true by the user-id, item-data and purchase sends, and back to false when the
         * matching callback handles the response.
         */
        public boolean active = false;
        public String id = "";
        /**
         * Sku that sendPurchaseRequest passes to the library; setSku fills it.
         */
        public String sku = "";

        /**
         * Returns the request id the library assigns, which the caller uses as the key in both
         * maps.
         */
        public String sendUserIdRequest()
        {
            active = true;
            return PurchasingManager.initiateGetUserIdRequest();
        }

        /**
         * Pending skus for an item-data request, created lazily by addSku. It is a set, so adding
         * the same sku twice keeps one copy.
         */
        public HashSet<String> skus;
        public String sendDataRequest()
        {
            // With no skus nothing is sent and "" is returned, which the outer sendDataRequest
            // turns into an immediate failed event.
            if (skus == null || skus.isEmpty()) return "";

            active = true;
            return PurchasingManager.initiateItemDataRequest(skus);
        }
        public void addSku(String sku)
        {
            if (skus == null) skus = new HashSet<String>();
            skus.add(sku);
        }
        public void removeSku(String sku)
        {
            // Removing a sku, or clearing, before the first addSku does nothing because the set
            // does not exist yet.
            if (skus == null) return;
            skus.remove(sku);
        }
        public void clearSkus()
        {
            if (skus == null) return;
            skus.clear();
        }

        /**
         * setSku must be called first; otherwise the default empty sku is passed to the library.
         */
        public String sendPurchaseRequest()
        {
            active = true;
            return PurchasingManager.initiatePurchaseRequest(sku);
        }
        public void setSku(String sku)
        {
            this.sku = sku;
        }

        /**
         * Offset to page from: Offset.BEGINNING for the first page, or the offset saved from the
         * previous response.
         */
        public Offset offset;
        public String sendTransactionRequest()
        {
            return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
        }
        public void setOffset(Offset offset)
        {
            this.offset = offset;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    public Skn3Request buildRequest;
    /**
     * The id and request last looked up by selectRequest, kept so that repeat calls with the same
     * id skip the map lookup.
     */
    public String currentRequestLastId;
    public Skn3Request currentRequest;
    /**
     * This instance's outstanding requests, keyed by library request id. Each send adds an entry,
     * and it is removed once the response is handled.
     */
    public HashMap<String, Skn3Request> requestIds = new HashMap<String, Skn3Request>();

    /////////////////////////////////////////////////////////////////////////////
    // We keep multiple request id's in the queue
    // Requests are discarded when their responses are received
    public Skn3Request getRequest(String parRequestId)
    {
        // Null when this instance never sent the id or has already handled its response.
        return requestIds.get(parRequestId);
    }

    // Select a request for use by consequent commands
    public boolean selectRequest(String parRequestId)
    {
        // The lookup runs again only when the id differs, by reference, from the remembered one.
        // The result is cached in currentRequest, and the return value tells whether that id is
        // still outstanding.
        if (parRequestId != currentRequestLastId)
        {
            currentRequestLastId = parRequestId;
            currentRequest = requestIds.get(parRequestId);
        }
        return currentRequest != null;
    }

    // Call at the end of the callbacks, cleaning up as we go
    public void removeRequest(String parRequestId)
    {
        // Removing an absent id does nothing, so callbacks may call this without checking first.
        requestIds.remove(parRequestId);
    }

    //////////////////////////////////////////////////////////////////////////
    // USER ID REQUEST

    public void sendUserIdRequest()
    {
        // We create the request object
        Skn3Request request = new Skn3Request();

        // Save it to the dictionary
        lastRequestId = request.sendUserIdRequest();
        // The id is keyed in both maps: requestIds lets the callback find the request, and
        // instanceRequestLookup lets the observer find this instance.
        requestIds.put(lastRequestId, request);
        instanceRequestLookup.put(lastRequestId, this);
    }

    //////////////////////////////////////////////////////////////////////////
    // GET ITEM DATA

    public void addDataRequestSku(String parSku)
    {
        // The pending request is created on the first added sku and lives until sendDataRequest
        // consumes it.
        if (buildRequest == null)
            buildRequest = new Skn3Request();
        buildRequest.addSku(parSku);
    }

    public void removeDataRequestSku(String parSku)
    {
        // Removing or clearing before any add does nothing.
        if (buildRequest == null) return;
        buildRequest.removeSku(parSku);
    }

    public void clearDataRequest()
    {
        if (buildRequest == null) return;
        buildRequest.clearSkus();
    }

    public void sendDataRequest()
    {
        // Sending with nothing added still creates a request; its empty sku set makes the send
        // return "".
        if (buildRequest == null)
            buildRequest = new Skn3Request();

        // The previous item-data results are cleared first, so the expressions read empty until
        // the response arrives.
        lastItemsTotal = 0;
        lastItems = null;
        lastInvalidSkusTotal = 0;
        lastInvalidSkus = null;

        lastRequestId = buildRequest.sendDataRequest();

        // An empty id means the request never went out. The failure event is raised here,
        // synchronously, and nothing is stored.
        if (lastRequestId.isEmpty())
        {
            ho.generateEvent(CONDITION_ITEM_DATA_REQUEST_FAILED, 0);
        }
        else
        {
            requestIds.put(lastRequestId, buildRequest);
            instanceRequestLookup.put(lastRequestId, this);
        }

        // The pending request is discarded either way, so the next ADD starts a fresh sku set; a
        // request that was sent lives on in requestIds.
        buildRequest = null;
    }

    //////////////////////////////////////////////////////////////////////////
    // PURCHASE REQUEST

    public void sendPurchaseRequest(String parSku)
    {
        // We create the request object
        Skn3Request request = new Skn3Request();
        request.setSku(parSku);
        // Recorded before sending, so the purchase sku expression reports the requested sku even
        // if the purchase fails.
        lastPurchaseSku = parSku;

        // Save it to the dictionary
        lastRequestId = request.sendPurchaseRequest();
        requestIds.put(lastRequestId, request);
        instanceRequestLookup.put(lastRequestId, this);
    }

    //////////////////////////////////////////////////////////////////////////
    // USEFUL

    private String itemTypeToString(Item.ItemType parType)
    {
        // Maps library item types to the strings that the type expressions return; any other value
        // gives "".
        switch (parType)
        {
            case CONSUMABLE:
                return "consumable";
            case ENTITLED:
                return "entitled";
            case SUBSCRIPTION:
                return "subscription";
            default:
                return "";
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // ITEM DATA

    public String getItemDescription(int parIndex)
    {
        // Checks the index against lastItemsTotal and the array against null. For example, with 2
        // items, indices 0 and 1 are valid, while -1 and 2 return "".
        if (parIndex < 0 || parIndex >= lastItemsTotal || lastItems == null) return "";
        return lastItems[parIndex].getDescription();
    }

    public String getItemType(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastItemsTotal || lastItems == null) return "";
        // The type string comes from itemTypeToString, so an unmapped type reads as "".
        return itemTypeToString(lastItems[parIndex].getItemType());
    }

    public String getItemPrice(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastItemsTotal || lastItems == null) return "";
        return lastItems[parIndex].getPrice();
    }

    public String getItemSku(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastItemsTotal || lastItems == null) return "";
        return lastItems[parIndex].getSku();
    }

    public String getItemIcon(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastItemsTotal || lastItems == null) return "";
        // Returns the item's small icon URL as the library supplies it.
        return lastItems[parIndex].getSmallIconUrl();
    }

    public String getItemTitle(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastItemsTotal || lastItems == null) return "";
        return lastItems[parIndex].getTitle();
    }

    public String getInvalidSku(int parIndex)
    {
        // Same bounds rule as the item getters, against lastInvalidSkusTotal.
        if (parIndex < 0 || parIndex >= lastInvalidSkusTotal || lastInvalidSkus == null) return "";
        return lastInvalidSkus[parIndex];
    }

    //////////////////////////////////////////////////////////////////////////
    // TRANSACTION HISTORY

    public void startTransactionRequest()
    {
        // We create the request object
        Skn3Request request = new Skn3Request();
        // Offset.BEGINNING requests the purchase history from its start.
        request.setOffset(Offset.BEGINNING);

        // Results of the previous page are cleared before sending, so the expressions read empty
        // while the request is pending.
        lastTransactionOffset = null;
        lastTransactionReceiptsTotal = 0;
        lastTransactionRevokedTotal = 0;
        lastTransactionReceipts = null;
        lastTransactionRevoked = null;

        // Save it to the dictionary
        lastRequestId = request.sendTransactionRequest();
        requestIds.put(lastRequestId, request);
        instanceRequestLookup.put(lastRequestId, this);
    }

    public void nextTransactionRequest()
    {
        // Without an offset from a successful response that reported more, there is no next page.
        // The failure event is raised here and nothing is sent.
        if (lastTransactionOffset == null)
        {
            ho.generateEvent(CONDITION_TRANSACTION_REQUEST_FAILED, 0);
            return;
        }

        // We create the request object
        Skn3Request request = new Skn3Request();
        request.setOffset(lastTransactionOffset);

        // The offset is consumed here; the response sets a new one only if still more pages exist.
        lastTransactionOffset = null;
        lastTransactionReceiptsTotal = 0;
        lastTransactionRevokedTotal = 0;
        lastTransactionReceipts = null;
        lastTransactionRevoked = null;

        // Save it to the dictionary
        lastRequestId = request.sendTransactionRequest();
        requestIds.put(lastRequestId, request);
        instanceRequestLookup.put(lastRequestId, this);
    }

    public String getReceiptSku(int parIndex)
    {
        // Receipt getters check the index against lastTransactionReceiptsTotal and return "" when
        // it is out of range.
        if (parIndex < 0 || parIndex >= lastTransactionReceiptsTotal || lastTransactionReceipts == null) return "";
        return lastTransactionReceipts[parIndex].getSku();
    }

    public String getReceiptType(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastTransactionReceiptsTotal || lastTransactionReceipts == null) return "";
        return itemTypeToString(lastTransactionReceipts[parIndex].getItemType());
    }

    public String getReceiptToken(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastTransactionReceiptsTotal || lastTransactionReceipts == null) return "";
        return lastTransactionReceipts[parIndex].getPurchaseToken();
    }

    public Date getReceiptSubscriptionStart(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastTransactionReceiptsTotal || lastTransactionReceipts == null) return null;
        // Only subscription receipts have a subscription period, so other types return null, which
        // the expressions report as 0 or "".
        if (lastTransactionReceipts[parIndex].getItemType() != Item.ItemType.SUBSCRIPTION) return null;
        return lastTransactionReceipts[parIndex].getSubscriptionPeriod().getStartDate();
    }

    public Date getReceiptSubscriptionEnd(int parIndex)
    {
        if (parIndex < 0 || parIndex >= lastTransactionReceiptsTotal || lastTransactionReceipts == null) return null;
        if (lastTransactionReceipts[parIndex].getItemType() != Item.ItemType.SUBSCRIPTION) return null;
        return lastTransactionReceipts[parIndex].getSubscriptionPeriod().getEndDate();
    }

    public String getRevokedSku(int parIndex)
    {
        // Same bounds rule, against lastTransactionRevokedTotal.
        if (parIndex < 0 || parIndex >= lastTransactionRevokedTotal || lastTransactionRevoked == null) return "";
        return lastTransactionRevoked[parIndex];
    }
}
