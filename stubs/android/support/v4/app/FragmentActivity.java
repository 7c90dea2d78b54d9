// A small stand-in for the Android support library's FragmentActivity, written for this project.
// It is a plain framework Activity with the one FragmentActivity hook the app overrides.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * The object to keep across a configuration change; the framework keeps what
     * onRetainNonConfigurationInstance returns.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returned bare; the support library wraps it with fragment state.
        return onRetainCustomNonConfigurationInstance();
    }
}
