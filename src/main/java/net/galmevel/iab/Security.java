package net.galmevel.iab;

import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods: nonce handling and verification of signed
 * purchase data.
 */
public class Security {
    private static final String TAG = "GalmeVel_Security";

    /** Collection of nonces used for restore transactions. */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();

    /**
     * Generates a nonce (a random number used once).
     */
    public static long generateNonce() {
	// Remembered until verifyPurchase accepts a message carrying it; the set is static and in
	// memory, so it is lost when the process ends.
	long nonce = RANDOM.nextLong();
	sKnownNonces.add(nonce);
	return nonce;
    }

    public static void removeNonce(long nonce) {
	sKnownNonces.remove(nonce);
    }

    public static boolean isNonceKnown(long nonce) {
	return sKnownNonces.contains(nonce);
    }

    /**
     * A class to hold the verified purchase information.
     */
    public static class VerifiedPurchase {
	public IABConsts.PurchaseState purchaseState;
	public String notificationId;
	public String productId;
	public String orderId;
	public long purchaseTime;
	public String developerPayload;
	public String purchaseToken;

	public VerifiedPurchase(IABConsts.PurchaseState purchaseState, String notificationId,
		String productId, String orderId, long purchaseTime,
		String developerPayload, String purchaseToken) {
	    this.purchaseState = purchaseState;
	    this.notificationId = notificationId;
	    this.productId = productId;
	    this.orderId = orderId;
	    this.purchaseTime = purchaseTime;
	    this.developerPayload = developerPayload;
	    this.purchaseToken = purchaseToken;
	}
    }

    /**
     * A verified purchase message. The message includes a nonce (a random
     * number used once) and a list of purchases.
     */
    public static class VerifiedPurchaseMessage {
	public long nonce;
	public ArrayList<VerifiedPurchase> purchases;

	public VerifiedPurchaseMessage(long nonce,
		ArrayList<VerifiedPurchase> purchases) {
	    this.nonce = nonce;
	    this.purchases = purchases;
	}
    }

