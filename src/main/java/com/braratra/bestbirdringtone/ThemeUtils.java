/*
 * Static helpers that resolve theme attributes into resource ids and colours, plus a wrapper that
 * lays a theme over a context. getForegroundColor and getInactiveColor are meant to be given such
 * a themed context, so they read that theme's text colours.
 */
package com.braratra.bestbirdringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private ThemeUtils() {
    }

    /**
     * The resource (for example a style) that a theme attribute refers to, or 0 when the theme
     * does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final value; a false return
        // means the theme has no value for attr.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the theme themeId applied over its own.
     */
    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's android:textColorPrimary, the colour drawn on it.
     */
    static int getForegroundColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * A dimmer colour for inactive controls: activeColor mixed half and half, alpha included, with
     * the theme's android:textColorSecondary.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        int secondary = getColor(themed, android.R.attr.textColorSecondary);
        // Each channel is the integer average of the two. For example, opaque channels of 255 and
        // 128 give (255+128)/2 = 191, with alpha staying 255.
        return Color.argb(
                (Color.alpha(activeColor) + Color.alpha(secondary)) / 2,
                (Color.red(activeColor) + Color.red(secondary)) / 2,
                (Color.green(activeColor) + Color.green(secondary)) / 2,
                (Color.blue(activeColor) + Color.blue(secondary)) / 2);
    }

    /**
     * The colour a theme attribute holds, or 0 when the theme does not set it.
     */
    static int getColor(Context context, int attr) {
        // The array holds a single entry, the value for attr at index 0.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            // The TypedArray is recycled in finally, so it goes back to the pool even when
            // getColor throws.
            array.recycle();
        }
    }
}
