package net.galmevel.iab;

import android.app.ActivityThread;
import android.app.Application;

/**
 * Which store the app was installed from: purchases go through Amazon's store when it was
 * Amazon's, through Google Play otherwise.
 */
public class Amazon
{
    /** Package name of Amazon's app store, the installer of apps bought there. */
    private static final String INSTALLER_AMAZON = "com.amazon.venezia";

    /**
     * True when the installer of this app is Amazon's app store. The callers pass no Context, so
     * the running application is taken from the platform; without one the answer is false.
     */
    public static boolean isAmazon()
    {
        Application app = ActivityThread.currentApplication();
        if (app == null) return false;
        String installer = app.getPackageManager().getInstallerPackageName(app.getPackageName());
        return INSTALLER_AMAZON.equals(installer);
    }
}
