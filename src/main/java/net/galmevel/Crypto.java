/*
 * Encrypts and decrypts text with AES, using a 16-byte key built from the password string, and
 * returns Base64 text on encryption. Encryption prepends the key to the text and pads it with
 * spaces to whole 16-byte blocks. Decryption checks that prefix, so a wrong key raises
 * WrongKeyException instead of returning unreadable text.
 */
package net.galmevel;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	private static final String TAG = "GalmeVel_Crypto";

	public static final int MIN_PASSWORD_LENGTH = 3;
	
	/**
	 * A non-static inner class, so each throw site creates it through a new Crypto instance.
	 */
	public class WrongKeyException extends Exception {
		private static final long serialVersionUID = -5764844563874269212L;  
	}
	
	public static String cipherText(
			String inputData, String keyString, int mode)
					throws WrongKeyException {
		if ((keyString == null) || (keyString.length() < 1)) {
			throw (new Crypto()).new WrongKeyException();
		}

		Cipher    cipher;
		SecretKeySpec key;

		byte[]    input;
		byte[]    output;
		byte[]    keyBytes;
		String    outputString;

		try {
			if (mode == Cipher.ENCRYPT_MODE) {

				// adding the key as prefix to inputData, used as test
				// bytes for checking against WrongKeyException on decryption...
				String preText = keyString + inputData;
				byte[] preTextBytes = preText.getBytes("UTF8");

				// ...and padding this with spaces to achieve 16*x bytes,
				// so the Cipher can encrypt it without padding.
				int byteCount = preTextBytes.length;
				// Example: key "abc" plus text "hello" gives 8 bytes, so 8 spaces are added for 16
				// bytes; an exact multiple of 16 still gets a full block of 16 spaces.
				int paddingLength = 16 - (byteCount % 16);

				String padding = "";
				for (int i=0; i<paddingLength; i++) {
					padding += " ";
				}
				if (Config.TESTMODE) {
					Log.d(TAG, "padding payload with "+
							padding.length() +" characters");
				}
				
				input = (preText + padding).getBytes("UTF8");

			} else if (mode == Cipher.DECRYPT_MODE) {
				input = Base64.decode(inputData);
			} else {
				input = null;
			}

			keyBytes = keyString.getBytes("UTF8");

			// Longer keys are cut to their first 16 bytes; shorter ones repeat cyclically, so
			// "abc" becomes "abcabcabcabcabca".
			byte[] keyExact = new byte[ 16 ];
			if ( keyBytes.length > keyExact.length )
				for ( int k = 0; k < keyExact.length; ++ k ) {
					keyExact[ k ] = keyBytes[ k ];
				}
			else {
				int r = keyBytes.length;
				int m = keyExact.length;
				for ( int k = 0; k < m; ++ k )
					keyExact[ k ] = keyBytes[ k % r ];
			}
			key = new SecretKeySpec(keyExact, "AES");

			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, key,
					SecureRandom.getInstance("SHA1PRNG"));
			output = cipher.doFinal(input);
		} catch (Exception e) {
			// Any other failure, including bad Base64 input, is logged and yields null rather than
			// an exception.
			if (e instanceof WrongKeyException) {
				throw (WrongKeyException) e;
			} else {
				Log.e("GalmeVel","error in encryptText(): "+ e.toString());
				return null;
			}
		}

		if (mode == Cipher.DECRYPT_MODE) {
			try {
				outputString = new String(output, "UTF8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.toString());
				return null;
			}

			// The length test comes first so that substring cannot throw on output shorter than
			// the key.
			if (
					(keyString.length() > outputString.length())
					|| (
							! outputString.substring(0,keyString.length())
							.equals(keyString)
					)
					) {
				throw (new Crypto()).new WrongKeyException();
			} else {
				// only the padding spaces are removed (trailing spaces of the text itself
				// cannot be told from them)
				return  outputString.substring(keyString.length(),
						outputString.length()).replaceAll(" +$", "");
			}
		} else if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.encode(output);
		}

		return null;

	}
}
