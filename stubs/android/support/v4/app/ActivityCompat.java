// A small stand-in for the Android support library's ActivityCompat, written for this project.
// It has only the members the app calls and hands each on to the framework Activity.
package android.support.v4.app;

import android.app.Activity;

/**
 * Neither method checks the API level, unlike the support library.
 */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * The answer arrives at the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
