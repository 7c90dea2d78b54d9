/*
 * Stands in for the Android system in Robolectric tests. Intents that Robolectric only records are
 * taken from the shadow application one at a time and handed to services created on demand. next,
 * and so run, idles the main looper before taking an intent, so posted work such as connection
 * callbacks happens first. Services are kept one per class, so every intent for a class reaches
 * the same instance, and delivered keeps their order for actions.
 */
package com.braratra.bestbirdringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays Android's part for the tests and the start example, where Robolectric only records what
 * the app asks for: it creates the services, binds AudioService, hands the started intents to
 * their services, runs the main looper and gives the media player its data sources.
 */
class AndroidHost {
    /**
     * Matched by action alone, so run skips any intent with this action whatever its component.
     */
    static final String START = "com.braratra.bestbirdringtone.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /** One instance per service class, as Android keeps a started service. */
    final Map<Class<?>, Service> services = new HashMap<>();
    /** The intents handed to the services, in order. */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Counts calls to onStartCommand, so the first start gets id 1 and each later start the next
     * number.
     */
    private int startId;

    /** Robolectric plays no sound: every data source lasts the given time and opens at once. */
    static void mediaLasts(int millis) {
        // Applies to players created after the call, and the provider ignores the source, so any
        // path or URI is accepted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    static void idle() {
        // Runs every task that is due now on the main looper, such as posted local broadcasts and
        // connection callbacks, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        // Moves the clock forward by millis and runs the tasks due in that window, so delayed work
        // and a playing track's position advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Catches the app's local broadcasts prefix + action (category DEFAULT, as it sends them). */
    static void receive(Consumer<Intent> into, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // An intent matches only a filter that lists every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the application's instance and is never unregistered.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        into.accept(intent);
                    }
                }, filter);
    }

    <T extends Service> T service(Class<T> type) {
        // The service is built and its onCreate runs on first use only; later calls return the
        // same object, cast to the requested type.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /**
     * bindService with BIND_AUTO_CREATE: AudioService is created, and its binder goes to the
     * screen's connection when the main looper runs.
     */
    AudioService bindAudioService() {
        AudioService audio = service(AudioService.class);
        // Any bindService to this component receives audio's own binder from onBind, so the screen
        // and the test use the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        return audio;
    }

    /** Runs the main looper, then takes the next started intent (null when there is none). */
    Intent next() {
        idle();
        // Intents come out in the order they were started or bound, and each call removes one.
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs the main looper and hands each started intent to its service until none is left.
     * Robolectric records each bindService among the started intents as well: the screens bind
     * with the START intent, which nothing starts, or with the play intent they have just
     * started; neither is a start of its own.
     */
    void run() {
        Intent previous = null;
        // previous holds the last intent taken, so a bind made with the very play intent just
        // started, which is the same object, is not delivered twice.
        for (Intent intent; (intent = next()) != null; previous = intent) {
            if (intent != previous && !START.equals(intent.getAction())) {
                deliver(intent);
            }
        }
    }

    /** An IntentService handles the intent in onHandleIntent, here on the calling thread. */
    void deliver(Intent intent) {
        Service service = service(target(intent));
        if (service instanceof IntentService) {
            delivered.add(intent);
            // onHandleIntent is protected, so it is called by reflection. It runs synchronously,
            // so the work is done by the time deliver returns.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                    ClassParameter.from(Intent.class, intent));
        } else {
            start(intent);
        }
    }

    /** onStartCommand, where an IntentService queues the intent for its own worker thread. */
    void start(Intent intent) {
        delivered.add(intent);
        // The intent is recorded before onStartCommand is called, so actions lists it even if the
        // service throws.
        service(target(intent)).onStartCommand(intent, 0, ++startId);
    }

    /** The actions delivered to the service class, by the last part of their names. */
    List<String> actions(Class<? extends Service> type) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : delivered) {
            // Every delivered intent must name its component explicitly, since the match is on the
            // component's class name.
            if (type.getName().equals(intent.getComponent().getClassName())) {
                // Keeps the text after the last dot, so ".audio.action.START" becomes "START".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private static Class<? extends Service> target(Intent intent) {
        // Loads the class the intent names with the test's class loader; asSubclass throws
        // ClassCastException if that class is not a Service.
        return ReflectionHelpers.loadClass(AndroidHost.class.getClassLoader(),
                intent.getComponent().getClassName()).asSubclass(Service.class);
    }
}
