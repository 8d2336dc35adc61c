// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService, API 3).
// No store is reachable here, so it answers as for a user who has bought nothing: no purchases,
// a purchase screen (PurchaseActivity) that comes back cancelled, nothing to consume.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * As the generated AIDL stub does, a binder holding a local IInAppBillingService hands that
         * one out; otherwise (Robolectric hands over no binder) the answers come from here, unpaid.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new Unpaid();
        }
    }

    class Unpaid implements IInAppBillingService {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Context context = ActivityThread.currentApplication();
            Intent intent = new Intent(context, PurchaseActivity.class)
                    .putExtra(PurchaseActivity.EXTRA_SKU, sku)
                    .putExtra(PurchaseActivity.EXTRA_TYPE, type)
                    .putExtra(PurchaseActivity.EXTRA_DEVELOPER_PAYLOAD, developerPayload);
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    }
}
