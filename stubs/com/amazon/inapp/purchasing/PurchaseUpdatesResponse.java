// Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the answer to
// PurchasingManager.initiatePurchaseUpdatesRequest, one page of the user's receipts and revoked SKUs.
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String mRequestId;
    private final String mUserId;
    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<Receipt> mReceipts;
    private final Set<String> mRevokedSkus;
    private final Offset mOffset;
    private final boolean mMore;

    public PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
                                   Set<Receipt> receipts, Set<String> revokedSkus, Offset offset, boolean more) {
        mRequestId = requestId;
        mUserId = userId;
        mStatus = status;
        mReceipts = receipts;
        mRevokedSkus = revokedSkus;
        mOffset = offset;
        mMore = more;
    }

    public String getRequestId() { return mRequestId; }

    /** The signed-in Amazon user, or null when there is none. */
    public String getUserId() { return mUserId; }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }

    public Set<Receipt> getReceipts() { return mReceipts; }

    public Set<String> getRevokedSkus() { return mRevokedSkus; }

    /** Where the next page starts, when isMore(). */
    public Offset getOffset() { return mOffset; }

    public boolean isMore() { return mMore; }
}
