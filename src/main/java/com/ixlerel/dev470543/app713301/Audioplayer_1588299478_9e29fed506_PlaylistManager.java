/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each phase as
 * a PlaylistStatus in a field and in private shared preferences, and reporting outcomes by local
 * broadcast. A load reads a file through PlaylistLoader, can reject it by age, and publishes it in
 * the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources and can then save it; a save writes currentPlaylist to a file. Expand and
 * save therefore need a prior load or setCurrentPlaylist. Static helpers read the stored status
 * from any context, and cancel intents are caught in onStartCommand so they can flag work already
 * running.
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

public class Audioplayer_1588299478_9e29fed506_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix returns;
     * extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Key in PREFERENCES_FILE under which setStatus stores the status enum name and getStatus
	 * reads it back.
	 */
	static private final String PREF_STATUS = "STATUS";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_STATUS = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREFERENCES_FILE = "com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance; written by the worker thread and by
	 * setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * updates it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by onStartCommand and never cleared here, so once set every later intent this
	 * instance handles sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1588299478_9e29fed506_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. On cancel
	 * after open, the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark this loader cancelled from the
		// main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so age is measured from when loading began.
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// Example: start 10,000 and timestamp 4,000 give 6,000, which is STALE with a max
				// age of 5,000; timestamp 12,000 gives -2,000, also STALE.
				long diffMs = (start - loader.timestamp);
				// A positive max age rejects playlists older than it (or dated in the future)
				if (maxAgeMillis > 0)
					if ((diffMs < 0) || (diffMs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast; success returns early, so that path is reached otherwise only after an
		// IOException.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Writes the field and the preference together, so the static helpers see the same status as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		saveStatus(PREF_STATUS, _status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		// commit writes synchronously, which blocks the worker thread but means getStatus reads
		// the new value as soon as this returns.
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which kind of error or cancel occurred; filename
		// and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may save
		// afterwards.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the stored status, so it works even when no service instance exists; without a stored
	 * value it returns UNKNOWN.
	 */
	static private PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (sp != null)
	        if (sp.contains(PREF_STATUS))
	        	status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public Audioplayer_1588299478_9e29fed506_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1588299478_9e29fed506_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is not touched, so a save in progress is not marked cancelled;
		// the expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoading reports true even for
			// a request that fails at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day, used only when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked in order: service flag, loader state, expander state. Each gives
			// CANCELLED_LOADING, replacing any STALE or ERROR_LOADING status set during the load.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			} else if ((loader != null) && (loader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			} else if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
		        if (playlist != null) {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // currentPlaylist is set before broadcasting, so receivers calling
		            // getCurrentPlaylist get the new playlist.
		            currentPlaylist = playlist;
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(broadcastIntent);
		        }
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers whether the failure was STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a concurrent setCurrentPlaylist cannot change the source partway
			// through the expand.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			final String playlistId = sourcePlaylist.id;
			// Each id defaults to 0 when missing, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so all four must be
			// supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test, and
			// savePlaylist then ends with ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
			} else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the source's id, title and ownerName.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						expander.ownerName = sourcePlaylist.ownerName;
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}
			// A cancel that arrived during expand takes priority over its result.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// EXPANDED is set and AudioService told before the broadcast; a following save
				// then replaces the status with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
		        if (playlist != null) {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            currentPlaylist = playlist;
		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(broadcastIntent);
		        }
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and rejects a
			// null playlist.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can flag the loader and expander while
		// onHandleIntent is still busy with them. stopSelf leads to onDestroy; the cancel intent
		// is still passed to super and reaches onHandleIntent, which does nothing with it.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

}
