package net.galmevel.iab;

import net.galmevel.Base64;

/**
 * Base64 decoding for the purchase signatures and the public key.
 */
public class IABBase64 {

	/**
	 * Returns the decoded bytes, never null; bad input throws IABBase64DecoderException.
	 */
	public static byte[] decode(String data) throws IABBase64DecoderException {
		try {
			return Base64.decode(data);
		} catch (IllegalArgumentException e) {
			throw new IABBase64DecoderException(e.toString());
		}
	}
}
