/*
 * Looks up the application's display name in two steps: getNameId reads the manifest label's
 * resource id, and getName turns such an id into text.
 */
package com.braratra.bestbirdringtone;

import android.content.Context;

/**
 * The application's name, from the label in its manifest.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the application's label, or 0 when the label is no resource.
     */
    static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of nameId, the id from getNameId.
     */
    static String getName(Context context, int nameId) {
        // nameId must be nonzero; for 0, which getNameId returns for a non-resource label,
        // getString throws Resources.NotFoundException.
        return context.getString(nameId);
    }
}
