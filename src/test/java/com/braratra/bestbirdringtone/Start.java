package com.braratra.bestbirdringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts one screen under Robolectric, which plays Android's part here: the screen named by
 * -Dscreen (Audio614459 or Audio614566) is launched, AudioService is created and bound, the
 * services the screen starts get their intents, and the main looper runs. Then the texts on the
 * screen are printed and the screen is drawn to target/screen-NAME.png. Not a test: run it with
 * mvn -q -B test -Dtest=Start -Dscreen=Audio614459 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String START_ACTION = "com.braratra.bestbirdringtone.audio.action.START";

    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio614459");
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Robolectric plays no sound; every data source gets a length and opens at once.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // bindService with BIND_AUTO_CREATE: the service is created, and its onBind binder goes
        // to the screen's connection when the main looper runs.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(START_ACTION, null, app, AudioService.class)));

        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName()
                + "." + name).asSubclass(Activity.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println(name + ": bound connections "
                + shadowApp.getBoundServiceConnections().size());

        // Robolectric records each bindService among the started services as well. The screens
        // bind with the START intent, which nothing starts, or with the play intent they have
        // just started; neither is a start of its own.
        Intent previous = null;
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                break;
            }
            boolean bind = intent == previous || START_ACTION.equals(intent.getAction());
            previous = intent;
            if (!bind) {
                deliver(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        ActionBar actionBar = activity.getActionBar();
        System.out.println("Action bar title: "
                + (actionBar != null ? actionBar.getTitle() : activity.getTitle()));
        printTexts(decor);

        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("build.dir", "target"), "screen-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * One instance per service class, created on its first intent. An IntentService handles the
     * intent in onHandleIntent (here on the main thread); other services get onStartCommand.
     */
    private void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class), intent)
                    .create().get();
            services.put(type, service);
        }
        System.out.println("Service " + type.getSimpleName() + " <- " + intent.getAction());
        if (service instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private static void printTexts(View view) {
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
