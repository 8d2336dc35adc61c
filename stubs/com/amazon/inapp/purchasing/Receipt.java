// Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): one owned item as a
// purchase or purchase-updates response reports it (start/end dates only for subscriptions).
package com.amazon.inapp.purchasing;

import java.util.Date;

public final class Receipt {

    private final String mSku;
    private final String mPurchaseToken;
    private final String mItemType;
    private final Date mStartDate;
    private final Date mEndDate;

    public Receipt(String sku, String purchaseToken, String itemType, Date startDate, Date endDate) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mItemType = itemType;
        mStartDate = startDate;
        mEndDate = endDate;
    }

    public String getSku() { return mSku; }

    public String getPurchaseToken() { return mPurchaseToken; }

    public String getItemType() { return mItemType; }

    public Date getStartDate() { return mStartDate; }

    public Date getEndDate() { return mEndDate; }
}
