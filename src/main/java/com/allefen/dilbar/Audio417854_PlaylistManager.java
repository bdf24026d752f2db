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
 * Manages a Playlist for AudioService, using an IntentService.
 * 
 * A Playlist can be loaded from a file, expanded using string-array resources
 * and saved back to a file. Results are reported with local broadcasts.
 * 
 * This class maintains a static object to refer to the currently loaded
 * playlist.
 * 
 * The static methods in this class are safe to call from any thread.
 * 
 */
public class Audio417854_PlaylistManager extends android.app.IntentService {

	/**
	 * Statuses are stored under the key "STATUS" in this preferences file, so other components can
	 * read them through getStatus() without binding to the service.
	 */
	private static final String PREFS_NAME = "com.allefen.dilbar.Audio417854.PlaylistManager";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.allefen.dilbar.Audio417854.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_LOAD_PLAYLIST = "com.allefen.dilbar.Audio417854.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.allefen.dilbar.Audio417854.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.allefen.dilbar.Audio417854.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_ALL = "com.allefen.dilbar.Audio417854.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.allefen.dilbar.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.allefen.dilbar.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.allefen.dilbar.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.allefen.dilbar.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.allefen.dilbar.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.allefen.dilbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.allefen.dilbar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.allefen.dilbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	 /**
	  * Written by the worker thread after a load or expand and by setCurrentPlaylist(); read by
	  * the static getter from any thread.
	  */
	 private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile mPlaylistFile;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Once set, it stays true for the life of this service instance, so later queued load or
	 * expand requests end as cancelled.
	 */
	private volatile boolean mCancelled; // All tasks have been cancelled
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager mBroadcastManager;

