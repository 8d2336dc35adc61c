// Stand-in for the Google Analytics v1 mobile SDK (com.google.android.apps.analytics):
// an e-commerce transaction, built and handed to the tracker, which records nothing.
package com.google.android.apps.analytics;

public final class Transaction {

    private Transaction() {
    }

    public static final class Builder {
        public Builder(String orderId, double totalCost) {
        }

        public Builder setStoreName(String storeName) {
            return this;
        }

        public Transaction build() {
            return new Transaction();
        }
    }
}
