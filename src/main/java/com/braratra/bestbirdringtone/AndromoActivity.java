/*
 * Runs every audio screen through one fixed start-up order on top of FragmentActivity. The
 * screen's layout is set inside onCreate. After creation finishes, the theme's primary colour goes
 * to the screen's toolbar hook, followed by a single ad-load hook. The remaining abstract methods
 * are what each screen reports about itself. The nested ParentChecker reads one of them,
 * getParentClassNamesArray, to decide whether Up has anywhere to go.
 */
package com.braratra.bestbirdringtone;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the audio screens. onCreate hands the screen's layout to the window through the
 * screen's setContentView(). Once the screen is created, the toolbar colours go to
 * onToolbarSwatchReady, and onDelayedAdLoad runs once after that.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after the platform's onCreate, so a subclass's own onCreate code, placed
        // after its super call, already finds its views in place.
        setContentView();
    }

    /**
     * The screen's views exist here, so the toolbar colours can be applied to them. The toolbar
     * colour is the theme's colorPrimary (-1 when the theme has none); the foreground is passed
     * as -1, which makes the screen take it from its toolbar_theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
        // A colorPrimary of 0 becomes -1 here. An opaque white primary colour, 0xFFFFFFFF, is also
        // -1 as an int, so the screen receives the same value as for unknown.
        onToolbarSwatchReady(color != 0 ? color : -1, -1);
        onDelayedAdLoad();
    }

    /**
     * Shows the title in the action bar.
     */
    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens pass false; the base adds no items of its own to the options menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // inflater and addItems do not change the outcome; the result is whatever the platform's
        // onCreateOptionsMenu returns for menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once after the screen is created; the base loads no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called by onCreate before the screen's own onCreate code runs.
     */
    protected abstract void setContentView();

    /**
     * color is the toolbar colour and foregroundColor the colour drawn on it; -1 in either means
     * unknown.
     */
    protected abstract void onToolbarSwatchReady(int color, int foregroundColor);

    // The hooks each screen describes itself with. The analytics that read the first two are
    // not part of this program.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that Up leads to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentChecker {

        /**
         * True when a screen named by the activity's getParentClassNamesArray exists in this
         * program. The theme name does not change the answer.
         */
        public static boolean isParentReachable(Activity activity, String themeName) {
            // Only an AndromoActivity has the class-name list, so any other activity is treated as
            // having no reachable parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            // Returns at the first name that loads. An empty array, like null, gives false.
            for (String name : names) {
                try {
                    // initialize is false, so the lookup only checks that the class exists; its
                    // static initializers do not run. The activity's own class loader is used.
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this program; try the next one.
                }
            }
            return false;
        }
    }
}
