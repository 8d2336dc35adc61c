package net.galmevel;

import java.security.SecureRandom;
import java.util.Random;

/**
 * automatically generated random id
 */
public class GUID {
	private static final char [] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();

	/**
	 * 
	 * @param len
	 *            - length of GUID
	 */
	public static String create( int len ) {
		// seeded by the platform, not by the clock, so other devices do not create the same ids
		Random rnd = new SecureRandom();
		String ret = "";
		for( int i = 0; i < len ; i++ ){
			ret += chars[rnd.nextInt( chars.length )];
		}
		
		return ret;
	}

	/**
	 * 
	 * @return GUID 8 chars long
	 */
	public static String create8() {
		return create( 8  );
	}

}
