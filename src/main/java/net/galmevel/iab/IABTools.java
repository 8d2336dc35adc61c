/*
 * Starts a purchase refresh from whichever store the device uses: Amazon's purchase-updates
 * request, or otherwise the Google Play restore task.
 */
package net.galmevel.iab;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;

public class IABTools {
    public static void restoreDbGooglePlayOrAmazonPurchases(final Context context) {
        if (Amazon.isAmazon()) {
            PurchasingManager.initiatePurchaseUpdatesRequest(null);
        } else {
	    new GooglePlay.UpdatePurchasesTask(context).execute();
        }
    }
}
