// Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the answer to
// PurchasingManager.initiatePurchaseRequest.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String mRequestId;
    private final String mUserId;
    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;

    public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
        mRequestId = requestId;
        mUserId = userId;
        mStatus = status;
        mReceipt = receipt;
    }

    public String getRequestId() { return mRequestId; }

    /** The signed-in Amazon user, or null when there is none. */
    public String getUserId() { return mUserId; }

    public PurchaseRequestStatus getPurchaseRequestStatus() { return mStatus; }

    /** The bought item; null unless the status is SUCCESSFUL. */
    public Receipt getReceipt() { return mReceipt; }
}
