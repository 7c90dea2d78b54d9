/*
 * Tells whether a network connection is up without needing a Context from the caller. It fetches
 * the process's Application by reflection and asks its ConnectivityManager for the active network.
 * Any step that yields nothing makes the answer false.
 */
package com.braratra.bestbirdringtone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the audio cache. Its callers pass no Context, so the application of this
 * process is looked up through ActivityThread.
 */
public class NetworkUtil {

    /**
     * True when the active network is connected. False when there is none, or when the
     * application cannot be found.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        Context context = getApplicationContext();
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network can be active but not yet connected, and that also counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * The Application of this process, or null before it is created.
     */
    static Context getApplicationContext() {
        try {
            // The class is reached by name through reflection because it is not part of the public
            // SDK. Any reflection failure, such as a missing class or method, lands in the catch
            // and gives null.
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }
}
