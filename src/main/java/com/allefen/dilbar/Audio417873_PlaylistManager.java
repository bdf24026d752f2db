package com.allefen.dilbar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling load, expand and save requests one at a time on a worker thread. Progress
 * is mirrored into shared preferences so other components can query it through readStatus without
 * binding to the service.
 */
public class Audio417873_PlaylistManager extends IntentService {

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.allefen.dilbar.PlaylistManager.extra.STATUS";
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.allefen.dilbar.Audio417873.PlaylistManager";
	private static final String ACTION_PREFIX = "com.allefen.dilbar.Audio417873.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.allefen.dilbar.PlaylistManager.extra.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Static so the playlist outlives each service instance; it is read and replaced by the expand
	 * and save actions and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile; it
	 * is never reset, so once set it affects every later intent this instance handles.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Creates an instance of this service.
	 */
	public Audio417873_PlaylistManager() {
		super("Audio417873_PlaylistManager");
	}
	
	/**
	 * Creates an intent for invoking the load functionality of this service.
	 * @param context the context requesting the load
	 * @param filename the path of the file to load the playlist from
	 * @return an intent invoking the load functionality of this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent toReturn = new Intent(ACTION_LOAD, null, context, Audio417873_PlaylistManager.class);
		toReturn.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would default to one day.
		toReturn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return toReturn;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale, and records
	 * the matching status. A cancelled open returns before any status is set, so the caller
	 * records the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist toReturn = null;
		PlaylistStatus newStatus;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return toReturn;
				}
				// A negative age means the file timestamp is later than the start time, and that
				// is treated as stale too. For example, with a one-day limit, a file written
				// 90,000,000 ms earlier exceeds 86,400,000 and is STALE.
				long age = startTime - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					newStatus = PlaylistStatus.STALE;
					setStatus(newStatus);
					return null;
				}
				toReturn = playlistLoader.getPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// The status is stored before AudioService is notified, so a listener that queries
			// readStatus already sees FRESH.
			setStatus(newStatus);
			if (PlaylistStatus.FRESH == newStatus) {
				AudioService.onPlaylistLoaded(toReturn);
			}
		}
		return toReturn;
	}
	
	/**
	 * Returns the playlist status recorded in the specified shared preferences.
	 * @param context a context providing access to the shared preferences that hold
	 * the status.
	 * @return the status recorded in the supplied shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus toReturn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusString = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws on a stored string that matches no PlaylistStatus constant.
			toReturn = PlaylistStatus.valueOf(statusString);
		}
		return toReturn;
	}
	
	/**
	 * Returns the action prefix.
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist object.
	 * @param plist the playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist plist) {
		currentPlaylist = plist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(plist);
			if (null == playlistLoader) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// This return skips the error path below, so only an IOException from write, or
				// invalid arguments, reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit rather than apply so the status is on disk before the caller goes on to
	 * broadcast, and static readers see the same value the broadcast reports.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so callers must call setStatus first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the current playlist object.
	 * @return the current playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns <code>true</code> if and only if an expansion operation is in
	 * progress.
	 * @param context a context providing access to the status as stored in
	 * shared preferences.
	 * @return <code>true</code> if and only if an expansion operation is in
	 * progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * Returns <code>true</code> if and only if a load operation is in progress.
	 * @param context a context providing access to the status as stored in
	 * shared preferences.
	 * @return <code>true</code> if and only if a load operation is in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as both loading and saving, because an expansion can be followed by a
		// save.
		PlaylistStatus checkStatus = readStatus(context);
		return PlaylistStatus.LOADING == checkStatus ||
			PlaylistStatus.EXPANDING == checkStatus;
	}

	/**
	 * Returns <code>true</code> if and only if a save operation is in
	 * progress.
	 * @param context a context that provides access to the status as stored
	 * in shared preferences.
	 * @return <code>true</code> if and only if a save operation is in progress.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus checkStatus = readStatus(context);
		return PlaylistStatus.SAVING == checkStatus ||
			PlaylistStatus.EXPANDING == checkStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//initialize instance fields
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file on disk is not left half written.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				playlistLoader.isRunning()) {
			playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (playlistExpander != null && 
				playlistExpander.isRunning()) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age falls back to one day, and createLoadIntent always sends zero.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist plist = loadPlaylist(filename, maxAge);
					// Checked after loading because onStartCommand can set these flags on another
					// thread while loadPlaylist runs.
					if (cancelRequested ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (plist != null) {
						if (plist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(plist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlist = getCurrentPlaylist();
				if (currentPlist != null) {
					Playlist resultPlist = null;
					String plistID = currentPlist.id;
					// Zero is not a valid resource id, so getStringArray throws if any of these
					// extras is missing.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
								0);
					int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
								0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlist.id);
						return;
					} else if (currentPlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlist.id, currentPlist.name);
							if (playlistExpander != null) {
								String [] files = resources.getStringArray(filesResID);
								String [] titles = resources.getStringArray(titlesResID);
								String [] descrs = resources.getStringArray(descrsResID);
								String [] trackTypes = resources.getStringArray(trackTypesResID);
								playlistExpander.description = currentPlist.description;
								playlistExpander.author = currentPlist.author;
								playlistExpander.path = currentPlist.folder;
								playlistExpander.language = currentPlist.language;
								playlistExpander.ownerClassName = currentPlist.ownerClassName;
								resultPlist = playlistExpander.expand(files, titles, descrs, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plistID);
						return;
					}
					if (resultPlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultPlist);
						if (resultPlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(resultPlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(resultPlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread while
		// onHandleIntent may be blocked on an earlier request; the intent is still queued
		// afterwards, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
