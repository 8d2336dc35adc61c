package net.galmevel;

import com.google.android.gms.ads.AdListener;

/**
 * 
 * You can implement your own AdBlockerListener
 * 
 *
 */
public abstract class AdBlockerListener extends AdListener {

}
