/*
 * Order matters in this runner: AudioService must be bound before the screen is built, host.run
 * must follow setup so the intents the screen started are delivered, and the decor view must be
 * measured and laid out before it is drawn into the bitmap.
 */
package com.braratra.bestbirdringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen under Robolectric, with AndroidHost in Android's part: the screen named by
 * -Dscreen (Audio614459 or Audio614566) is launched, AudioService is created and bound, the
 * services the screen starts get their intents, and the main looper runs. Then the texts on the
 * screen are printed and the screen is drawn to target/screen-NAME.png. Not a test: run it with
 * mvn -q -B test -Dtest=Start -Dscreen=Audio614459 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dscreen, Audio614459 is started.
        String name = System.getProperty("screen", "Audio614459");
        AndroidHost host = new AndroidHost();
        AndroidHost.mediaLasts(3000);
        host.bindAudioService();

        // The screen is looked up by simple name in this class's package; asSubclass throws
        // ClassCastException for a name that is not an Activity.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName()
                + "." + name).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, screen);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println(name + ": bound connections "
                + shadowOf(host.app).getBoundServiceConnections().size());
        host.run();
        for (Intent intent : host.delivered) {
            // getShortClassName begins with a dot for classes in the app's package, so
            // substring(1) drops it.
            System.out.println("Service " + intent.getComponent().getShortClassName().substring(1)
                    + " <- " + intent.getAction());
        }

        View decor = activity.getWindow().getDecorView();
        ActionBar actionBar = activity.getActionBar();
        System.out.println("Action bar title: "
                + (actionBar != null ? actionBar.getTitle() : activity.getTitle()));
        printTexts(decor);

        // The decor has no size until measured and laid out, so both use the bitmap's 480 by 800
        // pixels exactly.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written under the build.dir property, defaulting to target; mkdirs creates the folder
        // when it is missing.
        File png = new File(System.getProperty("build.dir", "target"), "screen-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
