// Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the observer that
// PurchasingManager hands its responses to, on the main thread.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
