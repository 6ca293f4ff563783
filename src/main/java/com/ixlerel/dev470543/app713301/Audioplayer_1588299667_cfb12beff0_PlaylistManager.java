/*
 * Runs playlist work one request at a time on a background worker thread. It loads a playlist from
 * a file, expands the current playlist with tracks taken from string-array resources, and saves a
 * playlist to a file. Each step records a status in a field and in shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any context without reaching
 * the service. Results go out as local broadcasts. A loaded or expanded playlist is kept in a
 * static field that later expand and save requests work on, so a load or setCurrentPlaylist must
 * come first. A cancel request acts at once on the main thread, ahead of queued work.
 */
package com.ixlerel.dev470543.app713301;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588299667_cfb12beff0_PlaylistManager extends IntentService {

    /**
     * Serves as the prefix of every action and broadcast name and as the shared-preferences file
     * name that setStatus and readStatus both use.
     */
    private static final String TAG = "com.ixlerel.dev470543.app713301.Audioplayer_1588299667_cfb12beff0.PlaylistManager";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread but read and changed from onStartCommand and onDestroy on the
     * main thread, hence volatile; savePlaylist also reuses this field for the saver.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Starts as UNKNOWN; broadcastError reads it when building the error intent, so it must be set
     * before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked by onHandleIntent after a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = TAG + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    private static final String FILENAME_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS_EXTRA = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS";

    /**
     * Passes a max age of 0, so loadPlaylist accepts the file whatever its age; without this extra
     * the age limit would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588299667_cfb12beff0_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1588299667_cfb12beff0_PlaylistManager() {
        super("Audioplayer_1588299667_cfb12beff0_PlaylistManager");
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy, so a cancel is applied here
     * rather than waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver created in savePlaylist, so it is left
        // alone to let a save finish; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Resources res;
        String playlistId;
        Playlist playlist = null;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // With no extra, the limit is AlarmManager.INTERVAL_DAY, 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, AlarmManager.INTERVAL_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel may arrive on the main thread while loadPlaylist runs, so each of the three
            // cancel signals is checked before any success is reported.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
                return;
            }
            // Here status holds whatever loadPlaylist left, such as STALE or NOT_FOUND, and it
            // goes out with the broadcast.
            broadcastPlaylistNotLoaded(filename, playlist, status);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist, so it needs an earlier load or
            // setCurrentPlaylist.
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            playlistId = playlist.id;
            // An absent extra leaves an id at 0, so callers must supply all four string-array
            // resource ids.
            final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Only an empty string blocks saving; a null filename still lets this be true, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                res = getResources();
                if (res != null) {
                    // Stored in the field before expanding so that a cancel from onStartCommand or
                    // onDestroy can reach it while expand runs.
                    builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = builder;
                        // The playlist's metadata is copied onto the expander so that the expanded
                        // playlist keeps it.
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.ownerName = playlist.ownerName;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }
            }
            // A cancel during expand is reported as CANCELLED_EXPANDING even if a playlist was
            // produced.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // The broadcast also replaces currentPlaylist, and the save comes last, so the
                // saved playlist is the expanded one and the final status is SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            // The filename extra names the target file; the save writes the static current
            // playlist.
            playlistId = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, playlistId);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Returns null on every path except a successful load, with the reason left in status:
     * ERROR_LOADING, STALE, NOT_FOUND, or LOADING unchanged after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so age is measured from the start of the request.
                long beginTimestamp = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open returns null without changing the status, a failed one as
                // ERROR_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // a non-positive max age accepts a file of any age
                long fileAge = beginTimestamp - loader.timestamp;
                // Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms before the
                // start, fileAge exceeds the limit and the file is STALE; a file stamped later
                // than the start gives a negative age and is STALE too.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set and AudioService is told before onHandleIntent sends the loaded
                // broadcast.
                playlist = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast
     * that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load; onDestroy spares it while status is SAVING.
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

    /**
     * Sent only within this process. The status extra is the current field value, and the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is updated before receivers hear of it, so a receiver can read
            // it through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename, final Playlist playlist, final PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status passed in, which onHandleIntent takes from the field after loadPlaylist.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Keeps the volatile field for this instance and the preference for static readers in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a static check run right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand request may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when no status was ever stored; a stored name is turned back into a constant
     * with valueOf, so it must match one exactly.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that later expand and save requests use, without a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

}
