// Stand-in for the Google Analytics v1 mobile SDK (com.google.android.apps.analytics):
// an e-commerce item, built and handed to the tracker, which records nothing.
package com.google.android.apps.analytics;

public final class Item {

    private Item() {
    }

    public static final class Builder {
        public Builder(String orderId, String itemSku, double itemPrice, long itemCount) {
        }

        public Builder setItemCategory(String itemCategory) {
            return this;
        }

        public Builder setItemName(String itemName) {
            return this;
        }

        public Item build() {
            return new Item();
        }
    }
}
