// Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): PurchasingManager.
// No Amazon store is reachable here, so it answers as for a user who owns nothing: a purchase
// fails, purchase updates hold no receipts. Answers go to the registered observer on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;

public final class PurchasingManager {

    private static volatile PurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(PurchasingObserver observer) {
        sObserver = observer;
    }

    /** Returns the request id that the PurchaseResponse will carry. */
    public static String initiatePurchaseRequest(String sku) {
        final PurchaseResponse response = new PurchaseResponse(UUID.randomUUID().toString(), null,
                PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        deliver(new Runnable() {
            @Override
            public void run() {
                PurchasingObserver observer = sObserver;
                if (observer != null) observer.onPurchaseResponse(response);
            }
        });
        return response.getRequestId();
    }

    /** Returns the request id that the PurchaseUpdatesResponse will carry; a null offset means the beginning. */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(UUID.randomUUID().toString(), null,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                Collections.<Receipt>emptySet(), Collections.<String>emptySet(), Offset.BEGINNING, false);
        deliver(new Runnable() {
            @Override
            public void run() {
                PurchasingObserver observer = sObserver;
                if (observer != null) observer.onPurchaseUpdatesResponse(response);
            }
        });
        return response.getRequestId();
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
