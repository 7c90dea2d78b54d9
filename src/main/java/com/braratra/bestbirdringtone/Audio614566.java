package com.braratra.bestbirdringtone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio614566 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable passes it this
     * activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onToolbarSwatchReady from a swatch other than -1 and painted onto the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last given to setTrackTitleText, kept even when the title view is
     * missing. It is saved and restored with the instance state, and comparisons against the
     * no_track string decide whether later updates may overwrite the title.
     */
    String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy, so UI paths that
     * can run before the first connection check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents, and isCachedFilePresent reports false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog, refreshTrackInfoViews and
     * onSaveInstanceState look up its rows and scroll view.
     */
    View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Vertical offset of the track info scroll view. onSaveInstanceState reads it from the live
     * view while the dialog shows, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the rows of dialog 2, and a null or empty string hides its row.
     * setTrackInfo fills the title, the stream statistics and the description and blanks artist,
     * album and year, while a restored bundle can bring all six back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set when the info entry of the context menu opens
     * dialog 3, cleared when the lookup ends or is cancelled, and saved in the bundle so a
     * recreated activity prepares dialog 3 for it again.
     */
    AudioItem pendingItem;
    /**
     * Lookup started by onPrepareDialog for dialog 3; cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    MetadataTask pendingTask;
    /**
     * A live stream whose uri equals this value skips the remote lookup in onPrepareDialog and
     * gets an empty result. It is saved and restored under the key LastBad7Html, and being
     * volatile, reads see the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays contain expandable tracks. The playlist then comes from
     * Audio614566_PlaylistManager instead of being built in onCreate, is saved in onStop and is
     * reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification.
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service,
     * clears it, so start-of-list autoplay happens at most once per launch.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item: null until onCreateOptionsMenu finds it, and null again when the
     * refresh action is removed because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner is owed to the refresh item: startRefreshProgress sets it when the item
     * does not exist yet, and onCreateOptionsMenu replays the start. It is saved in the bundle, so
     * recreation during an expansion keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set whenever the
     * playlist is found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. onTrackInfoLoaded sets it, the
     * dialog's OK and cancel handlers clear it, and onPrepareDialog fills the views only while it
     * holds.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds a matching playlist,
     * onServiceConnected swaps in the service's own instance so both share one object; the
     * playlist receiver replaces it with each loaded or expanded list.
     */
    private Playlist playlist;
    private AudioCacheControl pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is replaced in onCreate by AppInfo.getNameId; both share fallbacks pass it
     * to AppInfo.getName.
     */
    int defaultColor = -1;
    private int pendingPermissionRequest = -1; // 1 = Ringtone, 2 = Notification, 3 = Alarm
    /**
     * Playlist index the pending sound action applies to, -1 meaning none. Every path that ends or
     * drops the action resets it together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reassigned from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start values only: applyToolbarTheme overwrites both in onCreate and again when the toolbar
     * swatch arrives. The shuffle and repeat indicators use activeTint when on and inactiveTint
     * when off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while bindRequested marks a bindService call
     * already made, so onStart and playTrackAt do not bind a second time before the connection
     * arrives. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick, so the current time label alternates between hidden and shown.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; metadata callbacks route their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. It is consumed
     * once, by refreshAdapter or onServiceConnected, whichever first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder holding the service reference; the result can be null,
            // which is why the steps below check audioService first.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls at once, so a screen opened during playback shows the seek
            // position and title without waiting for a broadcast.
            refreshPlaybackUi();
            // A paused service on this playlist makes the current time label blink, as the Paused
            // broadcast does.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // adopt the service's playlist when it matches this one
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // With one shared Playlist object, a track change made by the service is
                        // visible to the adapter without any copying.
                        playlist = servicePlaylist;
                        // As at the other hand-off points in this class, the service's start index
                        // goes to 0 and auto start is switched off.
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launching intent wins over start-of-list autoplay. Both
                // flags are cleared, so playback starts once per launch and not on every rebind.
                // As in refreshAdapter, it starts only when the service is stopped, or paused on a
                // different playlist.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if(autoPlayTrack >= 0)
                {
                    if(mayAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else
                if(autoPlayOnStart)
                {
                    if(mayAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            // Redraws the shuffle and repeat icons once the service is known; getShuffleMode and
            // getRepeatMode consult the playlist or service only when no preferences exist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The current cache file name is set before this screen's own cache file is loaded.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.load("Audio614566_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * The current time label toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * label's space, so the controls do not shift. resetTitleBlink restores VISIBLE after
     * stopping.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                // On the first tick titleBlinkOn is false, so the label goes INVISIBLE and the
                // flag becomes true; the next tick shows it again.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // Each run reads the service position and re-posts itself one second later while the
            // service is playing, so the loop ends on its own once playback stops or pauses.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is handed to the bar as it is, while the label reads 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title followed by artist, album and year in
     * parentheses, each only when non-empty, then the uri when the item asks for it to be shared;
     * with no title, the uri alone. For example, title Robin, artist Band, no album and year 2001
     * give "Robin (Band, 2001)", while no artist and album Birds give "Robin (Birds)". The text
     * goes into the listening_to string, so even a null item yields that template.
     */
    private String buildListeningToText(AudioItem item)
    {
        String s = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String text = title + " (";
                    if(hasArtist)
                    {
                        String withArtist = text + artist;
                        text = hasAlbum ? withArtist + ", " + album : withArtist;
                        if(hasYear)
                            text = text + ", " + year;
                    } else
                    if(!hasAlbum)
                    {
                        if(hasYear)
                            text = text + year;
                    } else
                    {
                        text = text + album;
                        if(hasYear)
                            text = text + ", " + year;
                    }
                    title = text + ")";
                }
                // With shouldShareUri, a space and the uri follow the title, for example "Robin
                // (Band)" then a space and the uri.
                s = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                // No title: the uri stands alone, or the text stays empty when there is no uri
                // either.
                String url = item.uri;
                if(url != null && url.length() > 0)
                    s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Runs a ringtone, notification or alarm action (codes 1 to 3) for one track once external
     * storage write permission is held. The action is stored first, so that
     * onRequestPermissionsResult, which receives the same code as its request code, knows which
     * sound type and track to set. With permission already granted it acts at once and clears the
     * pending pair; otherwise it asks, through a rationale dialog when the system wants one.
     */
    private void applyWithStoragePermission(int requestType, int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog's OK starts the system request; Cancel, any other button
                // and a dismissal all drop the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any answer other than positive, or a cancel, drops the pending action.
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio614566.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingPermissionRequest);
                            return;

                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestType);
            return;
        }
        // For example, a ringtone request for track 4 arrives as (1, 4) and becomes
        // setTrackAsSound(4, TYPE_RINGTONE).
        switch(requestType)
        {
        case 1:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // Cleared even for an unknown code, so a later permission answer finds nothing pending.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio614566_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds as the allowed age. The answer comes as a PLAYLIST_LOADED broadcast, which
     * installs the list, or PLAYLIST_NOT_LOADED, which starts a full expansion. Callers pass
     * 86400000, one day, or 0.
     */
    private void refreshPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.action.LOAD", null, this, Audio614566_PlaylistManager.class);
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", "Audio614566_playlist.json");
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields from a lookup result. The != test against DownloadResult.empty()
     * compares object identity, and a null result also takes the else branch, which shows only
     * title and description. Any other result adds the stream title under the track title and
     * builds five lines of server status, listener counts and bitrate.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String s;
        if(result != null && result != DownloadResult.empty())
        {
            String separator = System.getProperty("line.separator");
            // For example, title Robin and stream title Live give "Robin", two line separators,
            // then "Live"; an empty stream title leaves the plain track title.
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + separator + separator + result.getStreamTitle() : item.title;
            s = new StringBuilder()
                    .append(getString(result.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        } else
        {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Artist, album and year are blanked here, so their rows stay hidden for every fresh
        // lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion point for each lookup started in onPrepareDialog, including the empty results
     * used when a lookup cannot run. The pending fields are cleared at once so the progress
     * dialog's cancel listener finds nothing to cancel. The dialog swap is posted to the
     * main-thread handler, where the progress dialog is removed, the fields filled, the scroll
     * reset and dialog 2 shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the views only while it
                    // is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
    }

    /**
     * Clears the finished lookup, as onTrackInfoLoaded does, so onSaveInstanceState no longer
     * saves it and cancelling the progress dialog finds nothing to cancel.
     */
    void prepareTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Resets the track info dialog's scroll to the top: the saved offset, and an open dialog's
     * view.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
        if(trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
                scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Fills the views of a track info dialog already created from the trackInfo fields, the same
     * way onPrepareDialog does before the dialog shows.
     */
    void updateTrackInfoDialog()
    {
        if(trackInfoDialog != null)
            onPrepareDialog(2, trackInfoDialog);
    }

    /**
     * SEQUENTIAL restores the shuffle drawable with the inactive tint; SHUFFLE keeps the current
     * drawable and uses the active tint. The button is null when the control bar was not inflated,
     * and nothing changes then.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            int tint;
            switch(playlistMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = inactiveTint;
                break;

            case SHUFFLE:
                tint = activeTint;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and, separately, to the service's playlist,
     * redraws the list and the indicator, stores the mode under PLAYLIST_MODE, and shows the
     * message as a toast when it is non-empty. The toolbar menu passes null, so only the shuffle
     * button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            // Each call with SHUFFLE reshuffles, even when the mode is already on, so choosing it
            // again gives a new order.
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's list is shuffled on its own only when hasSameOrder says it differs from
            // this playlist.
            if(playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Picks the repeat icon and tint for a mode: OFF shows the plain repeat icon with the inactive
     * tint, ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain icon,
     * ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            int tint;
            switch(repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = inactiveTint;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = activeTint;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                tint = activeTint;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, stores it under
     * REPEAT_MODE, and toasts the message when it is non-empty. The repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF; menu items set a mode directly with no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch reaches the cancel listener instead. Callers use it to continue or drop a
     * pending sound action.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown, pause only when playing and this playlist is the
     * service's.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with a null or empty path; otherwise asks the cache service
     * for the full file path and checks that the file exists on disk.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url counts as not new, so a
     * live stream with no uri gets an empty result in onPrepareDialog.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First permission stage for a sound action when modifying system settings is not yet allowed.
     * On OK it opens the system settings screen with request code 50, and onActivityResult checks
     * again on return and continues with applyWithStoragePermission. The pending pair stays set
     * meanwhile and is saved with the instance state, since the activity may be recreated while
     * the settings screen is in front.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:com.braratra.bestbirdringtone"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's
     * position. If the service holds a playlist whose id differs from this screen's, the new list
     * takes over only when isSameAs says it is the same list, and it then adopts the service's
     * current track; a service playlist that matches neither is left untouched. Otherwise the
     * service's player state is copied in and the new list is set with start index 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.resetShuffle();
                if(!servicePlaylist.hasSameId(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // keep the track that the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise that item is searched in the new list, first as an item
                    // and then by uri; a track that moved from index 3 to 5 in the reloaded list
                    // is found at 5. An index not found stays -1 and is not applied.
                    if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the message instead of queueing toasts.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colours. A color of -1 takes the foreground colour of the theme named by
     * the toolbar_theme attribute; without such a theme, activeTint keeps its previous value.
     * inactiveTint starts as activeTint and, with a theme, becomes that theme's inactive variant
     * of it. Play, pause, previous, next and the time and title texts get the active tint, while
     * shuffle and repeat start inactive until updateModeIndicators redraws them.
     */
    private void applyToolbarTheme(int color)
    {
        if(color == -1)
        {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                activeTint = color;
            }
        } else
        {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(theme != 0)
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeTint);
        ImageView play = findViewById(R.id.play);
        if(play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if(pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(activeTint);
        TextView timeCurrent = findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(activeTint);
        ImageView prev = findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(activeTint);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * selects an item, that it is not a live stream and, for ringtones only, that the device has a
     * phone; each failure shows a long toast naming the problem. When all pass, SetRingtoneService
     * receives the item, the playlist's folder and the RingtoneManager type, and answers by a
     * local broadcast registered in onStart.
     */
    private void setTrackAsSound(int trackIndex, int soundType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.braratra.bestbirdringtone.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.braratra.bestbirdringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String s)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Starts one track: marks it current in this screen's playlist, then, if the adapter has an
     * item at that index and the service is known, hands the playlist over and sends a PLAY intent
     * with the index. Nothing is sent while the service is still null.
     */
    private void playTrackAt(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.braratra.bestbirdringtone.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitleText look the title view up
            // again.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind;
            // onServiceConnected then redraws the controls, so the immediate refresh is skipped.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    private static String getAnalyticsEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. ALARM is tested first, and any
     * type other than the three sound types throws IllegalArgumentException; the callers in this
     * class pass only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        if(soundType != RingtoneManager.TYPE_ALARM)
        {
            switch(soundType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated before the view lookup, so the text reaches the saved state even when
     * the control bar is missing.
     */
    private void setTrackTitleText(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Asks Audio614566_PlaylistManager to rebuild the playlist from the resource arrays. The
     * expander built here carries only the id, the stored modes and the activity class name, and
     * it is published as the shared playlist before the EXPAND intent is sent. The intent names
     * the four arrays and asks for the result to be saved, and the refresh spinner runs until
     * PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio614566_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio614566/playlist_1057315_715513_614566";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio614566_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614566_track_files);
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614566_track_titles);
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio614566_track_descriptions);
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio614566_track_types);
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", "Audio614566_playlist.json");
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Puts the playlist into the list: the first call creates the adapter with this activity as
     * click and context menu listener, and later calls swap its playlist. The list then scrolls to
     * the row stored as listIndex, or 0 if none. Autoplay follows the same rule as
     * onServiceConnected, so whichever of the two first has both a playlist and a service starts
     * playback and clears the flags.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio614566));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's private file, not the AudioActivity file that holds
        // the shuffle and repeat modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if(playlist != null && audioService != null)
        {
            // For example, launched with AutoPlayTrack 2 while the service is stopped, track 2
            // starts; if the service is paused on this same playlist, nothing starts but the
            // request is still consumed.
            if(autoPlayTrack >= 0)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayOnStart)
                    return;
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !matches)
                    playTrackAt(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position and player
     * state live in the activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.braratra.bestbirdringtone.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same lookup as getShuffleMode with OFF as default; the playlist and service fallbacks
        // run only when getPrefs returns null.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if(preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if(repeatMode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * valueOf throws on a stored name that is no longer a ShuffleMode constant and never returns
     * null. So the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode playlistMode;
        if(preferences != null)
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            playlistMode = null;
        if(playlistMode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's player state and
     * current index, whenever the screen pauses or a refresh starts.
     */
    private void savePlaybackPosition()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible, for example on an empty list, and 0
            // is stored then.
            if(position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped; it gates the controls and every service broadcast.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Build.VERSION_CODES.M there is no runtime grant for modifying system settings, so
        // the check passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Devices reporting PHONE_TYPE_NONE get no ringtone entry in the context menu, and
        // setTrackAsSound refuses a ringtone with a toast.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh action's icon for an indeterminate ProgressBar. refreshSpinning stays true
     * only while the spinner is still owed, so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshProgress()
    {
        boolean spinning;
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new ProgressBar(this));
            spinning = false;
        } else
        {
            // the menu item is not ready yet; start it once the menu is created
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the refresh icon and drops any owed spinner.
     */
    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        refreshSpinning = false;
    }

    /**
     * Redraws the control bar from the service, looking the seek bar up each time because onStop
     * clears it. When the service holds this playlist, the bar is enabled; once the player is
     * prepared it gets the duration as maximum, the current position and the total time, and the
     * one-second updater starts if playing. Otherwise the bar is disabled, both times read 0:00,
     * the title shows no_track, blinking stops and the list is redrawn. Nothing changes when the
     * layout has no seek bar.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is written only when no title has been set yet or the
                    // title shows no_track, so a text from a broadcast or an error message stays.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String s;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A listener is installed on each refresh. Only drags by the user seek, and only
                // while the service still holds this playlist, though the time label follows the
                // drag whenever a service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes this playlist as the shared one and asks the manager to write it to the JSON file;
     * the resulting PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.action.SAVE", null, this, Audio614566_PlaylistManager.class);
        intent.putExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME", "Audio614566_playlist.json");
        Audio614566_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink()
    {
        if(titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Needs currentTimeView, which is found only once a time has been set; before that the blinker
     * is left as it is.
     */
    private void resetTitleBlink()
    {
        if(titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position)
    {
        if(position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The item id of every entry is the row position, and
     * the group id picks the action that onContextItemSelected runs: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Track info appears only for a real item, and
     * ringtone only on a device with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio614566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; the permission is checked again, and if granted the pending action
     * moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    applyWithStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            } else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this screen's playlist to the service and starts its
     * current track, or track 0 without a playlist, while pause and stop only send their action.
     * Previous and next go through the service while it holds this playlist; otherwise they only
     * move the selection in this screen's playlist, with no playback. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.braratra.bestbirdringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.braratra.bestbirdringtone.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Runs a context menu choice. The item id is the track position set when the menu was built,
     * and -1 goes to the superclass. Groups 1 to 3 start at whichever permission stage is missing,
     * 4 shares the track's listening text, and 6 stores the track and shows dialog 3, whose
     * onPrepareDialog starts the lookup. Groups 11 to 19 act on the cache and on playback, and any
     * other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        if(groupId != 6)
        {
            groups:
            switch(groupId)
            {
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        applyWithStoragePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        applyWithStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        applyWithStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if(shareEnabled)
                {
                    Intent shareIntent = null;
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if(item != null)
                        {
                            String text = buildListeningToText(item);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, defaultColor)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            default:
                switch(groupId)
                {
                // Download and play: the PLAY intent, carrying the track index, playlist id,
                // manager prefix, title and a second PendingIntent that loads the playlist file,
                // is wrapped in a PendingIntent and handed to the cache service as the download's
                // autoplay intent.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if(item != null && item.isCacheable() && !item.trackType.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.braratra.bestbirdringtone.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.braratra.bestbirdringtone.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                                playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYLIST_MANAGER_PREFIX", Audio614566_PlaylistManager.getPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.braratra.bestbirdringtone.extra.TITLE", title);
                            Intent loadIntent = Audio614566_PlaylistManager.createLoadIntent(this, "Audio614566_playlist.json");
                            playIntent.putExtra("com.braratra.bestbirdringtone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingPlay != null)
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri, false, true, pendingPlay);
                                    // Both download paths break out of the inner switch to the
                                    // shared return true below.
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.braratra.bestbirdringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break groups;

                // Download without playing: through the bound cache service, or a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if(item != null && item.isCacheable() && !item.trackType.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.braratra.bestbirdringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.braratra.bestbirdringtone.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break groups;

                // Cancel works only through the bound cache service; without it the choice reaches
                // return true with no effect.
                case 13:
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if(item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break groups;

                // 14 and 15 both play the row's track.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    break;

                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // row is its current track.
                case 16:
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                case 17:
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                // Restart from the beginning: the service's current track is sought to 0, and
                // whenever a cache service is bound the stored progress for the uri is reset to 0;
                // the list is then redrawn so rows show the cleared progress.
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else
                        if(audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break groups;

                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if(item != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.braratra.bestbirdringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.braratra.bestbirdringtone.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break groups;

                default:
                    return super.onContextItemSelected(menuItem);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(itemId);
            if(item != null)
            {
                item.trackType.isLiveStream();
                // The item stays in pendingItem while the progress dialog shows; onPrepareDialog
                // for dialog 3 then picks and starts the lookup.
                pendingItem = item;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Sets up the screen in order: control bar, button listeners, list, state restore, launch
     * extras, then the playlist source. When Audio614566_PlaylistManager is idle, an expandable
     * playlist is requested with LOAD and any other is built at once from the resource arrays;
     * when the manager is busy, the playlist arrives from its running job through the playlist
     * receiver.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio614566_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub, so the lookups below find no controls and each
            // listener is skipped.
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(defaultColor == -1)
            defaultColor = AppInfo.getNameId(this);
        boolean restoringTrackInfo;
        if(bundle != null)
        {
            // A track info dialog that was showing, or a lookup that was running, marks the
            // restore as track info related, and the playlist load below then uses a maximum age
            // of 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restored text goes back into the title view right away.
            if(statusText != null)
                setTrackTitleText(statusText);
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // A permission or write-settings answer may reach this new instance.
            pendingPermissionRequest = bundle.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null)
        {
            // AutoPlayTrack asks for a specific track to start, and fromNotification suppresses
            // start-of-list autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Start-of-list autoplay applies only to a fresh launch; a recreated activity or one
        // opened from a notification leaves playback as it is.
        autoPlayOnStart = bundle == null && !fromNotification;
        if(!Audio614566_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio614566_track_types, R.array.Audio614566_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // One day in milliseconds normally, 0 while track info is showing or being
                // restored.
                refreshPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays with the stored modes, so refreshAdapter can show it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio614566/playlist_1057315_715513_614566";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio614566_track_files, R.array.Audio614566_track_titles, R.array.Audio614566_track_descriptions, R.array.Audio614566_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else
        {
            // The manager is already loading or expanding. A fresh start works out expandability
            // itself, a restore keeps the saved flags, and the result arrives through the playlist
            // receiver.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio614566_track_types, R.array.Audio614566_track_files);
            if(Audio614566_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Theme-derived colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress dialog shown while
     * its data loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Kept in trackInfoDialog so updateTrackInfoDialog can refill it. OK and cancel both
            // clear showingTrackInfo, so a closed dialog is not restored after recreation.
            return trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Only a running lookup is cancelled. removeDialog discards the dialog, so the
                    // next showDialog(3) builds a new one and its onPrepareDialog starts a fresh
                    // lookup.
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar when shareMenuVisible is set, otherwise removed.
     * The refresh item exists only when needRefreshAction is set, and a spinner owed from before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
                startRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy()
    {
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always answers with the no_current_track toast. Refresh stores the list
     * position and starts an expansion. The repeat items need a playlist and otherwise go to the
     * superclass, and the shuffle items change the mode but report unhandled, so the superclass
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch(menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String s = "";
            // Share text prefers the service's now-playing text, ignoring no_track, plus the uri
            // when the item allows sharing it. Without a prepared service it uses this playlist's
            // current item, and with nothing at all it falls back to the app name.
            if(audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, title);
                AudioItem item = audioService.getCurrentItem();
                if(item != null && item.shouldShareUri())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + item.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildListeningToText(playlist.getCurrentItem());
            }
            String shareText = s.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getName(this, defaultColor)) : s;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    /**
     * The list position and player state are stored each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, each of artist, album, year,
     * stream statistics and description shows its heading, divider and text only when the value is
     * non-empty, and the title falls back to track_has_no_title. For dialog 3 it starts the lookup
     * that ends in onTrackInfoLoaded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a post, so it runs after the new
                        // description has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if(id == 3)
        {
            // Lookup choice: a live stream gets a remote stream metadata task when its uri differs
            // from lastBadHtml and an empty result otherwise; a local asset gets an
            // AssetMetadataTask on its asset file; anything else gets a UrlMetadataTask on its
            // uri. Each listener reports to onTrackInfoLoaded.
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.trackType.isLiveStream())
                {
                    if(hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        ShoutcastMetadataTask remoteTask = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                            @Override
                            public void onMetadata(DownloadResult result)
                            {
                                onTrackInfoLoaded(item, result);
                            }
                        });
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    onTrackInfoLoaded(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(DownloadResult result)
                    {
                        onTrackInfoLoaded(item, result);
                    }
                };
                if(item.isLocalAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        // playlist is still null after a restore while it loads: no folder then.
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "sounds" and url "a.mp3" open "sounds/a.mp3", while
                        // a null or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException e)
                    {
                        // A missing asset still ends in the dialog: the pending fields are cleared
                        // and an empty result is posted, so the track info dialog shows title and
                        // description only.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    onTrackInfoLoaded(item, DownloadResult.empty());
                                }
                            });
                        return;
                    }
                }
                UrlMetadataTask fileTask = new UrlMetadataTask(listener);
                pendingTask = fileTask;
                fileTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item the progress dialog is only removed, in a post.
            if(handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // These request codes are the pending action codes 1 to 3 passed to requestPermissions;
        // they map to sound types 1, 2 and 4.
        // An empty results array counts as denied.
        switch(requestCode)
        {
        case 1:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        // Cleared for every code, including ones passed to the superclass, so no earlier action
        // can run later.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react, and the manager's last status decides: EXPANDED starts
        // another expansion, SAVED reloads the saved file with a one-day age limit, and any other
        // status does nothing.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio614566_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained for a configuration change; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the dialogs, the title, the refresh state and a pending
     * sound action. The pending item is saved only while a lookup runs and the scroll offset only
     * while dialog 2 is showing; otherwise onCreate reads offset 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        bundle.putInt("PendingPermissionRequest", pendingPermissionRequest);
        bundle.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds to AudioService once per start, registers the three local receivers, then redraws the
     * controls. audioService may still hold the reference from before onStop, so the controls show
     * that state until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.braratra.bestbirdringtone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.braratra.bestbirdringtone.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The null checks keep a repeated onStart from registering a second receiver; onStop
        // clears each field after unregistering.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.braratra.bestbirdringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.braratra.bestbirdringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.braratra.bestbirdringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.braratra.bestbirdringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.braratra.bestbirdringtone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.braratra.bestbirdringtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache work, unbinds, unregisters the receivers and forgets cached views.
     * Stopping the spinner also clears refreshSpinning, so it is not replayed on return.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio614566_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that has not connected yet.
        if(serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTheme)
    {
        // A swatch of -1 leaves the control bar background as it is; the theme value goes to
        // applyToolbarTheme, where -1 again means deriving the colours from the toolbar theme.
        if(swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(swatchTheme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.braratra.bestbirdringtone.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.braratra.bestbirdringtone.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies the manager's answers. LOADED and EXPANDED adopt the shared playlist, apply the
     * stored shuffle and repeat modes over whatever the list held, sync it to the service and
     * refresh the list and indicators; LOADED also saves it and redraws the controls, while
     * EXPANDED stops the spinner. NOT_LOADED starts an expansion, and ERROR stops the spinner only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: the service gets the new
                // list only when it has no playlist or one matching what this screen showed, so a
                // service playing another list is left alone.
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist loaded = Audio614566_PlaylistManager.getSharedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving right after a load writes the list back with the modes just applied.
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTitleBlink();
                }
                return;
            }
            if("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist expanded = Audio614566_PlaylistManager.getSharedPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if(!"com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.braratra.bestbirdringtone.Audio614566.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.braratra.bestbirdringtone.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // ERROR_SAVING and ERROR_LOADING change nothing here.
                    switch(PlaylistStatus.valueOf(status))
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls; each one is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.braratra.bestbirdringtone.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.braratra.bestbirdringtone.extra.STATE");
                intent.getIntExtra("com.braratra.bestbirdringtone.extra.PLAYER_TYPE", 0);
                // Preparing already shows the pause button and resets the time; Stopped clears the
                // seek bar and blanks a shown title; Playing does a full refresh, which also
                // starts the position updater; Paused shows play and starts the time label
                // blinking. A null or unknown state name makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if(audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetTitleBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.braratra.bestbirdringtone.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.braratra.bestbirdringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.braratra.bestbirdringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.braratra.bestbirdringtone.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped and a title
                // other than no_track is showing, new text becomes an empty string; for example,
                // text "Robin" arriving after a stop with statusText "Old" blanks the title.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // TRACK_CHANGED needs no work here; ERROR puts the service's message into the title
            // line.
            if(!"com.braratra.bestbirdringtone.broadcast.TRACK_CHANGED".equals(action)
                    && "com.braratra.bestbirdringtone.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.braratra.bestbirdringtone.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitleText(message);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entry for each track of the playlist
     * with the files on disk and, when the service is known, with what is playing. onPostExecute
     * redraws the list when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio614566 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                // The two cache settings are read once per pass.
                boolean cacheEnabled = CacheSettings.useCacheFiles();
                boolean queueEnabled = CacheSettings.resumeQueuedDownloads();
                if(activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each track, so cancelling in onStop ends
                    // the pass early.
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists. A DOWNLOADED entry is pinned when caching is on
                                // and its file is there, and reset to NONE otherwise.
                                if(cacheItem.pinned)
                                {
                                    if(!(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    if(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued downloads restart when resuming is enabled and the track
                                // can be cached; an entry still marked PLAYING or STREAMING for a
                                // track that is not the service's current one is set to STOPPED.
                                if(queueEnabled && state == CacheItem.State.QUEUED)
                                {
                                    if(item.isCacheable() && !item.trackType.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                } else
                                if((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is when the
                            // service is neither.
                            if(isCurrentPlaylist && isCurrentItem)
                            {
                                CacheItem.State newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        newState = CacheItem.State.STREAMING;
                                    else
                                        newState = CacheItem.State.PLAYING;
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service, only the pin and download reconciliation runs, with the
                    // same rules as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.pinned)
                                {
                                    if(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else
                                {
                                    if(cacheItem.state != CacheItem.State.DOWNLOADED)
                                        continue;
                                    if(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled pass, or one without changes, leaves the list as it is.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
