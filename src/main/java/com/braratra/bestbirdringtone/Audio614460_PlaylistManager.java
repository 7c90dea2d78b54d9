/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written to shared
 * preferences, so other components can query progress through readStatus and its helpers without
 * holding this service. The static loadedPlaylist passes data between steps: a successful load or
 * expand replaces it, expand starts from it, and save writes it out. Cancel requests are caught in
 * onStartCommand on the main thread; the handler checks the cancelled flag, loader and expander
 * after its work returns.
 */
package com.braratra.bestbirdringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614460_PlaylistManager extends IntentService {

	/* Public Constants */
	
	public static final String ACTION_PREFIX_ID =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.";
	
	/**
	 * Actions and broadcasts start with ACTION_PREFIX_ID, but the extra keys below use a shorter
	 * prefix, so getActionPrefix does not match them.
	 */
	public static final String ACTION_LOAD =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the staleness check; if the extra is absent, onHandleIntent
	 * uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.braratra.bestbirdringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/* Internal Settings */
	
	private static final String SETTINGS_NAME_ID =
			"com.braratra.bestbirdringtone.Audio614460.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(); readStatus turns it back into the enum with valueOf.
	 */
	private static final String SETTING_STATUS = "STATUS";
	
	/* Private Attributes */
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
	 * cancelled while the worker thread uses it. Each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistFile loader = null; // file loader/saver
	private volatile Playlist.PlaylistExpander expander = null; // playlist expander
	
	/**
	 * Nothing shown resets this, so once a cancel arrives every later load or expand on this
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives this service instance. Outside code can also set it through
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio614460_PlaylistManager() {
		
		// Names the worker thread that runs onHandleIntent.
		super("Audio614460_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, ctx,
				Audio614460_PlaylistManager.class);
		
		// Filename
		
		i.putExtra(EXTRA_FILENAME, filename);
		
		// Max age of 0 accepts a cached playlist of any age
		
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return i;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * load leaves the status LOADING; a failed one ends as ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		// Starts as null so that every outcome except a fresh, readable file returns null.
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		
		if(loader != null)
			try {
				long now, age;
				// Taken before the load, so age runs from the file's timestamp to the moment
				// loading began.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
				
					age = now - loader.timestamp;
		
					// With a one-day limit (86,400,000 ms), a file saved two days ago has an age
					// of 172,800,000 ms and becomes STALE without being read. A timestamp in the
					// future gives a negative age, which is also STALE.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
				
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
			} catch (FileNotFoundException fnfe) {
				
				// Caught before IOException because it is a subclass; in the other order this
				// handler would never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
			
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p =  ctx.getSharedPreferences(SETTINGS_NAME_ID, Context.MODE_PRIVATE);
		
		if(p != null && p.contains(SETTING_STATUS))
			rc = PlaylistStatus.valueOf(p.getString(
					SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return rc;
	}
	
	public static String getActionPrefix() {
		
		return ACTION_PREFIX_ID;
	}
	
	static void setLoadedPlaylist(Playlist list) {
		
		loadedPlaylist = list;
	}
	
	/**
	 * A null list or a null or empty filename skips straight to ERROR_SAVING. An IOException from
	 * save leaves errSave true and so also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist list, String filename) {
		
		boolean errSave = true;
		
		if(list != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so a cancel that arrives during the save reaches this saver;
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistFile(list);
			
			if(loader != null) {
			
				try {
					loader.save(this, filename);
			
					setStatus(PlaylistStatus.SAVED);
					errSave = false;
				
					// Notify interested parties that the playlist was saved
				
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(i);
				
				} catch (IOException ioe) {
			
					ioe.printStackTrace();
				}
					
			} else
				return;
		}
		
		if(errSave) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes the value synchronously, so readStatus in another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		
		status = stat;
		
		// For external access
		
		SharedPreferences p = getSharedPreferences(SETTINGS_NAME_ID, MODE_PRIVATE);
		
		if(p != null) {
			
			// Write status
		
			SharedPreferences.Editor edit = p.edit();
		
			if(edit != null) {
			
				edit.putString(SETTING_STATUS, stat.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status is read when the broadcast is built, so callers set the failure status first.
	 */
	private void broadcastError(String failedFilename, String failedPlaylistId) {
		
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if(failedFilename != null)
			i.putExtra(EXTRA_FILENAME, failedFilename);
		
		if(failedPlaylistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, failedPlaylistId);
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		
		PlaylistStatus stat = readStatus(ctx);
		
		return stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();		
		// Must be set before any intent is handled. onCreate runs before onHandleIntent, so the
		// broadcast calls find it ready.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted
		
		if(status != PlaylistStatus.SAVING)
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// createLoadIntent sends 0, which accepts a cached file of any age.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(filename != null && !"".equals(filename)) {
					
					Playlist list = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked only after the load returns. An expander left
					// cancelled by an earlier expand also sends this request down the cancelled
					// branch.
					if(!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						
						if(list != null) {
							
							// Notify interested parties that the playlist has loaded
				
							if(list != null) {
							
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced only on success; a failed or stale load keeps the
								// previous playlist.
								loadedPlaylist = list;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, list.id);
								
								broadcastManager.sendBroadcast(i);
							}
						} else {
							
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status may be STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(i);
						}
					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					
					// Reached when the filename is missing or empty; the error broadcast then
					// carries no filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist list = loadedPlaylist;
				
				if(list != null) {
					
					String shortPlaylistId = list.id;
					// An absent extra gives 0, and getStringArray rejects 0 with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpand = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check; if saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					if(!"".equals(filename)) {
						
						saveAfterExpand = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist expandedList = null;
					
					if(cancelled) {
					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					} else if (list != null) {
						
						Resources res = getResources();
		
						if(res != null) {
							
							// The expander takes the loaded list's id, title and, below, its
							// author, link, description and image, so the result keeps the loaded
							// list's identity.
							expander = new Playlist.PlaylistExpander(
									list.id, list.title);
							// The expanded playlist keeps the screen that the playback notification opens.
							expander.activityClassName = list.activityClassName;
							
							if(expander != null) {
								
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrResId);
								String[] trackTypeIds = res.getStringArray(trackTypeResId);
								
								expander.author = list.author;
								expander.link = list.link;
								expander.description = list.description;
						        expander.imageUrl = list.imageUrl;
						        
								// The four arrays are passed together to expand, which builds the
								// expanded playlist from them.
								expandedList = expander.expand(
										filenames, titles, descrs, trackTypeIds).build();
							}
						}
					}
					
					// Checked before the result, so a cancel during expansion beats a finished
					// expandedList.
					if(expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortPlaylistId);
					} else {
							
						if(expandedList != null) {
							
							// At this point, we're done expanding the playlist
							
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedList);
							
							// Notify anyone that the playlist has been expanded
							
							if(expandedList != null) {
								
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replacing the shared playlist means a later ACTION_SAVE writes
								// the expanded list.
								loadedPlaylist = expandedList;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
								
								broadcastManager.sendBroadcast(i);
							}
							
							if(saveAfterExpand) {
								
								// Runs on the same worker thread, so the next queued intent waits
								// until the save finishes.
								savePlaylist(expandedList, filename);
							}
						} else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, shortPlaylistId);
						}
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // No list? No id!
				}
			} else if(ACTION_SAVE.equals(action)) {
		
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever loadedPlaylist holds at this point, which may be a loaded list or
				// an expanded one.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				
				// Does nothing here. Cancellation is handled when onStartCommand
				// is called.
			}
		}
	}
	
	// Called on the main thread as soon as an intent arrives, so a cancel
	// request takes effect even while onHandleIntent is still busy with an
	// earlier intent.
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
		
			String action = intent.getAction();
		
			if(ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		
				if(expander != null)
					expander.cancel();
				
				// Ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
