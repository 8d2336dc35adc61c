package net.galmevel.iab;

import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Collections;
import java.util.Set;

import net.galmevel.DBA;
import net.galmevel.R;

/**
 * Takes the Amazon store's answers for ActivityPremiumIAB: keeps the Amazon user, writes owned
 * and revoked items to the local Amazon ledger (DBA.AMZN*) and updates the screen. Called on the
 * main thread.
 */
public class AmazonButtonClickerObserver implements PurchasingObserver
{
    private final ActivityPremiumIAB mActivity;

    public AmazonButtonClickerObserver(ActivityPremiumIAB activity)
    {
        mActivity = activity;
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response)
    {
        String user = currentUser(response.getUserId());
        if (mActivity.mAmazonRequestIds != null) mActivity.mAmazonRequestIds.values().remove(response.getRequestId());

        switch (response.getPurchaseRequestStatus())
        {
            case SUCCESSFUL:
                if (response.getReceipt() != null)
                    updateLedger(user, Collections.singleton(response.getReceipt()), Collections.<String>emptySet());
                break;
            case ALREADY_ENTITLED:
                // owned already: read the owned items into the ledger
                PurchasingManager.initiatePurchaseUpdatesRequest(null);
                break;
            default:
                Toast.makeText(mActivity, R.string.cancelled, Toast.LENGTH_LONG).show();
                break;
        }
        mActivity.amazonEnableBuyButton();
        mActivity.amazonUpdateUI();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
        String user = currentUser(response.getUserId());
        if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
        {
            updateLedger(user, response.getReceipts(), response.getRevokedSkus());
            if (response.isMore()) PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
        }
        mActivity.amazonUpdateUI();
    }

    /** A response without a user keeps the one known before. */
    private String currentUser(String userId)
    {
        if (userId != null) mActivity.setAmazonCurrentUser(userId);
        return mActivity.getAmazonCurrentUser();
    }

    /** The ledger is kept per Amazon user: without one there is nothing to write. */
    private void updateLedger(String user, Set<Receipt> receipts, Set<String> revokedSkus)
    {
        if (user == null || (receipts.isEmpty() && revokedSkus.isEmpty())) return;

        DBA dba = new DBA(mActivity);
        dba.openRW();
        try
        {
            for (String sku : revokedSkus)
                dba.AMZNrevoke(user, sku);
            for (Receipt receipt : receipts)
                dba.AMZNupdateItem(user, receipt.getSku(), receipt.getPurchaseToken(), receipt.getItemType(),
                                   receipt.getStartDate(), receipt.getEndDate());
        }
        finally
        {
            dba.close();
        }
    }
}
