// Stand-in for the mobile ads SDK (com.google.android.gms.ads): the ad event listener base
// class (the app extends it and overrides nothing).
package com.google.android.gms.ads;

public abstract class AdListener {
}
