/*
 * Keeps a process-wide set of nonces marked as restore-transactions requests; registering adds
 * one, removing drops it, and lookups report membership.
 */
package net.galmevel.iab;

import android.util.Log;

import java.util.HashSet;

public class NonceTracker
{
    private static HashSet<Long> sNonces = new HashSet<Long>();
    
    public static void registerNonceForRestoreTransactionsRequest( long nonce ) {
	sNonces.add( nonce );
	Log.e("GalmeVel", "thisNonceIsForRestoreTransactions() " + nonce );
    }
    
    public static void removeNonceRestoreTransactions( long nonce ) {
	sNonces.remove( nonce );
	Log.e("GalmeVel", "removeNonceRestoreTransactions() " + nonce );
    }

    public static boolean isRestoreTransactionsNonce( long nonce ) {
	return( sNonces.contains( nonce ) ); 
    }
}
