/*
 * Launches each screen with AndroidHost standing in for the system. The host binds AudioService
 * before the activity is built, and its run() passes the screen's service intents to the service.
 * Each test then reads what the user would see: rows in the RecyclerView, the latest AlertDialog
 * as the context menu, and the next started ACTION_SEND intent as a share. These are checked
 * against the row titles in the parameter table.
 */
package com.braratra.bestbirdringtone;

import static com.braratra.bestbirdringtone.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both screens as the user meets them: the track list, a row's context menu and the two shares.
 * AndroidHost plays Android's part: AudioService is created and bound, and every service intent
 * the screen starts is handed to its service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each row pairs a screen with the row titles it must show, in order; titles[1] and titles[2]
     * are also the titles of the long-pressed rows.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio614459.class, new String[]{"Chirp", "Trill", "Call"}},
                {Audio614566.class, new String[]{"Whistle", "Tweet", "Morning Song", "Evening Song"}},
        });
    }

    private final Class<? extends Activity> screen;
    private final String[] titles;
    /**
     * Each test instance gets a new host, whose application is used for every intent and system
     * service.
     */
    private final AndroidHost host = new AndroidHost();
    private final Application app = host.app;
    private Activity activity;

    public ScreensTest(Class<? extends Activity> screen, String[] titles) {
        this.screen = screen;
        this.titles = titles;
    }

    private void launch() {
        launch(new Intent(app, screen));
        // run() hands the screen's service intents to AudioService before the test reads the list.
        host.run();
    }

    private void launch(Intent intent) {
        AndroidHost.mediaLasts(3000);
        // The service is bound before setup(), so it is in place when the screen is created.
        host.bindAudioService();
        activity = Robolectric.buildActivity(screen, intent).setup().get();
    }

    private ViewGroup rows() {
        // The row views are children of the recycler's first child, not of the recycler itself.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean isBold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
        // A title with no typeface set counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /**
     * Returns the dialog's title followed by its entries in order.
     */
    private List<String> longPress(int row) {
        assertTrue(rows().getChildAt(row).performLongClick());
        // Runs the main looper so the dialog opened by the long press exists before it is fetched.
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> entries = new ArrayList<>();
        entries.add(shadowOf(menu).getTitle().toString());
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    private String sharedText() {
        // Each call takes the next started intent, so successive shares are checked one after
        // another.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsEveryTrackAndMarksThePlayingOne() {
        launch();
        ViewGroup rows = rows();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(text(rows.getChildAt(i), R.id.row_title));
        }
        assertEquals(Arrays.asList(titles), shown);
        assertEquals(screen == Audio614459.class ? "A short chirp" : "A short whistle",
                text(rows.getChildAt(0), R.id.row_description));
        // The first track autoplays on a fresh launch.
        assertEquals(Arrays.asList(true, false), Arrays.asList(isBold(rows.getChildAt(0)), isBold(rows.getChildAt(1))));

        // A click on row 1 moves the bold mark to that row once host.run() has delivered the
        // resulting service intent.
        rows.getChildAt(1).performClick();
        host.run();
        assertEquals(Arrays.asList(false, true), Arrays.asList(isBold(rows.getChildAt(0)), isBold(rows.getChildAt(1))));
    }

    @Test
    public void contextMenuOffersRingtoneOnlyWithAPhone() {
        launch();
        assertEquals(Arrays.asList(titles[1], "Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), longPress(1));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the ringtone entry disappears and the other entries keep their
        // order.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(titles[1], "Track info", "Set as notification sound",
                "Set as alarm sound", "Share"), longPress(1));
    }

    @Test
    public void sharesFromContextMenuAndOptionsMenu() {
        launch();
        longPress(2);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Share is the menu's last entry.
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        idle();
        assertEquals("Listening to " + titles[2], sharedText());

        // The options-menu share uses the current track, which is the first row here, not the
        // long-pressed one.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to " + titles[0], sharedText());
    }

    /**
     * The share text of a track (the rules in the screens' comments), and the app name when
     * nothing is known: no track prepared in the service and no current track.
     */
    @Test
    public void shareTextRules() throws Exception {
        // Launching from a notification without host.run() leaves no prepared or current track, so
        // the text falls back to the app name.
        launch(new Intent(app, screen).putExtra("fromNotification", true));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Best Bird Ringtone", sharedText());

        // The two screens name their label method differently, so it is looked up by name and
        // called by reflection.
        Method label = screen.getDeclaredMethod(screen == Audio614459.class ? "getTrackLabel" : "buildListeningToText",
                AudioItem.class);
        label.setAccessible(true);
        String url = "http://127.0.0.1/robin.mp3";
        // Columns are title, artist, album, year and expected label. Null and empty parts are
        // dropped and the rest are joined with commas in parentheses; for example, A, null, 2001
        // gives "Robin (A, 2001)".
        String[][] cases = {
                {"Robin", "A", null, "2001", "Robin (A, 2001)"},
                {"Robin", null, "B", "", "Robin (B)"},
                {"Robin", "A", "B", "2001", "Robin (A, B, 2001)"},
                {"Robin", "", "B", "2001", "Robin (B, 2001)"},
                {"Robin", null, null, "2001", "Robin (2001)"},
                {"Robin", null, null, null, "Robin"},
        };
        for (String[] c : cases) {
            AudioItem item = new AudioItem("sounds/robin.ogg", c[0], c[1], c[2], c[3], null, TrackType.ASSET);
            assertEquals("Listening to " + c[4], label.invoke(activity, item));
        }
        // A network track's URI follows after a space; without a title it stands alone.
        assertEquals("Listening to Robin (A) " + url,
                label.invoke(activity, new AudioItem(url, "Robin", "A", null, null, null, TrackType.URL)));
        assertEquals("Listening to " + url,
                label.invoke(activity, new AudioItem(url, "", "A", null, null, null, TrackType.URL)));
        // An asset with an empty uri and no title gives only the prefix; the artist alone is not
        // shown.
        assertEquals("Listening to ", label.invoke(activity, new AudioItem("", null, "A", null, null, null, TrackType.ASSET)));
    }
}
