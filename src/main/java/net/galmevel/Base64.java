package net.galmevel;

/**
 * Base64 for stored data (encrypted note texts, photo blocks in the XML backup). Hands on to the
 * platform's android.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes in one line, without line breaks, so the text can be stored and compared as it is.
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * Line breaks and other white space are skipped. Bad input throws IllegalArgumentException.
	 */
	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
