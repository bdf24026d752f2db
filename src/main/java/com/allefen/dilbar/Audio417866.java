/*
 * Runs a track-list player screen. The playlist in the RecyclerView is either built straight from
 * resource arrays or, when expandable, loaded, expanded and saved through
 * Audio417866_PlaylistManager, whose results come back as local broadcasts. onStart binds to
 * AudioService and registers three receivers; onStop saves the playlist, unbinds and unregisters
 * them, so code that needs the player checks audioService for null. Buttons, list taps and
 * context-menu groups become intents for the player, cache, playlist or ringtone services, and
 * player broadcasts drive the seek bar, play/pause buttons, blinking time and title. Shuffle and
 * repeat modes persist in a private preferences file.
 */
package com.allefen.dilbar;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A music player with a list of audio tracks. The user selects a track to play and controls playback
 * with play, pause, previous and next buttons. Toggle buttons switch shuffle and repeat modes.
 */
public class Audio417866 extends AndromoActivity
		implements
			View.OnClickListener,
			AudioListAdapter.OnItemClickListener,
			AudioListAdapter.ContextMenuListener {

	private static boolean isEnabled = true;
	/**
	 * ParentChecker has no fields, so one static instance serves every instance of this screen;
	 * isParentReachable asks it on each call.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Song list
	protected RecyclerView recyclerView;
	/**
	 * Kept so savePlaybackState can read the first fully visible row and refreshPlaylistAdapter
	 * can scroll back to the stored one.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
	 * Saved under NeedRefreshAction so a recreated screen keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance, and the playlist broadcasts with the manager's loaded one, so code should read the
	 * field again rather than hold an old reference.
	 */
	private Playlist playlist;
	/**
	 * True when the track arrays go through the playlist manager instead of a direct build; it
	 * gates the save in onStop and the reload in onRestart, and is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the screen hands over a non-configuration instance and cleared at the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, index 0 is played as soon as both a playlist and the service are at hand;
	 * onServiceConnected or refreshPlaylistAdapter clears it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first has both the service and a playlist
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Broadcast receivers
	private SetRingtoneReceiver ringtoneReceiver; // For messages from SetRingtoneService
	private PlaylistManagerReceiver playlistReceiver; // For messages from PlaylistManager
	/**
	 * Cleared when the cache service disconnects so it does not outlive that connection.
	 */
	private CacheCallback pendingCallback;

	// For communication with SetRingtoneService, AudioService and the playlist manager
	private LocalBroadcastManager broadcastManager;

	// Synchronizes the cache states with the playlist and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs: doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Audio417866 activity;

		/**
		 * Walks every track and reconciles its cache entry with the file on disk and with the
		 * player. A pinned entry whose file is gone, or with caching off, is unpinned; a
		 * DOWNLOADED entry is pinned when its file exists and reset to NONE otherwise; with
		 * auto-download on, QUEUED downloadable files are queued again; with the player bound, the
		 * current track's status follows playback. The result tells onPostExecute whether any row
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile, and the task
			// reports no change.
			if ((currentPlaylist != null) && (this.activity.audioCacheService != null)) {
				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				// With the player bound, statuses also follow playback; the else branch below runs
				// only the pin and file checks.
				if (this.activity.audioService != null) {
					// A track counts as current only when the service plays this same playlist;
					// otherwise the empty item matches no track, so every PLAYING or STREAMING
					// entry gets STOPPED below.
					final boolean samePlaylist =
							this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
					final AudioItem currentItem = samePlaylist ?
							this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int numTracks = this.activity.playlist.size();
					// isCancelled is checked on each pass, so the cancel in onStop ends the walk
					// between tracks.
					for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String trackUri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isInCache(trackUri)) {
								final CacheItem cacheItem =
										this.activity.audioCacheService.getItem(trackUri);
								// A pinned entry stays pinned only while caching is on and its
								// file exists at the cache path.
								if (cacheItem.downloaded) {
									// If track is pinned but missing from cache, then unpin it
									if (!(cacheEnabled &&
											this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.audioCacheService.setDownloaded(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// An entry marked DOWNLOADED but not pinned is pinned when its
									// file is still there and caching is on, otherwise it drops
									// back to NONE; either way the row changed.
									if (cacheEnabled &&
											this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(trackUri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(trackUri,
												CacheItem.Status.NONE);
									}
									changed = true;
								}
								final CacheItem.Status status = cacheItem.status;
								// Example: with auto-download on, a QUEUED downloadable file track
								// is queued again, while a QUEUED live stream gets no download.
								if (autoDownload && (status == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (((status == CacheItem.Status.PLAYING) ||
										(status == CacheItem.Status.STREAMING)) &&
										(!samePlaylist || !isCurrentTrack)) {
									// If not current playing track, then stop
									this.activity.audioCacheService.setStatus(trackUri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status is set from the player: playing a stream
							// gives STREAMING, playing anything else gives PLAYING, paused gives
							// PAUSED, and any other player state skips the write through the
							// continue.
							if (samePlaylist && isCurrentTrack) {
								CacheItem.Status newStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									}
									else {
										newStatus = CacheItem.Status.PLAYING;
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								this.activity.audioCacheService.setStatus(trackUri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the player only the pin and file checks run; a pinned track whose
					// file still exists, and an unpinned entry not marked DOWNLOADED, are the
					// cases that continue without counting a change.
					final int numTracks = this.activity.playlist.size();
					for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String trackUri = item.uri;
							if (this.activity.audioCacheService.isInCache(trackUri)) {
								final CacheItem cacheItem =
										this.activity.audioCacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									// If track is pinned but missing from cache, then unpin it
									if (cacheEnabled &&
											this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(trackUri, false);
								}
								else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled &&
											this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(trackUri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(trackUri,
												CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can read it back from the untyped result.
			return new Boolean(changed);
		}

		/**
		 * Nothing to undo: every write went straight to the cache service, and a cancelled run
		 * never reaches the redraw.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// The list is redrawn only for a run that finished uncancelled and changed at least
			// one entry, and only while the recycler view still exists.
			if (!isCancelled() && changed && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter =
						this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * onStop cancels this task and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info
	TrackInfoTask pendingTask;
	/**
	 * URI whose stream-server lookup failed last; when an item's URI equals it, dialog 3 skips the
	 * fetch and shows empty details. Volatile for reads and writes from different threads, and
	 * saved across recreation.
	 */
	volatile String lastFailedUrl;
	/**
	 * Item whose info is being looked up; saved under GettingTrackInfo so a recreated screen knows
	 * a lookup was pending, and cleared by cancelGetTrackInfo and showShoutcastDetails.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Texts of the track info dialog; they are saved across recreation so onPrepareDialog can
	 * refill dialog 2 after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description is filled.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to show; onPrepareDialog fills nothing when it is false, and
	 * both the OK button and cancelling clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and searched for its text fields
	 * and scroll view afterwards.
	 */
	private View trackInfoView;

	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked to start before the menu item exists;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressStartPending;

	// Status text
	private String statusText;

	// Progress
	private TextView trackTitleView;
	/**
	 * Play and pause are looked up lazily and kept, because updatePlayPauseButtons toggles their
	 * visibility on every state change.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * -1 means not read yet; onCreate fills it from the theme once, and it is passed to
	 * AppUtils.getAppName for the share fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Tint for the controls and for active mode indicators; applyThemeColors replaces it with the
	 * toolbar theme's text colour or the colour it is given.
	 */
	private int themeColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColors makes it the disabled
	 * shade of themeColor when a toolbar theme is set.
	 */
	private int defaultIconColor = -536870913;

	// Player service
	private boolean serviceBound = false;
	/**
	 * Set once bindService has been called, so onStart does not bind again before the connection
	 * callback arrives; onStop resets it with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; it outlives an unbind, so
	 * service calls check it for null rather than serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver; // For messages from AudioService
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Cache service
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	// Feature flags
	private boolean showRingtoneMenu = true;
	/**
	 * All menu features are on; onCreateItemContextMenu adds an entry and onContextItemSelected
	 * acts on it only while its flag is true.
	 */
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// State of the blinking current time view
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation of the default display when onCreate ran, -1 when no display was found.
	 */
	private int lastRotation = -1;

	// Pending set-as request: request code and clicked track index
	private int pendingRequestCode = -1;
	/**
	 * -1 in both means no set-as request waits. A finished request, a permission result, a refused
	 * settings screen, and No or cancel in either dialog reset both.
	 */
	private int pendingTrackIndex = -1;

	// Show a toast
	private Toast toast = null;

	// Player service connection
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, then reconciles playlists. If
		// the service holds a non-empty playlist that is the same as this screen's, the screen
		// adopts the service's instance so both share index and state; if it holds none or an
		// empty one, it gets this screen's playlist. A pending auto-play then starts.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The later null checks on audioService cover a binder whose reference yields null.
			Audio417866.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			Audio417866.this.serviceBound = true;
			Audio417866.this.updatePlaybackUi();
			if ((Audio417866.this.audioService != null) &&
					Audio417866.this.isPlayingCurrentPlaylist() &&
					(Audio417866.this.audioService.getState() == AudioService.State.Paused)) {
				// A paused player gets the blinking time at once instead of waiting for the next
				// state broadcast.
				Audio417866.this.startBlinking();
			}
			if ((Audio417866.this.playlist != null) && (Audio417866.this.audioService != null)) {
				final Playlist currentPlaylist =
						Audio417866.this.audioService.getPlaylist();
				if ((currentPlaylist != null) &&
						(currentPlaylist.size() != 0)) {
					// A different non-empty playlist in the service is left alone; only the same
					// playlist is adopted.
					if (Audio417866.this.playlist.isSame(currentPlaylist)) {
						Audio417866.this.playlist = currentPlaylist;
						Audio417866.this.audioService.startPosition = 0;
						Audio417866.this.audioService.setResumePending(false);
						final AudioListAdapter adapter =
								(AudioListAdapter)Audio417866.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					Audio417866.this.audioService.setPlaylist(Audio417866.this.playlist);
					Audio417866.this.audioService.startPosition = 0;
					Audio417866.this.audioService.setResumePending(false);
				}
				// An explicit track from the intent takes precedence over the generic pending
				// auto-play, which plays index 0.
				if (Audio417866.this.autoPlayTrack >= 0) {
					Audio417866.this.playTrackAt(Audio417866.this.autoPlayTrack);
					Audio417866.this.autoPlayTrack = -1;
					Audio417866.this.autoPlayPending = false;
				}
				else if (Audio417866.this.autoPlayPending) {
					Audio417866.this.playTrackAt(0);
					Audio417866.this.autoPlayPending = false;
				}
			}
			// The icons read the persisted modes, so they are right even when no playlist was
			// reconciled above.
			Audio417866.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so
			// callers still check the service's own state.
			Audio417866.this.serviceBound = false;
		}
	};

	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at the shared audio_cache.dat, then asks it to load this
			// screen's own file through loadIfNotFound.
			Audio417866.this.audioCacheService =
					(AudioCacheService)((LocalBinder)service).serviceRef.get();
			Audio417866.this.cacheServiceBound = true;
			Audio417866.this.audioCacheService.switchCurrent("audio_cache.dat");
			Audio417866.this.audioCacheService.loadIfNotFound("Audio417866_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The service reference itself is kept; only the bound flag and the pending callback
			// go.
			Audio417866.this.cacheServiceBound = false;
			Audio417866.this.pendingCallback = null;
		}
	};

	// Blinks the current time view
	private BlinkTimer blinker =
			new BlinkTimer(new Runnable() {
				// Each tick flips the current-time view between visible and invisible;
				// stopBlinking ends the ticks and leaves the view visible.
				@Override
				public final void run() {
					if (Audio417866.this.currentTimeView != null) {
						Audio417866.this.currentTimeView.
								setVisibility((Audio417866.this.blinkVisible ?
								View.VISIBLE : View.INVISIBLE));
						Audio417866.this.blinkVisible = !Audio417866.this.blinkVisible;
					}
				}
			});

	// Current track progress updater
	private Runnable progressUpdater;
	{
		// Refreshes the seek bar and time once, then reposts itself every second while the service
		// reports playing, so the chain ends by itself when playback stops or pauses. It also ends
		// once onStop nulls seekBar or onDestroy nulls audioService.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio417866.this.audioService == null) {
					return;
				}
				if (Audio417866.this.seekBar == null) {
					return;
				}
				final int currentPos =
						Audio417866.this.audioService.getCurrentPosition();
				// -1 means the service has no position; the time shows 0:00 and the bar clamps the
				// -1 progress to its minimum.
				if (currentPos != -1) {
					Audio417866.this.seekBar.setProgress(currentPos);
					Audio417866.this.setCurrentTimeText(formatTime(currentPos));
				}
				else {
					Audio417866.this.seekBar.
							setProgress(currentPos);
					Audio417866.this.setCurrentTimeText("0:00");
				}
				// postDelayed on the seek bar ties the next tick to that view's message queue.
				if (Audio417866.this.audioService.isPlaying()) {
					Audio417866.this.seekBar.postDelayed(this, 1000L);
				}
			}
		};
	}

	// Shared preferences
	private SharedPreferences getSettingsPrefs() {
		// Private file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives elsewhere,
		// in the activity's own getPreferences file.
		return this.getSharedPreferences("com.allefen.dilbar.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the persisted mode with OFF as default. getSharedPreferences does not return null, so
	 * the fallbacks to the playlist or the service below are reached only if the lookup yields no
	 * mode; a stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = this.getSettingsPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			final String repeatName = prefs.
					getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode: the persisted mode, SEQUENTIAL by default, with playlist and
	 * service fallbacks behind it; a stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = this.getSettingsPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			final String shuffleName = prefs.
					getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Event name for analytics
	private static String getEventName() {
		// Lowercases the screen type, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	// Title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio417866_activity_title);
	}

	// Type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Parent reachability
	@Override
	protected boolean isParentReachable() {
		// The style string does not change the answer; the screen has a parent only when a class
		// name from activity_000_classes names another declared activity of this app.
		return parentChecker.isReachable(this, "material");
	}

	// Class names from parent class to home
	@Override
	public String[] getParentClassNamesArray() {
		// Listed from the direct parent up to home; ParentChecker uses the first entry that
		// resolves.
		String parentClassNamesArray[] =
				this.getResources().
						getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Format currently playing text
	private String formatCurrentlyPlaying(AudioItem item) {
		// Builds the share text from tags: title, then a parenthesised list of whichever of
		// artist, album and year are non-empty, then the URI when shareable. Example: title Song,
		// no artist, album Live, year 1999 gives Song (Live, 1999). An untitled item falls back to
		// its bare URI, and the whole text is wrapped in the listening_to format.
		String text = "";
		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				text = title;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				// The parentheses appear only when at least one tag exists, so a title alone stays
				// bare.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						}
						else if (hasYear) {
							text += year;
						}
					}
					text += ")";
				}
				// A shareable URI is appended after one space, for example Song (Live, 1999)
				// followed by the stream address.
				if (item.isUrlShareable()) {
					if (text.length() > 0) {
						text += ' ';
					}
					text += item.uri;
				}
			}
			else {
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in the onSaveInstanceState method. Otherwise it is
	 *            null.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		// The base onCreate calls setContentView() and sets up the action bar, so the views looked
		// up below already exist.
		super.onCreate(savedState);

		// Obtain a local broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up toolbar
		this.setToolbarTitle(R.string.Audio417866_activity_title);
		// The control bar lives in a stub that is inflated here with the music_controls layout.
		final ViewStub controlStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with the id from its own layout file, which
			// onToolbarSwatchReady looks up as music_controls.
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Set up player buttons
		if (this.playButton == null) {
			// A button already found is reused; each one found gets this activity as its click
			// listener, and onClick dispatches on the view id.
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the RecyclerView to display the audio sources.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// recyclerView is used without null checks in many places below, so the layout must
		// contain R.id.recycler.
		this.recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Read once per instance; -1 marks the value as not yet read.
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAccentColor(this);
		}

		// Restore state
		boolean trackInfoPending;
		// Restores lookup and dialog state. A saved GettingTrackInfo item also counts as a pending
		// dialog, which later forces a fresh playlist load.
		if (savedState != null) {
			trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastFailedUrl = savedState.getString("LastBad7Html");
			this.pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			// A lookup in flight at shutdown counts the same as an open dialog for the load
			// decision below.
			if (this.pendingTrackItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.
					getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			if (this.statusText != null) {
				// Restoring the status text also pushes it into the title view, so the title is
				// right before any broadcast arrives.
				this.setTrackTitle(this.statusText);
			}
			this.progressStartPending = savedState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// Process intent
		final Intent intent = this.getIntent();
		if (intent != null) {
			// Get track number to play
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// Load or build the playlist
		if (!Audio417866_PlaylistManager.isSavingOrExpanding(this)) {
			// With no save or expansion running, the type and file arrays decide the path: an
			// expandable playlist loads from the manager's JSON file, any other is built from
			// resources right here.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio417866_track_types,
					R.array.Audio417866_track_files);
			// The refresh action is offered only for expandable playlists, since it re-runs the
			// expansion.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// With no track info dialog to restore, a saved playlist up to one day old is
				// reused; otherwise max age 0 forces a fresh load.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Builds the playlist synchronously from the four resource arrays, with the
				// persisted shuffle and repeat modes and the class name as both id and owner, then
				// shows it at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio417866/playlist_850936_686881_417866";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Audio417866_track_files,
						R.array.Audio417866_track_titles,
						R.array.Audio417866_track_descriptions,
						R.array.Audio417866_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = this.getShuffleMode();
				tracksExpander.repeatMode = this.getRepeatMode();
				tracksExpander.id = this.getClass().getName();
				tracksExpander.ownerClassName = this.getClass().getName();
				this.playlist = tracksExpander.build();
				this.refreshPlaylistAdapter();
			}
		}
		else {
			// A save or expansion is already running, and its broadcast will deliver the playlist.
			// Only a fresh start recomputes expandability; a recreated screen restored both flags
			// from the saved state.
			if (savedState == null) {
				this.needRefreshAction = this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio417866_track_types,
						R.array.Audio417866_track_files);
			}
			// The menu does not exist yet at this point, so startRefreshSpinner only sets
			// progressStartPending, and onCreateOptionsMenu starts the spinner later.
			if (Audio417866_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// Hardware volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad banners
		AdManager.loadContentAd(this,
				(LinearLayout)this.findViewById(R.id.contentAdLayout));

		// The display may be missing, in which case lastRotation stays -1.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the tint from the toolbar theme; onToolbarSwatchReady
		// applies colours again after onPostCreate.
		this.applyThemeColors(-1);
	}

	// Set up the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With the share action on, it is shown in the bar with its icon; with it off, the item is
		// removed from the menu.
		if (this.showShareAction) {
			MenuItem shareAction =
					menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and its reference lets
		// startRefreshSpinner expand it later. A start requested before the menu existed is
		// honoured now.
		if (this.needRefreshAction) {
			this.refreshMenuItem =
					menu.findItem(R.id.refresh);
			if (this.progressStartPending) {
				this.startRefreshSpinner();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base adds no items of its own and returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Respond to user's menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items change the mode but leave handled false, so they also reach the base
		// class, which consumes only the Up button.
		boolean handled = false; // Did this method handle the selection?

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat items take effect and count as handled only while a playlist exists.
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					// Stop goes to the service as an intent, so the service handles it even if
					// this screen stops right after.
					Intent stopIntent = new Intent(this.audioService.getStopAction());
					stopIntent.setClass(this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Refresh first saves the list position and player state, then rebuilds the playlist
			// from resources through the manager, which saves it afterwards and starts the
			// spinner.
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The share text prefers what the prepared player reports, adding the current item's
			// URI when shareable; without a prepared player it describes the playlist's current
			// item; with neither, it names the app.
			case R.id.share: {
				String linkText = "";
				if ((this.audioService != null) && (this.audioService.isPrepared())) {
					final String title = this.audioService.getNowPlayingText();
					// no_track is the placeholder title, so it is not worth sharing.
					if ((title != null) && (title.length() > 0) &&
							!title.equals(this.getString(R.string.no_track))) {
						linkText = this.getString(R.string.listening_to, title);
					}
					final AudioItem nowPlayingItem = this.audioService.getCurrentItem();
					if ((nowPlayingItem != null) &&
							(nowPlayingItem.isUrlShareable())) {
						if (linkText.length() > 0) {
							linkText += ' ';
						}
						linkText += nowPlayingItem.uri;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					linkText = this.formatCurrentlyPlaying(this.playlist.getCurrentItem());
				}
				// An empty text falls back to the listening_to format with the app's label.
				if (linkText.length() == 0) {
					linkText = this.getString(R.string.listening_to,
							AppUtils.getAppName(this, this.accentColor));
				}
				Intent shareIntent =
						new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		// Find out if AndromoActivity handles this menu item
		if (!handled) {
			// Unhandled items go to the base class, which navigates Up for the home button and
			// consumes nothing else.
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	// Respond to context menu selection
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Get the item the user pressed
		final int clickedItemIndex = menuItem.getItemId();

		// Was a menu item actually selected?
		if (clickedItemIndex == -1) {
			// -1 is not a list position, so the base class gets the item.
			return super.onContextItemSelected(menuItem);
		}
		// The item id is the row position passed by onCreateItemContextMenu, and the group id
		// picks the action.
		switch (menuItem.getGroupId()) {
			// Set-as needs write-settings access first; without it the request and index are
			// parked and the user is asked to open system settings, and onActivityResult resumes
			// from there. Groups 2 and 3 follow the same path.
			case 1: { // Set as ringtone
				if (this.showRingtoneMenu) {
					if (this.canWriteSettings()) {
						this.requestSetAsPermission(1, clickedItemIndex);
					}
					else {
						this.requestWriteSettingsPermission(1, clickedItemIndex);
					}
				}
				break;
			}
			case 2: { // Set as notification sound
				if (this.showNotificationMenu) {
					if (this.canWriteSettings()) {
						this.requestSetAsPermission(2, clickedItemIndex);
					}
					else {
						this.requestWriteSettingsPermission(2, clickedItemIndex);
					}
				}
				break;
			}
			case 3: { // Set as alarm sound
				if (this.showAlarmMenu) {
					if (this.canWriteSettings()) {
						this.requestSetAsPermission(3, clickedItemIndex);
					}
					else {
						this.requestWriteSettingsPermission(3, clickedItemIndex);
					}
				}
				break;
			}
			case 4: { // Share
				// A missing playlist or item is reported by toast, and no share sheet opens.
				if (this.showShareMenu) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem item =
								this.playlist.getItem(clickedItemIndex);
						if (item != null) {
							String linkText = this.formatCurrentlyPlaying(item);
							if (linkText.length() == 0) {
								linkText = this.getString(R.string.listening_to,
										AppUtils.getAppName(this, this.accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			}
			// Remembers the item and shows progress dialog 3; onPrepareDialog starts the actual
			// lookup for it.
			case 6: { // Track info
				if (this.playlist != null) {
					final AudioItem item =
							this.playlist.getItem(clickedItemIndex);
					if (item != null) {
						item.type.isLiveStream();
						this.pendingTrackItem = item;
						this.showDialog(3); // Track info progress
					}
				}
				break;
			}
			// Builds a pending intent that will start AudioService on this track of this playlist,
			// and a second one that lets the service reload the playlist from its JSON file. The
			// cache service's download gets them, or, without the cache service, a DOWNLOAD intent
			// with autoplay carries them.
			case 11: { // Download and play
				if (this.playlist != null) {
					final AudioItem item =
							this.playlist.getItem(clickedItemIndex);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each pending intent gets its own request code, so creating one does not
						// replace an earlier pending intent built from an equal intent.
						final int requestCode = IdGenerator.nextRequestCode();
						final Playlist currentPlaylist = this.playlist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.allefen.dilbar.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX",
								clickedItemIndex);
						playIntent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_MANAGER_PREFIX",
								Audio417866_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.allefen.dilbar.extra.TITLE", title);
						}
						// Reloading from the same JSON file as loadPlaylist lets the service
						// rebuild this playlist without this screen.
						Intent loadIntent = Audio417866_PlaylistManager.
								createLoadIntent(this, "Audio417866_playlist.json");
						playIntent.putExtra("com.allefen.dilbar.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextRequestCode(),
								loadIntent, 0));
						PendingIntent autoplayIntent =
								PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service held the download starts through it directly;
							// otherwise the service is started with an intent that carries the
							// same data.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(item.uri,
										false, true, autoplayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.allefen.dilbar.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.allefen.dilbar.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								this.startService(downloadIntent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a plain download of a file track; live streams and non-downloadable items are
			// ignored.
			case 12: { // Download file
				if (this.playlist != null) {
					final AudioItem item =
							this.playlist.getItem(clickedItemIndex);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						final String uriString = item.uri;
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(uriString);
						}
						else {
							Intent downloadIntent = new Intent("com.allefen.dilbar.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.allefen.dilbar.extra.FROM_URI",
									uriString);
							downloadIntent.putExtra("com.allefen.dilbar.extra.AUTOPLAY",
									false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Cancelling a download works only through a held cache service; without it the
			// request is dropped.
			case 13: {
				if ((this.audioCacheService != null) &&
						(this.playlist != null)) {
					final AudioItem item =
							this.playlist.getItem(clickedItemIndex);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Both play groups play the clicked row, as a list tap does.
			case 14:
			case 15: { // Play
				this.playTrackAt(clickedItemIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the clicked row is the current track of the playlist
			// the service is playing; other rows do nothing.
			case 16: { // Pause track
				if ((this.audioService != null) && (this.playlist != null)) {
					final boolean isCurrentTrack = this.playlist.
							isSame(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(clickedItemIndex);
					if (isCurrentTrack) {
						this.audioService.startPosition = 0;
						this.audioService.setResumePending(false);
						final Intent pauseIntent =
								new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;
			}
			case 17: { // Stop track
				if ((this.audioService != null) && (this.playlist != null)) {
					final boolean isCurrentTrack = this.playlist.
							isSame(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(clickedItemIndex);
					if (isCurrentTrack) {
						this.audioService.startPosition = 0;
						this.audioService.setResumePending(false);
						final Intent stopIntent =
								new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;
			}
			// The current track is sought to 0; for any row, a held cache service also has its
			// stored progress reset to 0, and the list is redrawn to show it.
			case 18: { // Rewind track to the start
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean changed = false;
					final boolean isCurrentTrack = this.playlist.
							isSame(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(clickedItemIndex);
					if (isCurrentTrack) {
						this.audioService.startPosition = 0;
						this.audioService.setResumePending(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(clickedItemIndex),
									0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(clickedItemIndex),
								0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter =
								this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached file, through the cache service when held or with a DELETE intent
			// otherwise.
			case 19: { // Delete download
				if (this.playlist != null) {
					final AudioItem item =
							this.playlist.getItem(clickedItemIndex);
					if (item != null) {
						final String uriString = item.uri;
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(uriString);
						}
						else {
							Intent deleteIntent = new Intent("com.allefen.dilbar.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.allefen.dilbar.extra.FROM_URI",
									uriString);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		// Every listed group counts as handled, even when its guard skipped the action.
		return true;
	}

	// Load ad when page is fully loaded
	@Override
	public void onDelayedAdLoad() {
		// The base onPostCreate posts this after the first layout pass unless the screen is
		// finishing; it loads the content ad into the same layout onCreate used.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen. If access is now granted the parked request moves on to the storage-permission
		// step; otherwise it is dropped.
		if (requestCode == 50) {
			// The user's choice for Write System Settings is returned here
			if (this.canWriteSettings()) {
				// Perform pending set-as permission request now
				if ((this.pendingRequestCode != -1) &&
						(this.pendingTrackIndex != -1)) {
					this.requestSetAsPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android 6 the write-settings permission is granted at install, so no runtime check
	 * applies.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Parks the request, then asks whether to open the system write-settings screen. Yes opens it
	 * with request code 50; No or cancelling clears the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: { // Yes button
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package data URI opens the write-settings page for this app.
						intent.setData(Uri.parse("package:com.allefen.dilbar"));
						Audio417866.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: // No button
					default: {
						Audio417866.this.pendingRequestCode = -1;
						Audio417866.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio417866.this.pendingRequestCode = -1;
				Audio417866.this.pendingTrackIndex = -1;
			}
		};
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
				callback, cancelCallback);
	}

	/**
	 * Second step of set-as. With storage permission the sound is set at once; without it a
	 * rationale dialog or a direct request follows, using 1, 2 or 3 as the permission request code
	 * so onRequestPermissionsResult knows the type.
	 */
	private void requestSetAsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: { // Yes button
								// The parked request code doubles as the permission request code,
								// which onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio417866.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio417866.this.pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: // No button
							default: {
								Audio417866.this.pendingRequestCode = -1;
								Audio417866.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio417866.this.pendingRequestCode = -1;
						Audio417866.this.pendingTrackIndex = -1;
					}
				};
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
						callback, cancelCallback);
			}
			else {
				// Without a rationale to show, the system permission prompt opens directly.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
			switch (requestCode) {
				case 1: {
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The request is done, so nothing stays parked.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String prompt,
			DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener cancelCallback) {
		// Both buttons share one listener, which tells them apart by its which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder.
				setMessage(prompt).
				setPositiveButton(android.R.string.yes, callback).
				setNegativeButton(android.R.string.no, callback).
				setOnCancelListener(cancelCallback).
				create();
		alertDialog.show();
	}

	/**
	 * Request codes 1 to 3 match the set-as type, and an empty grantResults, as on a dismissed
	 * request, counts as denied. The parked request is cleared on every path, the default one
	 * included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1: { // Set as ringtone
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // Set as notification
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // Set as alarm
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	// Apply the toolbar theme colors to the player controls; -1 selects the theme's own color
	private void applyThemeColors(int themeColor) {
		// With -1 the tint comes from the toolbar theme's text colour; if the theme attribute is
		// unset, the previous themeColor stays.
		if (themeColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				final Context toolbarThemedContext = ThemeUtils.wrapTheme(this, themeId);
				themeColor = ThemeUtils.getTextColor(toolbarThemedContext);
				this.themeColor = themeColor;
			}
		}
		else {
			this.themeColor = themeColor;
		}
		// Starts equal to themeColor and becomes its disabled shade when a toolbar theme is set.
		this.defaultIconColor = this.themeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			final Context toolbarThemedContext = ThemeUtils.wrapTheme(this, themeId);
			this.defaultIconColor = ThemeUtils.getDisabledColor(toolbarThemedContext,
					this.themeColor);
		}
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleTextView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.themeColor);
		}
		final TextView currentTimeTextView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.themeColor);
		}
		final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the inactive colour here; updateTheme follows with updateModeIcons to
		// retint an active mode.
		final ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeTextView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.themeColor);
		}
	}

	// Start the refresh action animation, or remember to start it once the action exists
	private void startRefreshSpinner() {
		// progressStartPending is saved as StartProgressWhenActionReady, so a start queued here
		// survives recreation.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressStartPending = false;
		}
		else {
			this.progressStartPending = true;
		}
	}

	// Stop the refresh action animation
	private void stopRefreshSpinner() {
		// Also drops a queued start, so a spinner requested before the menu existed does not
		// appear later.
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressStartPending = false;
	}

	// Save-state constants
	private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
	/**
	 * Keys for onSaveInstanceState; onCreate reads the same literal strings rather than these
	 * constants, so changing a key means changing it in both places.
	 */
	private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	/**
	 * Stored under this literal key; onCreate reads the same string back.
	 */
	private static final String LAST_FAILED_URL_STATE = "LastBad7Html";
	private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
	private static final String PROGRESS_STATE = "StartProgressWhenActionReady";
	private static final String REFRESH_STATE = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_STATE = "StatusText";

	// Save the state of the activity in case the activity is shut down
	// after this method exits and before another activity's onCreate().
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The base saves the view hierarchy and managed dialogs before the screen's own fields are
		// added.
		super.onSaveInstanceState(outState);

		// Save information required to re-construct the activity if it is re-initialized.
		if (this.pendingTrackItem != null) {
			// Saved only while a lookup runs; on restore its presence marks a pending lookup.
			outState.putParcelable(Audio417866.GETTING_TRACK_INFO_STATE,
					this.pendingTrackItem);
		}
		outState.putString(Audio417866.LAST_FAILED_URL_STATE,
				this.lastFailedUrl);
		outState.putBoolean(Audio417866.SHOWING_TRACK_INFO_STATE,
				this.showingTrackInfo);
		// The scroll offset is captured only while dialog 2 shows; otherwise no offset is saved
		// and the restore reads 0.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			final View scrollView = this.trackInfoView.
					findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(Audio417866.TRACK_INFO_SCROLL_Y_STATE,
						this.trackInfoScrollY);
			}
		}
		outState.putString(Audio417866.TRACK_INFO_TITLE_STATE,
				this.trackInfoTitle);
		outState.putString(Audio417866.TRACK_INFO_ALBUM_STATE,
				this.trackInfoAlbum);
		outState.putString(Audio417866.TRACK_INFO_ARTIST_STATE,
				this.trackInfoArtist);
		outState.putString(Audio417866.TRACK_INFO_YEAR_STATE,
				this.trackInfoYear);
		outState.putString(Audio417866.TRACK_INFO_SHOUTCAST_STATE,
				this.trackInfoShoutcast);
		outState.putString(Audio417866.TRACK_INFO_DESCRIPTION_STATE,
				this.trackInfoDescription);
		outState.putBoolean(Audio417866.PROGRESS_STATE,
				this.progressStartPending);
		outState.putBoolean(Audio417866.REFRESH_STATE,
				this.needRefreshAction);
		outState.putBoolean(Audio417866.PLAYLIST_EXPANDABLE_STATE,
				this.playlistExpandable);
		outState.putString(Audio417866.STATUS_TEXT_STATE,
				this.statusText);
	}

	// Pause activity in response to system
	@Override
	protected void onPause() {
		// Saves the list position, player state and current index each time the screen leaves the
		// foreground, so refreshPlaylistAdapter can scroll back later.
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Start activity in response to system
	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start so a changed preference applies when the screen comes back.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; bindRequested blocks a second bind while the first connection is
		// pending. BIND_AUTO_CREATE starts the service if it is not running.
		if (!this.serviceBound &&
				!this.bindRequested) {
			this.bindRequested = true;
			final Intent playIntent =
					new Intent("com.allefen.dilbar.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
			this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up broadcast receiver for audio service
		if (this.audioServiceReceiver == null) {
			// Receivers are created only when absent, since onStop nulls them; all go through the
			// local broadcast manager, so only in-app broadcasts arrive.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.allefen.dilbar.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.allefen.dilbar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.allefen.dilbar.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.allefen.dilbar.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.allefen.dilbar.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver =
					new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up broadcast receiver for ringtone
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.allefen.dilbar.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.allefen.dilbar.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Set up broadcast receiver for playlist management
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update UI
		this.updatePlaybackUi();
	}

	// Stop all active async tasks when activity is shut down
	@Override
	protected void onDestroy() {
		// Cancels a running lookup so its results find no pending task, then drops the service
		// reference that progressUpdater and the receivers check.
		this.cancelGetTrackInfo();
		this.audioService = null;
		super.onDestroy();
	}

	// Stop activity in response to system
	@Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist unless it is already being saved
		if (this.playlistExpandable &&
				!Audio417866_PlaylistManager.isSavingOrExpanding(this)) {
			// A running save or expansion already writes the file, so a second save is not
			// started.
			this.savePlaylist();
		}

		// Stop cache sync task
		if (this.cacheSyncTask != null) {
			// cancel(true) may interrupt the worker; the loop in doInBackground also checks
			// isCancelled between tracks.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind from the player service
		if (this.serviceBound) {
			// onServiceDisconnected is not called for an explicit unbind, so both flags are
			// cleared here and the next onStart binds again.
			this.unbindService(playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// Stop receiving broadcasts
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		// Release player UI
		this.trackTitleView = null;
		// A null seekBar ends the progressUpdater chain at its next tick; the views are looked up
		// again when needed.
		this.seekBar = null;

		// Stop refresh spinner animation
		this.stopRefreshSpinner();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no colour was read, and the control bar keeps its background; the text colour
		// is applied either way, -1 meaning take it from the toolbar theme.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// Reapplying the tints leaves both mode indicators dimmed until updateModeIcons runs
		// again.
		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Hand the loaded playlist to the player service, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives the service the new playlist. If the service's playlist no longer matches this
		// screen's but is the same playlist as the new one, the new copy takes over the current
		// index; a service playing a different playlist is left untouched.
		if ((this.audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.trace();
				// Called after this.playlist was set to newPlaylist, so this branch runs when the
				// service's copy no longer matches the new one.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 3 still holds the item being played, so the new list
					// gets index 3; if that slot holds another item, the played item is found in
					// the new list by item, then by URI, and an index the new list rejects leaves
					// its own index unchanged.
					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player state, which savePlaybackState later stores under
				// playerState.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service holds no playlist yet, which hands it this one.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	// Set up, initiate loading of the playlist
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver. onCreate passes 0 when a track info dialog must be restored,
		// and one day otherwise.
		final Intent playlistIntent =
				new Intent("com.allefen.dilbar.Audio417866.PlaylistManager.action.LOAD", null, this,
				Audio417866_PlaylistManager.class);
		playlistIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME",
				"Audio417866_playlist.json");
		playlistIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		this.startService(playlistIntent);
	}

	// Set up, initiate saving of the playlist
	private void savePlaylist() {
		// The playlist travels through the manager's static current playlist, not the intent, so
		// it is set before the service starts.
		final Intent playlistIntent =
				new Intent("com.allefen.dilbar.Audio417866.PlaylistManager.action.SAVE", null, this,
				Audio417866_PlaylistManager.class);
		playlistIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME",
				"Audio417866_playlist.json");
		Audio417866_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(playlistIntent);
	}

	// Format time string
	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	// Does the cached file exist?
	private boolean isCachedFileAvailable(String filename) {
		// False without a cache service or a file name; otherwise it checks whether the file
		// exists at the path the cache service gives for it.
		return (this.audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
				new File(this.audioCacheService.getCachedFilePath(filename)).exists();
	}

	// Is the URI different from the last one whose info could not be read?
	private boolean differsFromLastFailedUrl(String uri) {
		// A null URI counts as not differing, so no server fetch starts for it.
		return (uri != null) && !uri.equals(this.lastFailedUrl);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void stopBlinking() {
		// The time view must exist before stopping, so the visibility can be restored in the same
		// step.
		if ((this.blinker != null) &&
				(this.currentTimeView != null)) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Looked up here too, because onStop drops the seek bar reference.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	// Set the text in the total time text box
	private void setTotalTimeText(String text) {
		// Looked up lazily and kept; an absent view makes the call do nothing.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.
					findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	// Set the text in the current time text box
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.
					findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is about to be recreated for a configuration change.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Got a broadcast from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen mirrors the service
			// only while it plays this playlist.
			if (!Audio417866.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.allefen.dilbar.broadcast.STATE_CHANGED".equals(action)) {
				// A missing STATE extra or an unknown name makes valueOf throw.
				final String stateExtra = intent.getStringExtra("com.allefen.dilbar.extra.STATE");
				intent.getIntExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
				AudioService.State state =
						AudioService.State.valueOf(stateExtra);
				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking, and
					// resets the bar and time to zero.
					case Preparing:
						if (Audio417866.this.audioService != null) {
							Audio417866.this.setTrackTitle(Audio417866.this.audioService.getNowPlayingText());
						}
						Audio417866.this.updatePlayPauseButtons(true);
						Audio417866.this.stopBlinking();
						if (Audio417866.this.seekBar != null) {
							Audio417866.this.seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and buttons, and a title other than no_track is
					// cleared to empty.
					case Stopped:
						Audio417866.this.resetSeekBar();
						Audio417866.this.updatePlayPauseButtons(false);
						Audio417866.this.stopBlinking();
						if ((Audio417866.this.statusText != null) &&
								!Audio417866.this.statusText.equals(Audio417866.this.
								getString(R.string.no_track))) {
							Audio417866.this.setTrackTitle("");
						}
						break;
					// Playing reruns the full refresh, which also restarts the progress updater.
					case Playing:
						Audio417866.this.updatePlaybackUi();
						Audio417866.this.updatePlayPauseButtons(true);
						Audio417866.this.stopBlinking();
						break;
					// Paused shows the play button and blinks the frozen time.
					case Paused:
						Audio417866.this.updatePlayPauseButtons(false);
						Audio417866.this.startBlinking();
						break;
					default:
						break;
				}
				// Each state change redraws the list so the row icons follow playback.
				final RecyclerView.Adapter adapter =
						Audio417866.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.allefen.dilbar.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time to the position the service reports, 0 when the extra is
				// missing.
				if (Audio417866.this.seekBar != null) {
					final int currentPosition = intent.
							getIntExtra("com.allefen.dilbar.extra.SEEK_POSITION", 0);
					Audio417866.this.seekBar.setProgress(currentPosition);
					Audio417866.this.setCurrentTimeText(formatTime(currentPosition));
				}
			}
			else if ("com.allefen.dilbar.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.allefen.dilbar.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. A real text is blanked while the player is stopped
				// and the title already shows something other than no_track.
				if ((nowPlayingText == null) ||
						(nowPlayingText.length() == 0)) {
					nowPlayingText = Audio417866.this.getString(R.string.no_track);
				}
				else {
					if (Audio417866.this.audioService != null) {
						final boolean playerStopped = Audio417866.this.audioService.getState() ==
								AudioService.State.Stopped;
						if (playerStopped) {
							if ((Audio417866.this.statusText != null) &&
									!Audio417866.this.statusText.equals(Audio417866.this.
									getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				Audio417866.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.allefen.dilbar.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.allefen.dilbar.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.
						getStringExtra("com.allefen.dilbar.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio417866.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Got a broadcast from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Got a broadcast from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.allefen.dilbar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.allefen.dilbar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Got a broadcast from Audio417866_PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playingRequested is computed before this.playlist is replaced, so it compares the
			// service's list with the old one.
			if ("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded from a file
				final boolean playingRequested =
						(Audio417866.this.audioService != null) &&
						((Audio417866.this.audioService.getPlaylist() == null) ||
						Audio417866.this.audioService.getPlaylist().
						isSame(Audio417866.this.playlist));
				// The persisted modes overwrite whatever the loaded file held.
				final Playlist.RepeatMode repeatMode =
						Audio417866.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode =
						Audio417866.this.getShuffleMode();
				final Playlist loadedPlaylist =
						Audio417866_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio417866.this.playlist = loadedPlaylist;
					Audio417866.this.playlist.repeatMode = repeatMode;
					Audio417866.this.playlist.shuffleMode = shuffleMode;
					Audio417866.this.syncServicePlaylist(Audio417866.this.playlist);
					Audio417866.this.refreshPlaylistAdapter();
					Audio417866.this.updateModeIcons();
					Audio417866.this.savePlaylist();
					// When the service had no playlist or the old one, it gets the loaded instance
					// as well.
					if (playingRequested) {
						Audio417866.this.audioService.setPlaylist(Audio417866.this.playlist);
						Audio417866.this.audioService.startPosition = 0;
					}
					Audio417866.this.updatePlaybackUi();
					if ((Audio417866.this.audioService != null) &&
							Audio417866.this.isPlayingCurrentPlaylist() &&
							(Audio417866.this.audioService.getState() ==
							AudioService.State.Paused)) {
						Audio417866.this.startBlinking();
					}
				}
			}
			else if ("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded from a file
				Audio417866.this.expandPlaylist();
			}
			else if ("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was expanded from resources
				final boolean playingRequested =
						(Audio417866.this.audioService != null) &&
						((Audio417866.this.audioService.getPlaylist() == null) ||
						Audio417866.this.audioService.getPlaylist().
						isSame(Audio417866.this.playlist));
				final Playlist.RepeatMode repeatMode =
						Audio417866.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode =
						Audio417866.this.getShuffleMode();
				final Playlist loadedPlaylist =
						Audio417866_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio417866.this.playlist = loadedPlaylist;
					Audio417866.this.playlist.repeatMode = repeatMode;
					Audio417866.this.playlist.shuffleMode = shuffleMode;
					Audio417866.this.syncServicePlaylist(Audio417866.this.playlist);
					Audio417866.this.refreshPlaylistAdapter();
					Audio417866.this.updateModeIcons();
					if (playingRequested) {
						Audio417866.this.audioService.setPlaylist(Audio417866.this.playlist);
						Audio417866.this.audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist arrived.
				Audio417866.this.stopRefreshSpinner();
			}
			else if ("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.allefen.dilbar.Audio417866.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.
						getStringExtra("com.allefen.dilbar.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a name outside PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						// A failed expansion stops the spinner; save and load errors change
						// nothing here.
						case ERROR_EXPANDING: { // Give up if expanding fails
							Audio417866.this.stopRefreshSpinner();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * position and runs a pending auto-play when the player is stopped, or paused on another
	 * playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is given this activity as its click and context-menu listeners.
		if (this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio417866);
			this.recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter =
					(AudioListAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Scroll to where user left off. This must be done after adapter is set again.
		SharedPreferences sharedPrefs =
				this.getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			// The position savePlaybackState stored in the activity's own preferences; 0 when none
			// is stored.
			final int listIndex =
					sharedPrefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null) {
			if (this.audioService != null) {
				// Example: with the service paused on this same playlist nothing plays, yet the
				// pending index is still consumed.
				if (this.autoPlayTrack >= 0) {
					final boolean samePlaylist = this.playlist.
							isSame(this.audioService.getPlaylist());
					if (this.audioService.isStopped() ||
							(this.audioService.isPaused() &&
							!samePlaylist)) {
						this.playTrackAt(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				}
				else if (this.autoPlayPending) {
					final boolean samePlaylist = this.playlist.
							isSame(this.audioService.getPlaylist());
					if (this.audioService.isStopped() ||
							(this.audioService.isPaused() &&
							!samePlaylist)) {
						this.playTrackAt(0);
					}
					this.autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Seeds the manager with an expander-built playlist carrying path, modes and ids, then asks it
	 * to fill that playlist from the four resource arrays and save the result to the JSON file.
	 * PLAYLIST_EXPANDED or an ERROR broadcast stops the spinner again.
	 */
	private void expandPlaylist() {
		final Intent expandIntent =
				new Intent("com.allefen.dilbar.Audio417866.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio417866_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Audio417866/playlist_850936_686881_417866";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		expander.ownerClassName = this.getClass().getName();
		// The manager reads the seeded playlist from its static slot, so it must be set before the
		// service starts.
		Audio417866_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio417866_track_files);
		expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio417866_track_titles);
		expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio417866_track_descriptions);
		expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio417866_track_types);
		expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.FILENAME",
				"Audio417866_playlist.json");
		// Saving after the expansion gives loadPlaylist a file to read on the next start.
		expandIntent.putExtra("com.allefen.dilbar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshSpinner();
	}

	// Set the text describing the current playlist or track(s)
	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it is saved and restored with the
		// screen.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView =
					(TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	// Highlight the indicator for the specified repeat mode
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK and ALL_TRACKS tint the icon with themeColor, while OFF uses the inactive
		// colour; the final setColorFilter sets the tint for every mode.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int tintColor;
			switch (repeatMode) {
				// ONE_TRACK swaps in the repeat-one drawable; the other modes use the plain repeat
				// drawable.
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					tintColor = this.themeColor;
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = this.themeColor;
					break;
				}
				case OFF:
				default: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					tintColor = this.defaultIconColor;
					break;
				}
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set (or reset) the current repeat mode (repeat once, repeat all, no repeat)
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
		// Applies the mode to the service and the playlist, updates the icon and persists the
		// mode; a toast appears only for a non-empty message, and the menu items pass null.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences sharedPrefs =
				this.getSettingsPrefs();
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor =
					sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE",
						repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode already reads the new
				// name.
				prefsEditor.commit();
			}
		}
		if (messageText != null) {
			if (messageText.length() > 0) {
				this.showToast(messageText);
			}
		}
	}

	// Highlight the indicator for the specified shuffle mode
	private void updateShuffleIcon(Playlist.ShuffleMode playMode) {
		ImageButton shuffleButton =
				(ImageButton)this.findViewById(R.id.indicator_shuffle);
		// SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL restores the plain
		// drawable and dims it.
		if (shuffleButton != null) {
			int shuffleIconColor;
			switch (playMode) {
				case SHUFFLE: {
					shuffleIconColor = this.themeColor;
					break;
				}
				case SEQUENTIAL:
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIconColor = this.defaultIconColor;
					break;
				}
			}
			shuffleButton.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set (or reset) the current shuffle mode (shuffle, no shuffle)
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
		// Turning shuffle on reshuffles this screen's playlist. The service's copy is reshuffled
		// only when its order differs from it, so a copy whose order already matches is not
		// shuffled a second time.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Without a screen playlist there is nothing to compare, and the service's copy is
				// shuffled.
				final boolean sameOrder = (this.playlist != null) ?
						servicePlaylist.hasSameOrder(this.playlist) : false;
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences sharedPrefs = this.getSettingsPrefs();
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (messageText != null) {
			if (messageText.length() > 0) {
				this.showToast(messageText);
			}
		}
	}

	// Is the player service playing this activity's playlist?
	private boolean isPlayingCurrentPlaylist() {
		// True only with a service, a playlist and the service holding the same playlist; most
		// playback code keys off this.
		return ((this.audioService != null) &&
				(this.playlist != null) &&
				this.playlist.isSame(this.audioService.getPlaylist()));
	}

	// Start playing the track specified by index
	private void playTrackAt(int index) {
		// Sets the current index, hands the service this playlist and starts it with a play action
		// for the index. Nothing plays when the adapter has no item there or no service reference
		// is held.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter)this.
				recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setResumePending(false);
			final Intent playIntent =
					new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			playIntent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			// Dropping the title view makes updatePlaybackUi replace the title with the player's
			// now-playing text.
			this.trackTitleView = null;
			// With a held reference but no live connection, the screen binds again and leaves the
			// UI update to onServiceConnected.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}

	// Item click listener for track list
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		this.playTrackAt(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	// Build the context menu for a list item
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry carries the row position as its id and its action as its group, which
		// onContextItemSelected dispatches on. Track info needs a non-null item.
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				final AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires a phone radio, as checked by hasTelephony.
				if (this.showRingtoneMenu && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // Set as ringtone
				}
				if (this.showNotificationMenu) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // Set as notification sound
				}
				if (this.showAlarmMenu) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // Set as alarm sound
				}
				if (this.showShareMenu) {
					menu.add(4, position, 0, R.string.audio_context_menu_share); // Share
				}
			}
		}
	}

	// Save playback state when app is suspended
	private void savePlaybackState() {
		// Stores the first fully visible row, and with a playlist its player state and current
		// index, in the activity's own preferences.
		if (this.layoutManager != null) {
			int listIndex =
					this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no fully visible row) is saved as 0.
			listIndex = (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0;
			final SharedPreferences sharedPrefs =
					this.getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				final SharedPreferences.Editor prefsEditor =
						sharedPrefs.edit();
				if (prefsEditor != null) {
					// refreshPlaylistAdapter scrolls back to this position when the list is shown
					// again.
					prefsEditor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						prefsEditor.putString("playerState",
								this.playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when asked for and the service plays this playlist; exactly one of the
		// two buttons stays visible.
		playing = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)
					this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)
					this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlaybackUi() {
		// Re-read on each call, because onStop drops the reference.
		this.seekBar = (SeekBar)
				findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) &&
					this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// Update current song info
					if ((this.trackTitleView == null) ||
							(this.statusText == null) ||
							this.statusText.equals(this.getString(R.string.no_track))) {
						// The title is replaced only when its view was just dropped or it shows
						// nothing real, so an error or stream title set by a broadcast stays.
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int currentPos = this.audioService.getCurrentPosition();
					if (currentPos != -1) {
						this.seekBar.setProgress(currentPos);
						String currentTime = formatTime(currentPos);
						this.setCurrentTimeText(currentTime);
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int totalDuration = this.audioService.getDuration();
					if (totalDuration != -1) {
						this.setTotalTimeText(formatTime(totalDuration));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					// The updater reposts itself every second while playback lasts.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// Monitor seek bar for dragging
				this.seekBar.
						setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the time text follows
						// the drag either way.
						if (fromUser && (Audio417866.this.audioService != null)) {
							if (Audio417866.this.isPlayingCurrentPlaylist()) {
								Audio417866.this.audioService.seekTo(progress);
							}
							Audio417866.this.setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				final RecyclerView.Adapter adapter =
						this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Store the track info to display
	private void showTrackInfo(AudioItem item, StreamInfo info) {
		// For a stream with server data, the title gets the song title after a blank line and the
		// server section lists status, listeners, peak, maximum and bitrate one per line. Example:
		// item Radio playing Tune gives Radio, an empty line, then Tune. Otherwise only the item
		// title is used, and artist, album and year are blanked so their rows hide.
		if ((info != null) && (info != StreamInfo.empty())) {
			String newline = System.getProperty("line.separator");
			this.trackInfoTitle = (info.getSongTitle().length() > 0) ?
					item.title + newline + newline + info.getSongTitle() : item.title;
			this.trackInfoShoutcast = "";
			// serverStatus 0 reads as offline; any other value reads as online.
			this.trackInfoShoutcast += getString(info.serverStatus != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline);
			this.trackInfoShoutcast += newline;
			this.trackInfoShoutcast += getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners);
			this.trackInfoShoutcast += newline;
			this.trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
					info.peakListeners);
			this.trackInfoShoutcast += newline;
			this.trackInfoShoutcast += getString(R.string.metadata_max_listeners,
					info.maxListeners);
			this.trackInfoShoutcast += newline;
			this.trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	void showShoutcastDetails(final AudioItem item, final StreamInfo info) {
		// Ends the lookup at once, then swaps the progress dialog for dialog 2 on the main thread;
		// callers off the main thread can use it, since the UI work is posted.
		this.pendingTask = null;
		this.pendingTrackItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Delete the progress dialog
					Audio417866.this.removeDialog(3); // Progress
					Audio417866.this.showTrackInfo(item, info);
					Audio417866.this.trackInfoScrollY = 0;
					// Display track info dialog
					Audio417866.this.showingTrackInfo = true;
					Audio417866.this.showDialog(2);
					Audio417866.this.differsFromLastFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info lookup: cancels its task if it still runs and forgets the task and the
	 * item (so no "GettingTrackInfo" is saved). The expand listener and the fallback call it when
	 * they take over; the progress dialog's cancel and onDestroy call it too.
	 */
	void cancelGetTrackInfo() {
		if (this.pendingTask != null) {
			// cancel(true) lets a task that checks isCancelled stop early, as AssetInfoTask does
			// before reading its file.
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackItem = null;
	}

	/**
	 * Sets up the track info layout for a new showing: it opens scrolled to the top. Called by
	 * the expand listener and the fallback before they show dialog 2.
	 */
	void setupShowingTrackInfoLayout() {
		this.trackInfoScrollY = 0;
		if (this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Dialog 2 reuses its view once created, so an old scroll offset must be cleared
				// here.
				scrollView.scrollTo(0, 0);
			}
		}
	}

	/**
	 * Applies the current theme colours to the player controls again, the shuffle and repeat
	 * indicators included (applyThemeColors alone dims both). Called by the expand listener and
	 * the fallback after they fill the track info.
	 */
	void updateTheme() {
		this.applyThemeColors(this.themeColor);
		this.updateModeIcons();
	}

	// Dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused; onPrepareDialog refills them each
		// time they show.
		switch (id) {
			case 2: { // Track info
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its text fields and scroll view.
				this.trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								Audio417866.this.showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio417866.this.showingTrackInfo = false;
							}
						}).
						create();
			}
			case 3: { // Get track info
				// Cancelling the progress dialog ends the running lookup and removes the dialog,
				// so the next lookup builds a fresh one.
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.
						setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel the task
						if (Audio417866.this.pendingTask != null) {
							// Only a running lookup is ended here; without a pending task the
							// dialog just closes.
							Audio417866.this.cancelGetTrackInfo();
							Audio417866.this.removeDialog(3); // Progress
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	// Prepare dialog
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // Track info
			// Nothing is filled when the dialog is not meant to show or has no view.
			if (!this.showingTrackInfo ||
					(this.trackInfoView == null)) {
				return;
			}
			// Fill in the title
			TextView titleField = (TextView)this.
					trackInfoView.findViewById(R.id.title_text);
			if (titleField != null) {
				// An empty title shows the track_has_no_title text instead.
				if ((this.trackInfoTitle != null) &&
						(this.trackInfoTitle.length() > 0)) {
					titleField.setText(this.trackInfoTitle);
				}
				else {
					titleField.setText(this.getString(R.string.track_has_no_title));
				}
			}
			// Fill in the artist
			View artistHeading = this.
					trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.
					trackInfoView.findViewById(R.id.artist_line);
			TextView artistField = (TextView)this.
					trackInfoView.findViewById(R.id.artist_text);
			// Each optional section, heading, divider and text, shows only when its text is
			// non-empty and hides entirely otherwise; album, year, server and description below
			// follow the same rule.
			if ((this.trackInfoArtist != null) &&
					(this.trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistField != null) {
					artistField.setText(this.trackInfoArtist);
					artistField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistField != null) {
					artistField.setVisibility(View.GONE);
				}
			}
			// Fill in the album
			View albumHeading = this.
					trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.
					trackInfoView.findViewById(R.id.album_line);
			TextView albumField = (TextView)this.
					trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) &&
					(this.trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumField != null) {
					albumField.setText(this.trackInfoAlbum);
					albumField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumField != null) {
					albumField.setVisibility(View.GONE);
				}
			}
			// Fill in the year
			View yearHeading = this.
					trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.
					trackInfoView.findViewById(R.id.year_line);
			TextView yearField = (TextView)this.
					trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) &&
					(this.trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearField != null) {
					yearField.setText(this.trackInfoYear);
					yearField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearField != null) {
					yearField.setVisibility(View.GONE);
				}
			}
			// Fill in the shoutcast info
			View shoutcastHeading = this.
					trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.
					trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastField = (TextView)this.
					trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) &&
					(this.trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastField != null) {
					shoutcastField.setText(this.trackInfoShoutcast);
					shoutcastField.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastField != null) {
					shoutcastField.setVisibility(View.GONE);
				}
			}
			// Fill in the description
			View descHeading = this.
					trackInfoView.findViewById(R.id.description_heading);
			View descLine = this.
					trackInfoView.findViewById(R.id.description_line);
			TextView descField = (TextView)this.
					trackInfoView.findViewById(R.id.description_text);
			// The saved scroll offset is applied only here, after the description is set.
			if ((this.trackInfoDescription != null) &&
					(this.trackInfoDescription.length() > 0)) {
				if (descHeading != null) {
					descHeading.setVisibility(View.VISIBLE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.VISIBLE);
				}
				if (descField != null) {
					descField.setText(this.trackInfoDescription);
					descField.setVisibility(View.VISIBLE);
					// Scroll the dialog to where the user left off
					final ScrollView scrollView =
							(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					// Posted so the scroll runs after layout has measured the new text.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio417866.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descHeading != null) {
					descHeading.setVisibility(View.GONE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.GONE);
				}
				if (descField != null) {
					descField.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) { // Get track info
			// Dialog 3 starts the lookup that fits the item: the stream-server fetch for live
			// streams, the retriever on the asset descriptor for bundled files, and the remote
			// task for anything else.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Get metadata from the stream server
					if (this.differsFromLastFailedUrl(item.uri)) {
						this.pendingTrackItem = item;
						ShoutcastFetchTask shoutcastTask =
								new ShoutcastFetchTask(new TrackLookupCallback(this, item));
						this.pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					// Empty details still open dialog 2 with the item's own title and description.
					this.showShoutcastDetails(item, StreamInfo.empty());
					return;
				}
				this.pendingTrackItem = item;
				// The ExpandListener given to the task shows the dialog after a successful read; after
				// a failed one the fallback shows what the item itself holds. Both end the lookup
				// (cancelGetTrackInfo) and open the dialog at the top (setupShowingTrackInfoLayout).
				TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
					// Reacts only to a null result; a successful read is handled by the expand
					// listener given to the task.
					@Override
					public void onComplete(StreamInfo info) {
						if ((info == null) && (Audio417866.this.mainHandler != null)) {
							Audio417866.this.mainHandler.post(new TrackInfoFallbackTask(Audio417866.this, item));
						}
					}
				};
				// Bundled files are read through an asset file descriptor, which AssetInfoTask
				// closes.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask =
							new AssetInfoTask(listener, new TrackInfoExpandListener(this, item));
					this.pendingTask = assetInfoTask;
					try {
						final String fileName = item.uri;
						final String folder = this.playlist.folder;
						// Example: folder music and file a.mp3 give music/a.mp3; an empty or null
						// folder leaves a.mp3.
						final String assetFilename = ((folder != null) && !"".equals(folder)) ?
								folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[] {
								this.getAssets().openFd(assetFilename) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						if (this.mainHandler != null) {
							this.mainHandler.post(new TrackInfoFallbackTask(this, item));
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask =
						new RemoteMetadataTask(listener, new TrackInfoExpandListener(this, item));
				this.pendingTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// Nothing to look up: delete the progress dialog and say so
			if (this.mainHandler != null) {
				this.mainHandler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	// Handle the player control buttons
	@Override
	public void onClick(View v) {
		// Dispatches on the view id; each branch returns, and ids not listed do nothing.
		if (v == null) {
			return;
		}
		final int viewId = v.getId();
		// Play resumes at the playlist's current index, or 0 without a playlist, after handing the
		// service this playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				final Intent playIntent =
						new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				playIntent.putExtra("com.allefen.dilbar.extra.TRACK_INDEX",
						(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.allefen.dilbar.extra.PLAYER_TYPE", 0);
				this.startService(playIntent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
			return;
		}
		if (viewId == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			final Intent pauseIntent = new Intent(this.audioService.getPauseAction());
			pauseIntent.setClass(this, this.audioService.getClass());
			this.startService(pauseIntent);
			return;
		}
		if (viewId == R.id.stop) {
			if (this.audioService != null) {
				final Intent stopIntent =
						new Intent(this.audioService.getStopAction());
				stopIntent.setClass(this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			return;
		}
		// When the service plays another playlist, prev and next only move this playlist's index
		// and redraw, without playing.
		if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction());
				prevIntent.setClass(this, audioService.getClass());
				startService(prevIntent);
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter =
						this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction());
				nextIntent.setClass(this, audioService.getClass());
				startService(nextIntent);
			}
			else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter =
						this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (viewId == R.id.indicator_shuffle) { // Shuffle toggle button
			// The toggle flips between the two modes and toasts the new state.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		if (viewId == R.id.indicator_repeat) { // Repeat toggle button
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
			Playlist.RepeatMode mode = this.getRepeatMode();
			switch (mode) {
				case OFF: {
					mode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(mode, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					mode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(mode, this.getString(R.string.repeat_is_off));
					break;
				}
			}
			return;
		}
	}

	// Check the submenu items for the current shuffle and repeat modes
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the persisted modes before the menu shows; missing
		// items are skipped.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		boolean shuffleEnabled = (shuffleModeItem != null);
		if (shuffleEnabled) {
			final SubMenu shuffleModeMenu =
					shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				final int modeResId =
						(mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				final MenuItem modeItem =
						shuffleModeMenu.findItem(modeResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		boolean repeatEnabled = (repeatModeItem != null);
		if (repeatEnabled) {
			final SubMenu repeatModeMenu =
					repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeResId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						modeResId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						modeResId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						modeResId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem modeItem =
						repeatModeMenu.findItem(modeResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		// Called by the base onCreate before any view is looked up.
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, a finished expansion is run again, and a saved file
		// is reloaded if at most a day old; other manager states leave the playlist as it is.
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status =
					Audio417866_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, the same age onCreate passes.
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony manager the device counts as a phone; otherwise any phone type other
		// than NONE does.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showToast(String message) {
		if ((message != null) &&
				(message.length() > 0)) {
			// One toast is reused, so rapid toggles replace its text instead of queueing new
			// toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	// Translate ringtone type
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		// Any type other than the three throws; the set-as paths pass only these.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return this.getString(id);
	}

	// Set ring/notification/alarm sound
	private void setAsRingtone(int clickedItemIndex, int ringtoneType) {
		// Checks storage, playlist, index, item type and, for ringtones, phone capability,
		// toasting the reason on failure; only then does SetRingtoneService get the item, its
		// folder and the type.
		if (!Environment.MEDIA_MOUNTED.
				equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
		else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		else {
			AudioItem item = null;
			// An index outside the playlist is treated like a missing item.
			if (this.playlist.isValidIndex(clickedItemIndex)) {
				item = this.playlist.getItem(clickedItemIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			// Live streams have no file to set as a sound.
			if (item.type.isLiveStream()) {
				Toast.makeText(this,
						this.getString(R.string.unable_to_set_live_stream,
						this.getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Notification and alarm sounds are allowed without a phone radio; only the ringtone
			// type needs it.
			if (!this.hasTelephony() &&
					(ringtoneType == RingtoneManager.TYPE_RINGTONE)) { // Is not phone?
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			else {
				// The service receives the whole item and the playlist's folder, and reports back
				// through SetRingtoneReceiver's actions.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				ringtoneIntent.putExtra("com.allefen.dilbar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				this.startService(ringtoneIntent);
			}
		}
	}
}
