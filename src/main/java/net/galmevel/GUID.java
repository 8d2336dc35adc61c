package net.galmevel;

import java.util.Random;

/**
 * automatically generated random id
 */
public class GUID {
	private static final char [] chars = "abcdefghijklmnopqrstuvwxyzABSDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
	private static long sSeed = 0;

	/**
	 * 
	 * @param len
	 *            - length of GUID
	 */
	public static String create( int len ) {
		sSeed += 42;
		Random rnd = new Random(System.currentTimeMillis() + sSeed );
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
