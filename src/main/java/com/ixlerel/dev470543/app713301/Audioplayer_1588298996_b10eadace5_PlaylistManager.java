/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, and
 * reports each outcome to receivers in this app through local broadcasts. A load reads a named
 * file through a loader and may reject it as stale by its timestamp. An expand rebuilds the shared
 * current playlist from four string-array resources and can then save the result, and a save
 * writes the current playlist to a file. Every step records a status both in a field and in shared
 * preferences, so the static is-loading checks can answer from any context. A cancel request
 * bypasses the queue, flags the running loader and expander, and stops the service.
 */
package com.ixlerel.dev470543.app713301;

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

public class Audioplayer_1588298996_b10eadace5_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker may be using it; each load or save replaces it with a new one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the playlist loaded or expanded by one request outlives the service instance and
	 * is the input to later expand and save requests.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and checked by the load and expand branches; nothing here clears it,
	 * so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcaster;

	/**
	 * Actions and broadcasts share this prefix; the extra keys use a shorter one without the
	 * player segment.
	 */
	public static String getPackagePrefix() {
		return "com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588298996_b10eadace5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled or stale, with the reason left
	 * in status; only a fresh read hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the time spent reading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed read returns null. A failed one is ERROR_LOADING, and the
				// caller checks for cancellation.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a max age of 86,400,000 ms (one day) and a timestamp written one
					// hour ago give an age of 3,600,000, so the playlist loads as FRESH; a
					// timestamp later than now gives a negative age and counts as STALE.
					long age = now - loader.timestamp;
					// A non-positive max age disables the staleness check.
					if (maxAgeMilliSeconds <= 0 || age >= 0 && age <= maxAgeMilliSeconds) {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Null or empty input is reported as ERROR_SAVING without touching any file. Otherwise the
	 * status moves from SAVING to SAVED or ERROR_SAVING, and each outcome is broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field while the status is SAVING makes onDestroy
			// leave it running instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds this instance's broadcasts, and the preference copy is what the static
	 * checks read. commit writes synchronously, so the worker thread waits for the write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	/**
	 * An expand counts as loading here, and also as saving in isSaving, because it may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager",
				0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev470543.app713301.Audioplayer_1588298996_b10eadace5.PlaylistManager",
				0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name, so callers set the status first; filename and playlist id
	 * are added only when given.
	 */
	private void broadcastError(String filename, String rawPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (rawPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, rawPlaylistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this instance, so none may run before onCreate.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left alone so the file is not cut short; a pending or running
		// load is marked cancelled, as is any pending or running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates an IntentService.
	 */
	public Audioplayer_1588298996_b10eadace5_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1588298996_b10eadace5_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so the static checks report
				// busy from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent, unlike createLoadIntent, which
				// always sends zero.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Cancellation wins over any result, even a playlist that finished loading.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// Broadcasts the Intent to receivers in this app.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current one before receivers
							// are told, so a receiver that starts an expand or save works on it.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcasts the Intent to receivers in this app.
							localBroadcaster.sendBroadcast(localIntent);
						}
						return;
					} else {
						// Broadcasts the Intent to receivers in this app.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcasts the Intent to receivers in this app.
						localBroadcaster.sendBroadcast(localIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Resources res;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Playlist expanded = null;
					// Kept so that error broadcasts after expansion name the playlist as it was
					// before expanding.
					final String rawPlaylistId = playlist.id;
					// Absent extras give resource id 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename does not block the flag, so the extra alone decides;
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								expander.ownerName = playlist.ownerName;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
						return;
					}
					// Order on success: the status becomes EXPANDED, AudioService is notified, the
					// expanded playlist replaces the current one and is broadcast, then an
					// optional save moves the status on to SAVING and SAVED.
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcasts the Intent to receivers in this app.
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							// Broadcasts the Intent to receivers in this app.
							localBroadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever a previous load or expand left as current; when there is none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
}
