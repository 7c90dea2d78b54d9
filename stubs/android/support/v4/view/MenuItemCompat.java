// A small stand-in for the Android support library's MenuItemCompat, written for this project.
// It keeps the two one-letter names the app calls: b starts the refresh progress on a menu item
// (an indeterminate ProgressBar as its action view), a stops it (the action view is cleared).
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {

    public static void b(MenuItem item) {
        // A MenuItem does not give out its menu's context, so the bar is made with the
        // application's.
        ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
