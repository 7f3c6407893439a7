// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): one page of the user's
// receipts and revoked skus.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * One page of receipts and revoked skus, fixed at construction; for a FAILED request the sandbox
 * store passes null sets and a null offset.
 */
public class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus
    {
        SUCCESSFUL,
        FAILED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(String parRequestId, String parUserId, PurchaseUpdatesRequestStatus parStatus, Set<Receipt> parReceipts, Set<String> parRevokedSkus, Offset parOffset, boolean parMore)
    {
        requestId = parRequestId;
        userId = parUserId;
        status = parStatus;
        receipts = parReceipts;
        revokedSkus = parRevokedSkus;
        offset = parOffset;
        more = parMore;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getUserId()
    {
        return userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
    {
        return status;
    }

    public Set<Receipt> getReceipts()
    {
        return receipts;
    }

    public Set<String> getRevokedSkus()
    {
        return revokedSkus;
    }

    /** Where the next page starts. */
    public Offset getOffset()
    {
        return offset;
    }

    public boolean isMore()
    {
        return more;
    }
}
