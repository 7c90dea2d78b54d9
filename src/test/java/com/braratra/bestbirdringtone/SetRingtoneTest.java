/*
 * Drives Audio614459's context-menu path to setting a track as a system sound, in three stages:
 * the screen's own menu item is selected, the SetRingtoneService intent the screen starts is
 * drained from Robolectric's started-service queue, and the intent is then run through a Parcel
 * into a fresh service. Outcomes are read from three places: the action strings collected by a
 * broadcast receiver, the rows kept by LegacyMediaProvider, and the copied file on the emulated
 * external storage. The fields activity, media and broadcasts are shared by all helpers.
 * Permission steps that start activities for result are answered by reading those requests back
 * from the activity's shadow, so each answer must follow the selection that caused it.
 */
package com.braratra.bestbirdringtone;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.braratra.bestbirdringtone.AndroidHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Setting a track as ringtone, notification sound or alarm sound, from Audio614459's context menu
 * through the write-settings and storage-permission steps to SetRingtoneService. The test plays
 * Android's part: it grants or refuses, answers the permission request, returns from the settings
 * screen and hands the started intent to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prepended to every extra name and broadcast action the service uses, e.g. PREFIX +
     * "RINGTONE_TYPE" is the extra carrying the RingtoneManager type.
     */
    private static final String PREFIX = "com.braratra.bestbirdringtone.SetRingtoneService.";

    private ActivityController<Audio614459> controller;
    private Audio614459 activity;
    /**
     * Rows the service inserted; a row's list index is the id at the end of the URI the provider
     * returned, which is how setThroughMenu finds the row behind a default-sound URI.
     */
    private LegacyMediaProvider media;
    /**
     * Filled by the receiver registered in setUp, in arrival order; failuresSendError compares the
     * whole list, so any extra broadcast breaks it.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Mounted by default, because refusalsShowTheirToasts shows that unmounted storage makes
        // the screen refuse before any permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On API 29+ Robolectric's own media provider takes only scoped-storage inserts; this app
        // (targetSdkVersion 28) has legacy storage, where MediaStore takes a row with its path.
        media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        // With write-settings allowed and storage granted, a menu selection goes straight to the
        // service, with no dialog or permission request; tests that need those steps undo this
        // first.
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Bound before the activity is built, since the screen binds AudioService during setup and
        // the host hands the binding over.
        new AndroidHost().bindAudioService();
        controller = Robolectric.buildActivity(Audio614459.class).setup();
        activity = controller.get();
        // Runs what setup posted to the main looper, so no pending work interleaves with a test's
        // first step.
        idle();
        // Only the RINGTONE_SET and ERROR actions under PREFIX are recorded; other broadcasts the
        // app sends are ignored.
        AndroidHost.receive(intent -> broadcasts.add(intent.getAction()), PREFIX, "RINGTONE_SET", "ERROR");
    }

    @Test
    public void setsTheRingtone() throws Exception {
        setThroughMenu(1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void setsTheNotificationSound() throws Exception {
        setThroughMenu(2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void setsTheAlarmSound() throws Exception {
        setThroughMenu(3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /**
     * Menu group (1, 2, 3) to the default sound of the given type being the track's copy.
     */
    private void setThroughMenu(int group, int type, String directory, String flag) throws Exception {
        // Track index 1 is chosen through the item the screen's own menu offers for that track, so
        // the group must still be one the menu builds.
        activity.onContextItemSelected(menuItem(group, 1));
        // The menu group decides the type; e.g. group 2 must give TYPE_NOTIFICATION (2) in the
        // RINGTONE_TYPE extra.
        Intent intent = nextRingtoneIntent();
        assertEquals(type, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        // Runs the service synchronously on a parcel copy; the assertions below depend on deliver
        // idling the looper afterwards.
        deliver(intent);

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // The default URI must be the external audio collection plus a numeric id; the regex
        // strips the trailing "/digits", e.g. ".../audio/media/0" becomes ".../audio/media".
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(),
                sound.toString().replaceFirst("/\\d+$", ""));
        // The id is the row's list index, because LegacyMediaProvider.insert returns its index as
        // the id; the first insert yields id 0.
        ContentValues values = media.rows.get((int) ContentUris.parseId(sound));
        for (String column : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            // Exactly the column named by flag must be true and the other two false; the column
            // name is the failure message.
            assertEquals(column, column.equals(flag), values.getAsBoolean(column));
        }
        assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        AudioItem item = activityPlaylist().getItem(1);
        assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public directory matching the type, e.g.
        // DIRECTORY_ALARMS for TYPE_ALARM.
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        // The copy must equal the bundled asset byte for byte; readAll closes the asset stream.
        assertArrayEquals(readAll(activity.getAssets().open(item.uri)), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void storagePermissionAnswers() {
        // With the permission denied the screen asks for it, which Robolectric records as an
        // activity started for result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);

        // Denied, and empty (an interrupted request), start nothing.
        activity.onContextItemSelected(menuItem(2, 0));
        // A refusal under request code 2 must start nothing.
        answer(2, PackageManager.PERMISSION_DENIED);
        activity.onContextItemSelected(menuItem(1, 0));
        // No results means empty names and results arrays, as when the request is interrupted;
        // this must also start nothing.
        answer(1);
        assertNull(nextRingtoneIntent());

        // Granted: menu type 3 asks under request code 3 and sets the alarm sound of that track.
        activity.onContextItemSelected(menuItem(3, 2));
        // Nothing starts while the request is still unanswered.
        assertNull(nextRingtoneIntent());
        // Granted before answering, as the system grants before it reports the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(3, PackageManager.PERMISSION_GRANTED);
        Intent intent = nextRingtoneIntent();
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        // The intent must carry track 2, the index in the selected item, which the screen held
        // while the request was out.
        assertTrue(activityPlaylist().getItem(2).isSameTrack(
                intent.getParcelableExtra(PREFIX + "AUDIO_ITEM")));

        // Rotated while the system asks: the new screen gets the answer and sets that track's sound.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(menuItem(2, 1));
        // recreate rebuilds the screen as on rotation; the activity field is replaced so every
        // later call goes to the new instance.
        activity = controller.recreate().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The answer goes straight to the new screen because the request was started by the old
        // one; the type comes from request code 2 and track 1 must have survived in the saved
        // state.
        activity.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        intent = nextRingtoneIntent();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertTrue(activityPlaylist().getItem(1).isSameTrack(
                intent.getParcelableExtra(PREFIX + "AUDIO_ITEM")));
    }

    @Test
    public void storageRationaleDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With a rationale due, the screen shows a dialog before asking, so the request only
        // appears after a button is clicked.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        // OK asks for the permission under the menu type.
        activity.onContextItemSelected(menuItem(2, 0));
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(2, PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                nextRingtoneIntent().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));

        // Cancel, or backing out, asks nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(menuItem(1, 1));
        click(DialogInterface.BUTTON_NEGATIVE);
        activity.onContextItemSelected(menuItem(3, 1));
        // Cancelling the dialog stands for backing out; idle lets its cancel listener run before
        // the checks.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // No permission request may have been started by either the negative button or the cancel.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(nextRingtoneIntent());
    }

    @Test
    public void writeSettingsDialog() {
        // MODE_ERRORED makes the screen show its write-settings dialog instead of going on.
        allowWriteSettings(false);

        // OK opens this app's write-settings page; allowed there, the request goes on.
        activity.onContextItemSelected(menuItem(2, 0));
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started under request code 50, which is how the screen tells its
        // result apart from permission answers.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(true);
        // Both returns use result code 0, yet only this one goes on, so the screen decides by
        // checking the write-settings op again, not by the result code.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                nextRingtoneIntent().getIntExtra(PREFIX + "RINGTONE_TYPE", 0));

        // Not allowed there: the request is dropped.
        allowWriteSettings(false);
        activity.onContextItemSelected(menuItem(3, 0));
        click(DialogInterface.BUTTON_POSITIVE);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertNull(nextRingtoneIntent());

        // Declined: no settings screen.
        activity.onContextItemSelected(menuItem(1, 0));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(nextRingtoneIntent());
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Unmounted storage is refused with a toast naming the sound type, before any permission
        // step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertRefused(menuItem(2, 0), activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A selection for track index 99 gives the could-not-get-selected-item toast and starts
        // nothing.
        assertRefused(menuItem(3, 99), activity.getString(R.string.error_could_not_get_selected_item));

        // Without a phone radio the menu offers no ringtone, and a ringtone is refused; the other
        // sounds are still set.
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio the screen's menu has no group 1 item for the track, so menuItem
        // falls back to a stale item.
        assertFalse(offers(1, 0));
        // The stale ringtone item, as an old menu could still hand in, must be refused with its
        // own toast.
        assertRefused(menuItem(1, 0), activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        activity.onContextItemSelected(menuItem(2, 0));
        assertNotNull(nextRingtoneIntent());

        // A one-track playlist whose only track has type "stream", placed into the screen's
        // private playlist field.
        Playlist.PlaylistExpander live = new Playlist.PlaylistExpander("live", "Live").expand(
                new String[] {"http://127.0.0.1/live"}, new String[] {"Live"}, new String[] {""},
                new String[] {"stream"});
        ReflectionHelpers.setField(activity, "playlist", live.build());
        assertRefused(menuItem(3, 0), activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)));

        // With no playlist at all the screen refuses every selection with the no-playlist toast.
        ReflectionHelpers.setField(activity, "playlist", null);
        assertRefused(menuItem(2, 0), activity.getString(R.string.error_no_playlist));
    }

    @Test
    public void copiesARemoteTrack() throws Exception {
        // The server returns a bundled asset, so the copy can be compared with known bytes.
        byte[] body = readAll(activity.getAssets().open("sounds/call.ogg"));
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/remote.ogg";
            // The track is a URL item; the copy is named after the last URL path segment,
            // remote.ogg, as the check below expects.
            deliver(serviceIntent(new AudioItem(url, "Remote", null, null, null, null, TrackType.URL),
                    "ignored", RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // deliver returns only after idling, so the download has finished before the server
            // stops; finally stops it even when deliver throws.
            server.stop(0);
        }
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "remote.ogg");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * A missing file, and a MediaStore that refuses the track, send ERROR and set nothing.
     */
    @Test
    public void failuresSendError() throws Exception {
        AudioItem item = new AudioItem("chirp.ogg", "Chirp", null, null, null, null, TrackType.ASSET);
        // The asset is looked up under the folder "missing", where no such file exists, so the
        // service sends ERROR.
        deliver(serviceIntent(item, "missing", RingtoneManager.TYPE_RINGTONE));

        // From here insert returns null, as a MediaStore that refuses the row would.
        media.refuse = true;
        deliver(serviceIntent(item, "sounds", RingtoneManager.TYPE_RINGTONE));
        // The file is copied before the insert is refused, so it stays on storage even though the
        // sound is not set.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "chirp.ogg").exists());

        // Exactly two ERROR broadcasts, one per failure, and no RINGTONE_SET.
        assertEquals(List.of(PREFIX + "ERROR", PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /** MediaStore's part: keeps each inserted row as given, or refuses it (null). */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * List index equals row id; rows are never removed, so ids stay valid for the whole test.
         */
        final List<ContentValues> rows = new ArrayList<>();
        boolean refuse;

        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) {
                return null;
            }
            // A copy is kept, so later changes to the caller's ContentValues cannot alter the
            // stored row.
            rows.add(new ContentValues(values));
            // The id appended is the new row's index, e.g. the first insert returns the given URI
            // plus "/0".
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The service is checked only through inserted rows, so query, getType, delete and update
         * return nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void assertRefused(MenuItem item, String toast) {
        activity.onContextItemSelected(item);
        // The refusal is only shown as a toast, and no service may have been started for it.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());
    }

    /** The item the screen's own context menu offers for the track, or null. */
    private MenuItem offered(int group, int index) {
        // A real menu builder lets the screen build the menu exactly as for a long-press on track
        // index.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            // The first item in the group is taken; the group id selects the action, e.g. 1
            // ringtone, 2 notification, 3 alarm.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private boolean offers(int group, int index) {
        return offered(group, index) != null;
    }

    /** The menu's own item where it offers one, else an item as a stale menu would hand in. */
    private MenuItem menuItem(int group, int index) {
        MenuItem item = offered(group, index);
        if (item == null) {
            // The stale item carries the track index as its item id and the action as its group
            // id, matching what the screen reads from a selected item.
            RoboMenuItem stale = new RoboMenuItem(index);
            stale.setGroupId(group);
            item = stale;
        }
        return item;
    }

    /** Answers the screen's storage permission request as the system does. */
    private void answer(int requestCode, int... results) {
        // Robolectric records a permission request as an activity started for result; its request
        // code must be the menu type and it must ask only for WRITE_EXTERNAL_STORAGE.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, ask.requestCode);
        String[] asked = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked);
        // With no results the names array is sent empty too, since an interrupted request returns
        // both arrays empty.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.length > 0 ? asked : new String[0])
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void allowWriteSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the write-settings app-op for this app's uid and package; MODE_ERRORED reads as not
        // allowed.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Playlist activityPlaylist() {
        // The screen's private playlist field, read to compare titles and tracks with what the
        // service got.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private Intent nextRingtoneIntent() {
        Intent intent;
        // Drains started services until one targets SetRingtoneService, skipping others; drained
        // intents are gone, so each call sees only intents started since the last one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent serviceIntent(AudioItem item, String folder, int type) {
        // Built directly for tests that go past the menu; the folder extra names the asset folder
        // the service reads the track from.
        return new Intent(activity, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    /** The intent goes through a Parcel, as startService sends it, to a new service. */
    private void deliver(Intent intent) {
        // The round trip makes the service get its AudioItem through its Parcelable code, as
        // startService would deliver it.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before reading, or createFromParcel reads past
        // the written data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        new AndroidHost().deliver(delivered);
        // Lets the service's posted work and broadcasts run before the caller checks the results.
        idle();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo reads until end of stream; the try-with-resources closes the stream it
            // was given.
            input.transferTo(out);
            return out.toByteArray();
        }
    }
}
