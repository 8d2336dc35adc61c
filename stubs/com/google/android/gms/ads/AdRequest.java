// Stand-in for the mobile ads SDK (com.google.android.gms.ads): an ad request (carries nothing).
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
