// Stand-in for the mobile ads SDK (com.google.android.gms.ads): initialisation, which here
// contacts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
