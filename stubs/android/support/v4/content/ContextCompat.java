// Stand-in for the Android support library's ContextCompat (android.support.v4.content):
// checkSelfPermission, handing on to android.content.Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
