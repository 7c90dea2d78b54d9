/*
 * Runs as an IntentService, so start intents are handled one at a time on its worker thread.
 * onHandleIntent reads the extras, calls setSound and always sends exactly one local broadcast.
 * setSound first picks the target folder from the type and then streams the track into a file
 * there. It then registers that file in the MediaStore with the flag for its type and points the
 * system default for that type at the new entry.
 */
package com.braratra.bestbirdringtone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The screens start it
 * with the track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and the sound type
 * (RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, that is 1, 2 or
 * 4). The track's file is copied from the assets, or from its URL for a remote track, into the
 * matching public folder of external storage, added to the MediaStore and made the default sound
 * of that type. The local broadcast RINGTONE_SET tells of success and ERROR of any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.braratra.bestbirdringtone.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.braratra.bestbirdringtone.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.braratra.bestbirdringtone.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This stays false unless setSound returns true, so any exception ends in the ERROR
        // broadcast; a missing AUDIO_ITEM extra, for example, throws when item.isLocalAsset() is
        // called.
        boolean result = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type becomes -1, which setSound rejects before it opens or writes any
            // file.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            result = setSound(item, folder, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The broadcast carries no extras, so receivers learn only whether the call worked, not
        // which track or type it was for.
        Intent broadcast = new Intent(result ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // An intent matches only a filter that lists every category the intent carries, so
        // receivers must add CATEGORY_DEFAULT to their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns false for a type other than 1, 2 and 4, or when the MediaStore refuses the track;
     * failures to read or write the file throw.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws Exception {
        String directory;
        // The type chooses both the folder and which IS_* flag below is true. For example,
        // TYPE_NOTIFICATION writes to the notifications folder and sets only IS_NOTIFICATION.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        // As on the screens, an asset's path is the playlist folder plus the URI, or the URI alone
        // when there is no folder.
        InputStream in;
        if (item.isLocalAsset()) {
            // For example, folder "birds" and uri "dawn.ogg" give "birds/dawn.ogg", while a null
            // or empty folder gives just "dawn.ogg".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(assetPath);
        } else {
            in = new URL(item.uri).openStream();
        }

        // mkdirs also returns false when the folder already exists, so its result is not checked;
        // a real failure shows up when the FileOutputStream below throws.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the last segment of the track's URI, for example
        // "sounds/dawn1.ogg" gives "dawn1.ogg", so an earlier copy with the same name is
        // overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed even when the copy throws, and if opening the output fails, the
        // input opened above is still closed.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String name = file.getName();
        // Takes the text after the last dot in lower case, so "Dawn.OGG" gives "ogg". A name with
        // no dot gives the whole name, and an unknown extension makes the MIME type null.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);

        ContentValues values = new ContentValues();
        // DATA holds the absolute path of the copy, so the new MediaStore row points at the file
        // just written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // insert returns null when the provider refuses the row. In that case the copied file
        // stays on disk and the default sound is left unchanged.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }

        // The new default is the content URI of the MediaStore row, not the file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
