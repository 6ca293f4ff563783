/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks the path by action:
 * load goes through loadPlaylist, expand builds a new playlist from resource string arrays and may
 * then call savePlaylist, and save writes the static current playlist. Every step goes through
 * setStatus, which keeps the status in memory for broadcasts and also in shared preferences for
 * the static query methods. Cancel requests are handled in onStartCommand on the calling thread,
 * so they reach a load or expand that is already running; onDestroy cancels the same way.
 */
package com.ixlerel.dev470543.app713301;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588300144_197a7a5569_PlaylistManager extends IntentService {
    
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist; this service replaces it only after a successful load or expand.
     */
    private static Playlist pl = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so onStartCommand and onDestroy, on the main thread, see the loader or expander the
     * worker created most recently and can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set on this instance it is never cleared, so every later load or expand handled by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast method relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager _broadcastManager;

    public Audioplayer_1588300144_197a7a5569_PlaylistManager() {
		super(Audioplayer_1588300144_197a7a5569_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent to load a playlist in the background.
	 * @param context	the context within which the playlist shall be loaded.
	 * @param filename	the filename of the playlist to load.
	 * @return			the intent starting the load.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
    	// A max age of 0 makes loadPlaylist skip the freshness check; an intent without this extra
    	// gets the one-day default in onHandleIntent instead.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588300144_197a7a5569_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On
     * cancellation the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist p     = null;
        loader         = new Playlist.PlaylistLoader();
        if (loader == null) {
            return p;
        }
        try {
            // The clock is read before opening, so the age is measured from when the request
            // started.
            long nowMillis = System.currentTimeMillis();
            loader.open(this, filename);
            // A failed open sets the error status and skips loading, so p stays null.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if ((!loader.isCancelled()) && (!loader.hasFailed())) {
            	long ageMillis = nowMillis - loader.timestamp;
            	// Example: with a one-day limit (86,400,000 ms) and a timestamp two hours old, the
            	// age is 7,200,000 ms and the file loads. A timestamp in the future gives a
            	// negative age and counts as stale unless the limit is 0 or less.
            	if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
            		p = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts the result.
                    AudioService.onPlaylistLoaded(p);
            	} else {
            		setStatus(PlaylistStatus.STALE);
            	}
            }
        } catch (FileNotFoundException ex) {
            // This catch must precede the IOException one because FileNotFoundException is its
            // subclass; otherwise the later catch would be unreachable and fail to compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
        	ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }
    
    public static String getActionPrefix() {
    	// Action and broadcast names are built from this prefix, so receivers must match these
    	// exact strings.
    	return "com.ixlerel.dev470543.app713301.Audioplayer_1588300144_197a7a5569.PlaylistManager.";
    }
    
	public static final String ACTION_LOAD       = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND     = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE       = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL     = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_ERROR          			= getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME                  = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS					= "com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID				= "com.ixlerel.dev470543.app713301.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS         = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID				= "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The file holds a single key, the last status written by setStatus, which lets the static
	 * queries work from any context.
	 */
	private static final String PREFS_NAME						= "com.ixlerel.dev470543.app713301.Audioplayer_1588300144_197a7a5569.PlaylistManager";
	private static final String KEY_PL_STATUS					= "STATUS";
	
	/**
	 * Installs the playlist that ACTION_EXPAND and ACTION_SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1588300144_197a7a5569_PlaylistManager.pl = currentPlaylist;
	}

    private void savePlaylist(final Playlist dynamicPl, final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((dynamicPl != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with a saving one means a cancel arriving now marks this
            // loader, while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(dynamicPl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error path below runs only for invalid input or an
                // IOException.
                return;
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory value feeds broadcastError and onDestroy; the persisted copy feeds
        // readStatus.
        this.status = status;
        saveStatus(KEY_PL_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(i);
    }
	
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes before returning, so a readStatus right after sees the new value;
        		// storing the enum name lets readStatus rebuild it with valueOf.
        		editor.commit();
        	}
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the in-memory status, so callers set the status before calling this, as every
        // call site here does.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcastManager.sendBroadcast(i);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so any component can ask without binding to the service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
    	return pl;
    }

	/**
	 * Like isSaving, this counts EXPANDING too, because an expand may load resources and then
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING); // includes expanding
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING); // includes expanding
	}

    private static PlaylistStatus readStatus(ContextWrapper context) {
    	final PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no preferences or no stored key the result is UNKNOWN.
        return ((prefs != null) && prefs.contains(KEY_PL_STATUS) ? PlaylistStatus.valueOf(prefs.getString(KEY_PL_STATUS, PlaylistStatus.UNKNOWN.name())) : status);
    }

    @Override 
    public void onCreate() {
    	super.onCreate();
    	// LocalBroadcastManager delivers only within this app's process.
    	_broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save in progress is not cut off; only
        // pending or running loaders are marked.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
        	if (loader.isPending() || loader.isRunning()) {
        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }
        // Only an expander that is still pending or running is cancelled here.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Parses the intent and executes requested action.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     * @param intent	Intent containing the action and needed parameters it.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; IntentService passes queued intents here one after another.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before validation so isLoading reports true from the start of the
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// The result is dropped if the cancel flag, the loader or an expander left over
				// from an earlier expand on this instance is marked cancelled.
				if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
					if (playlist != null) {
		                if (playlist != null) {
		                    Intent i = new Intent();
		                    i.setAction(BROADCAST_PLAYLIST_LOADED);
		                    i.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The shared playlist is replaced only on success.
		                    pl = playlist;
		                    i.putExtra(EXTRA_FILENAME, filename);
		                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    _broadcastManager.sendBroadcast(i);
		                }
					} else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, which tells receivers why nothing loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        _broadcastManager.sendBroadcast(i);
					}
				} else { 
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a setCurrentPlaylist from another thread cannot change
				// the playlist midway.
				final Playlist currentPl = pl;
                Playlist resultPl = null;
                if (currentPl != null) {
                	final String plId = currentPl.id; 
                	// Each resource id defaults to 0 when the extra is missing.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Example: a null filename passes the empty check, so with the save extra true
                	// savePlaylist still runs and then reports ERROR_SAVING.
                	final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPl.id);
	                    return;
	                } else if (currentPl != null) {
	                    Resources res = getResources();
	                    if (res != null) {
	                        // The expander starts from the current playlist's id and title;
	                        // description and owner are copied onto it next.
	                        expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
	                        if (expander != null) {
	                            String[] files = res.getStringArray(filesResId);
	                            String[] titles = res.getStringArray(titlesResId);
	                            String[] descriptions = res.getStringArray(descriptionsResId);
	                            String[] trackTypes = res.getStringArray(trackTypesResId);
	                            expander.description = currentPl.description;
	                            expander.ownerName = currentPl.ownerName;
	                            resultPl = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
	                        }
	                    }
	                }
                    // Checked after expand returns, because onStartCommand can cancel the expander
                    // while expand is still running.
                    if ((expander != null) && (expander.isCancelled())) {
                    	// cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    } 
                    if (resultPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the shared playlist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(resultPl);
                        // broadcast current playlist
                        if (resultPl != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            pl = resultPl;
                            i.putExtra(EXTRA_PLAYLIST_ID, resultPl.id);
                            _broadcastManager.sendBroadcast(i);
                        }
                        // save playlist?
                        if (save) {
                            // The status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(resultPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
				} else {
					// Reached when no current playlist was set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it stands, which is null until a load, expand or
                // setCurrentPlaylist has set it.
                savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            // stopSelf asks the service to stop, after which onDestroy runs its own cancellation
            // checks.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