	/**
	 * Creates (but does not send) an intent to load a Playlist, for this
	 * service.
	 * 
	 * @param context
	 * @param sPlaylistFileName
	 * @return
	 */
	static Intent createLoadIntent(Context context, String sPlaylistFileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio417854_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sPlaylistFileName);
		// A max age of 0 skips the freshness check in loadPlaylist(); an intent without this extra
		// defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Don't check cache age -
														// anything will do
		return intent;
	}

	/**
	 * Loads a Playlist from a PlaylistFile
	 * 
	 * @return A playlist, or null if it wasn't loaded successfully
	 */
	private Playlist loadPlaylist(String sPlaylistFileName, long maxAgeMilliSecs) {

		mPlaylistFile = new Playlist.PlaylistFile();
		if (mPlaylistFile == null) {
			return null;
		}

		// BEGIN EXCEPTION HANDLER
		try {

			// Initialise the date of when the Playlist was loaded (now)
			long loadedMillis = System.currentTimeMillis();

			// Open the file
			mPlaylistFile.read(this, sPlaylistFileName);

			// Check it wasn't cancelled or failed while opening the file
			if (mPlaylistFile.isCancelled() || mPlaylistFile.hasFailed()) {
				if (mPlaylistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Abort if the playlist is not fresh enough
			long cacheAgeMillis = loadedMillis - mPlaylistFile.timestamp;
			// Only a positive max age turns on the check, so 0 or a negative value accepts a
			// cached file of any age.
			if (maxAgeMilliSecs > 0) {
				if (cacheAgeMillis < 0 || cacheAgeMillis > maxAgeMilliSecs) {
					// Cached version is not fresh enough
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// Load the playlist
			Playlist playlist = mPlaylistFile.getPlaylist(this);

			// We successfully loaded the Playlist
			setStatus(PlaylistStatus.FRESH);

			// Assign the playlist to the AudioService
			AudioService.onPlaylistLoaded(playlist);

			return playlist;

		} catch (FileNotFoundException fnf) {
			// File doesn't (yet) exist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			// Some other IO problem
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// END EXCEPTION HANDLER

		// Failed to load the Playlist
		return null;
	}

	/**
	 * Gets the status of the playlist, i.e. whether it is currently LOADING or
	 * EXPANDING, whether it's not been loaded or expanded yet, has error
	 * loading, has error expanding, has been CANCELLED_LOADING, CANCELLED_EXPANDING,
	 * has just been loaded and is FRESH, or has just been expanded.
	 * 
	 * This function is safe to call from any thread.
	 * 
	 * @param contextWrapper
	 *            the application/activity/service context
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws if the stored name matches no PlaylistStatus constant, so renaming
			// or removing a constant breaks stored values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the name prefix of this service's actions and broadcasts.
	 * 
	 * @return
	 */
	public static String getPrefix() {
		return "com.allefen.dilbar.Audio417854.PlaylistManager.";
	}

	/**
	 * Manually sets the "current Playlist" to the specified Playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the specified file
	 * 
	 * @param playlist
	 * @param sPlaylistFileName
	 */
	private void savePlaylist(Playlist playlist, String sPlaylistFileName) {

		// A null or empty name still leads to an ERROR broadcast; the file name extra is added
		// only when the name is not null.
		if (playlist == null || sPlaylistFileName == null || "".equals(sPlaylistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sPlaylistFileName, null);
			return;
		}

		// onDestroy() checks for SAVING so it won't cancel the file object while the save is in
		// progress.
		setStatus(PlaylistStatus.SAVING);
		mPlaylistFile = new Playlist.PlaylistFile(playlist);
		if (mPlaylistFile == null) {
			return;
		}

		// BEGIN EXCEPTION HANDLER
		try {

			// Save the Playlist
			mPlaylistFile.write(this, sPlaylistFileName);

			// Successfully saved
			setStatus(PlaylistStatus.SAVED);

			// Send success broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, sPlaylistFileName);
			mBroadcastManager.sendBroadcast(intent);
			return;

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// Report the saving error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(sPlaylistFileName, null);
		return;
	}

	/**
	 * Sets the status of the playlist and stores it in SharedPreferences, so
	 * that it can be read from other components.
	 * 
	 * @param playlistStatus
	 *            the new status of the playlist
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		mStatus = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows and readers in other components see it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent carrying the current status, and the file
	 * name and playlist id where known.
	 */
	private void broadcastError(String sPlaylistFileName,
			String sExpandedPlaylistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was set just before the call, so callers must call setStatus()
		// first.
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		if (sPlaylistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, sPlaylistFileName);
		}
		if (sExpandedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, sExpandedPlaylistId);
		}
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the currently loaded playlist.
	 * 
	 * This function is safe to call from any thread.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Default constructor, called by the Android system.
	 */
	public Audio417854_PlaylistManager() {
		super("Audio417854_PlaylistManager");
	}

	/**
	 * Called by the Android system when the service is created first
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the Android system when it destroys the service. Cancels any
	 * running load or expansion.
	 */
	@Override
	public void onDestroy() {
		// A file object left from an earlier load could still show opening or loading; this check
		// leaves it alone while saving.
		if (mStatus != PlaylistStatus.SAVING) { // Don't want to cancel if
												// saving playlist !
			if (mPlaylistFile != null) {
				if (mPlaylistFile.isRunning()) {
					mPlaylistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if (mPlaylistExpander != null) {
			if (mPlaylistExpander.isRunning()) {
				mPlaylistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call stopSelf().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) { // A new playlist is being
													// loaded

			setStatus(PlaylistStatus.LOADING);

			String sPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no max age extra, the cache must be at most one day old: 24*60*60*1000 =
			// 86,400,000 ms.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(long) (24 * 60 * 60 * 1000)); // Default to maximum age of
													// 1 day

			// Check sPlaylistFile was specified
			if (sPlaylistFileName == null || "".equals(sPlaylistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(sPlaylistFileName, null);
				return;
			}

			// Load the Playlist
			// If it isn't successful, loadedPlaylist will be null.
			Playlist loadedPlaylist = loadPlaylist(sPlaylistFileName,
					maxAgeMilliSecs);

			// The start service call might have been cancelled while
			// loading the playlist
			if (mCancelled || (mPlaylistFile != null && mPlaylistFile.isCancelled())
					|| (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(sPlaylistFileName, null);
				return;
			}

			if (loadedPlaylist == null) { // Load error
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
				bcastIntent.putExtra(EXTRA_FILENAME, sPlaylistFileName);
				mBroadcastManager.sendBroadcast(bcastIntent);
			} else { // Loaded

				if (loadedPlaylist != null) {
					// Send success broadcast
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					bcastIntent.putExtra(EXTRA_FILENAME, sPlaylistFileName);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);
					mBroadcastManager.sendBroadcast(bcastIntent);
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) { // Current playlist
															// needs to be
															// expanded

			setStatus(PlaylistStatus.EXPANDING);

			// Check that a loaded Playlist exists
			Playlist currentPlaylist = Audio417854_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sExpandedPlaylistId = currentPlaylist.id;

			// The following resIds point to sFiles, sTitles, sDescriptions and trackTypes string-arrays
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String sPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this check; savePlaylist() then rejects it and reports
			// ERROR_SAVING.
			boolean bSavePlaylistAfterExpand = (!"".equals(sPlaylistFileName) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			if (mCancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sExpandedPlaylistId);
				return;
			} else {
				if (currentPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {

						// Expand sFiles
						mPlaylistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						if (mPlaylistExpander != null) {

							String[] sFiles = resources
									.getStringArray(filesResId);
							String[] sTitles = resources
									.getStringArray(titlesResId);
							String[] sDescriptions = resources
									.getStringArray(descriptionsResId);
							String[] sTrackTypes = resources.getStringArray(trackTypesResId);
							
							// Copy the playlist's settings to the expander
							mPlaylistExpander.description = currentPlaylist.description;
							mPlaylistExpander.author = currentPlaylist.author;
							mPlaylistExpander.path = currentPlaylist.folder;
							mPlaylistExpander.language = currentPlaylist.language;
							mPlaylistExpander.ownerClassName = currentPlaylist.ownerClassName;

							expandedPlaylist = mPlaylistExpander.expand(sFiles,
									sTitles, sDescriptions, sTrackTypes).build();
						}
					}
				}
			}

			// A cancel during expansion overrides any result, so the current playlist stays
			// unchanged.
			if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sExpandedPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					// Send success broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers calling getCurrentPlaylist() see the
					// expanded playlist.
					Audio417854_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					mBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if (bSavePlaylistAfterExpand) {
					// Saving only runs after the EXPANDED broadcast, so the status moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					this.savePlaylist(expandedPlaylist, sPlaylistFileName);
				}
			} else {
				// Expanding playlist was unsuccessful
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sExpandedPlaylistId);
				return;
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			String sPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);

			// Save the currently loaded Playlist
			this.savePlaylist(currentPlaylist, sPlaylistFileName);

		} else if (ACTION_CANCEL_ALL.equals(action)) {
			// Nothing to do here (onStartCommand() handles cancelling)
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents
	 * are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as the intent arrives, ahead of intents still queued for
		// onHandleIntent(), so a cancel can stop work already running.
		if (intent != null && ACTION_CANCEL_ALL.equals(intent.getAction())) {
			mCancelled = true;
			if (mPlaylistFile != null) {
				mPlaylistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (mPlaylistExpander != null) {
				mPlaylistExpander.cancel();
			}
			// The cancel intent is still passed on to super and queued, where onHandleIntent()
			// ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