    /**
     * Verifies the signature of the purchase data with the public key of the
     * developer's app.
     * 
     * @param signedData the data that is claimed to be signed
     * @param signature the purchase signature
     * @return the verified purchase if the signature and the nonce match
     */
    public static VerifiedPurchaseMessage verifyPurchase(String signedData,
	    String signature) {
	if (signedData == null) {
	    Log.e("GalmeVel " + TAG, "data is null");
	    return null;
	}
	if (IABConsts.DEBUG) {
	    Log.d("GalmeVel " + TAG, "signedData: " + signedData);
	}
	boolean verified = false;
	// An empty signature does not reject the message: verified stays false, PURCHASED entries are
	// dropped below and other states are kept.
	if (!TextUtils.isEmpty(signature)) {
	    String base64EncodedPublicKey = BASE64_ENCODED_PUBLIC_KEY;
	    PublicKey key = Security.generatePublicKey(base64EncodedPublicKey);
	    verified = Security.verify(key, signedData, signature);
	    if (!verified) {
		Log.w("GalmeVel " + TAG, "signature does not match data.");
		return null;
	    }
	}

	long nonce = 0;
	JSONArray orders = null;
	int numPurchaseHistoryRecords = 0;
	try {
	    JSONObject jObject = new JSONObject(signedData);

	    // optLong gives 0 when "nonce" is absent, so such a message passes only if 0 is a known
	    // nonce.
	    nonce = jObject.optLong("nonce");
	    Log.e("GalmeVel", "nonce=" + nonce );
	    orders = jObject.optJSONArray("orders");
	    // Without an "orders" array a known nonce yields an empty purchase list.
	    if (orders != null) {
		numPurchaseHistoryRecords = orders.length();
	    }
	} catch (JSONException e) {
	    return null;
	}
	// An unknown nonce returns null before any order is read.
	if (!Security.isNonceKnown(nonce)) {
	    Log.w("GalmeVel " + TAG, "Nonce not found: " + nonce);
	    return null;
	}
	ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
	int i = 0;
	try {
	    // One malformed entry, such as one without purchaseToken, discards the whole message and
	    // leaves its nonce registered.
	    for (i = 0; i < numPurchaseHistoryRecords; i++) {
		JSONObject jElement = orders.getJSONObject(i);
		int purchaseStateInt = jElement.getInt("purchaseState");
		IABConsts.PurchaseState purchaseState = IABConsts.PurchaseState
			.valueOf(purchaseStateInt);
		String productId = jElement.getString("productId");
		long purchaseTime = jElement.getLong("purchaseTime");
		// orderId defaults to "", developerPayload to null, and notificationId stays null when
		// absent.
		String orderId = jElement.optString("orderId", "");
		String notifyId = null;
		if (jElement.has("notificationId")) {
		     notifyId = jElement.getString("notificationId");
		}
		String developerPayload = jElement.optString("developerPayload",
			null);
		
		String purchaseToken = jElement.getString("purchaseToken");

		// If the purchase state is PURCHASED, then we require a
		// verified signature
		if (purchaseState == IABConsts.PurchaseState.PURCHASED && !verified) {
		    continue;
		}
		purchases.add(new VerifiedPurchase(purchaseState, notifyId,
			productId, orderId, purchaseTime, developerPayload, purchaseToken));
	    }
	} catch (JSONException e) {
	    Log.e("GalmeVel " + TAG, "JSON exception: ", e);
	    return null;
	}
	// Removed only on success, so the same nonce is accepted once.
	removeNonce(nonce);
	return new VerifiedPurchaseMessage(nonce, purchases);
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded
     * public key.
     * 
     * @param encodedPublicKey Base64-encoded public key
     * @throw IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
	// The key is decoded on every call. Bad Base64 or a bad key spec throws
	// IllegalArgumentException; a missing RSA provider throws RuntimeException.
	try {
	    byte[] decodedKey = IABBase64.decode(encodedPublicKey);
	    KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
	    return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	} catch (NoSuchAlgorithmException e) {
	    // "RSA" is guaranteed to be available.
	    throw new RuntimeException(e);
	} catch (InvalidKeySpecException e) {
	    Log.e("GalmeVel " + TAG, "Invalid key specification.");
	    throw new IllegalArgumentException(e);
	} catch (IABBase64DecoderException e) {
	    Log.e("GalmeVel " + TAG, "Base64 decoding failed");
	    throw new IllegalArgumentException(e);
	}
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data. Returns true if the data is correctly signed.
     * 
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
	if (IABConsts.DEBUG) {
	    Log.d("GalmeVel " + TAG, "signature: " + signature);
	}
	Signature sig;
	try {
	    sig = Signature.getInstance(SIGNATURE_ALGORITHM);
	    sig.initVerify(publicKey);
	    // getBytes uses the platform default charset, UTF-8 on Android; these bytes must be the
	    // ones that were signed.
	    sig.update(signedData.getBytes());
	    if (!sig.verify(IABBase64.decode(signature))) {
		Log.e("GalmeVel " + TAG, "Signature verification failed.");
		return false;
	    }
	    return true;
	} catch (NoSuchAlgorithmException e) {
	    Log.e("GalmeVel " + TAG, "NoSuchAlgorithmException.");
	} catch (InvalidKeyException e) {
	    Log.e("GalmeVel " + TAG, "Invalid key specification.");
	} catch (SignatureException e) {
	    Log.e("GalmeVel " + TAG, "Signature exception.");
	} catch (IABBase64DecoderException e) {
	    Log.e("GalmeVel " + TAG, "Base64 decoding failed.");
	}
	// Every crypto or decoding failure comes back as false instead of an exception.
	return false;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Base64 X.509 public key used for every purchase signature check in this package.
     */
    static final String BASE64_ENCODED_PUBLIC_KEY = 
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuvKS3niOur3WjyuOlG5aGm0HbOoZGkTOe0vqWe3U8cweuxQgPJ7pp/27hyY0KHjqULqZZYlrr1Kw9iMFQidpL9zncnbiBcchera3GdgC2gHMNi4/Hq+orV+OyBYrKCx9XlvXJ6sd8p+OppZLOkU" +
		"6ZNLBwLTDAZkDjIAE1xjnZMsiLCZ9AMh4xUvkwA4iFrDGxK9M1cpUaJOWctr9ZC1ffU8zY7D6qOvj/cYryZqh8o/XvWuoGqr9kKQW4taMoGTcOARmbeRscL+BAGEhaQlr/jE3+TkaNVNBOiagqMu2DI81lygpaIvSvPZ5b6E8tCfN3W7bt/K7fCcfn5gijcG1hwIDAQAB";
}
