// A small stand-in for the Android support library's ContextCompat, written for this project.
// It has only the members the app calls and hands each on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

    /**
     * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * startForegroundService on API 26 and later, startService below that.
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
