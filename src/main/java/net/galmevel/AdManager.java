package net.galmevel;

/**
 * AdManager
 * 
 * holds the flag to block ads after an upgrade transaction
 * 
 *
 */
public class AdManager {


	/**
	 * Process-wide static; it is false again after every process restart.
	 */
	public static boolean sBlockAdsAfterUpgradeTransaction = false;



}
