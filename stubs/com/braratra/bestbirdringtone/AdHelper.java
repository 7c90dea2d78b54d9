// A plain stand-in for the ad service, written for this project; the ad service is not rebuilt.
// It shows no ad: the content-ad slot stays empty, and refresh does nothing.
package com.braratra.bestbirdringtone;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
