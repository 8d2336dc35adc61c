package com.parse;

/**
 * Test only. The Parse SDK keeps static state in the JVM, while Robolectric gives each test a new
 * application: this clears that state (the push router, the eventually queue, the current user and
 * installation and the other controllers, the plugins) so that Parse.initialize can run again.
 * In package com.parse because Parse.destroy() and the others are package-private.
 */
public class ParseTestReset {

	public static void reset() {
		if (Parse.isInitialized()) {
			PushRouter.resetInstance();
		}
		Parse.destroy();
	}
}
