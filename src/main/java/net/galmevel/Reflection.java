/*
 * Thin wrappers over Java reflection, with every lookup and invocation exception passed on to the
 * caller. Methods are found with getMethod, so only public ones, including inherited ones, match.
 * Fields are found with getDeclaredField on the runtime class only, so inherited fields are not
 * found.
 */
package net.galmevel;

public class Reflection {
	
	public static Object invokeMethod(Object object, String method, Class[] c, Object[] v) throws Exception {
		return object.getClass().getMethod(method, c).invoke(object, v); 
	}

	public static Object invokeStaticMethod(Class cl, String method, Class[] c, Object[] v) throws Exception {
		// The receiver is null, so the method must be static.
		return cl.getMethod(method, c).invoke(null, v); 
	}
	
	public static void setAttribute(Object object, String name, Object value) throws Exception {
		object.getClass().getDeclaredField(name).set(object, value);
	}

	public static Object getAttribute(Object object, String name) throws Exception {
		return object.getClass().getDeclaredField(name).get(object);
	}
	
	public static Object getStaticAttribute(Class c, String name) throws Exception {
		return c.getDeclaredField(name).get(null);
	}
}
