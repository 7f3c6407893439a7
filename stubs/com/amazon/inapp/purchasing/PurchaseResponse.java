// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): the answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
    public enum PurchaseRequestStatus
    {
        SUCCESSFUL,
        FAILED,
        ALREADY_ENTITLED,
        INVALID_SKU
    }

    private final String requestId;
    private final String userId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String parRequestId, String parUserId, PurchaseRequestStatus parStatus, Receipt parReceipt)
    {
        requestId = parRequestId;
        userId = parUserId;
        status = parStatus;
        receipt = parReceipt;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getUserId()
    {
        return userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        return status;
    }

    /** Null unless the purchase succeeded. */
    public Receipt getReceipt()
    {
        return receipt;
    }
}
