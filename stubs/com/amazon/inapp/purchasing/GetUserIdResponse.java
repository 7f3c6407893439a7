// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): the answer to a user id request.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
    public enum GetUserIdRequestStatus
    {
        SUCCESSFUL,
        FAILED
    }

    private final String requestId;
    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(String parRequestId, GetUserIdRequestStatus parStatus, String parUserId)
    {
        requestId = parRequestId;
        status = parStatus;
        userId = parUserId;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus()
    {
        return status;
    }

    public String getUserId()
    {
        return userId;
    }
}
