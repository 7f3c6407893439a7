// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): when a subscription runs.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
    private final Date startDate;
    private final Date endDate;

    SubscriptionPeriod(Date parStartDate, Date parEndDate)
    {
        startDate = parStartDate;
        endDate = parEndDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    /** Null while the subscription is active. */
    public Date getEndDate()
    {
        return endDate;
    }
}
