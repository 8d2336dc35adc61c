// Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing): the position from
// which a purchase-updates request lists receipts.
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String mValue;

    private Offset(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
