// Stand-in for the in-app purchasing SDK (a sandbox store on this machine): the observer that
// the app registers; the store hands each response on to it.
package com.amazon.inapp.purchasing;

public abstract class BasePurchasingObserver
{
    /** parContext is the running app; the sandbox store reads nothing from it. */
    public BasePurchasingObserver(Object parContext)
    {
    }

    public abstract void onSdkAvailable(boolean isTestMode);

    public abstract void onGetUserIdResponse(GetUserIdResponse response);

    public abstract void onItemDataResponse(ItemDataResponse response);

    public abstract void onPurchaseResponse(PurchaseResponse response);

    public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
