/*
 * An IntentService that runs load, expand and save requests on its worker thread for one shared
 * current playlist, and reports each outcome as a local broadcast. A load reads a playlist file
 * through a loader, rejects it if it is older than the allowed age, and stores it as the current
 * playlist. An expand builds a new playlist from four string-array resources plus the current
 * playlist's id, title, description and owner, then can save it. Every step records a
 * PlaylistStatus both in a field and in shared preferences, which the static isLoading,
 * isExpanding and isSaving read. A cancel request is caught in onStartCommand and sets flags that
 * the worker checks after loading or expanding.
 */
package com.ixlerel.dev470543.app713301;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AN is the prefix for every action and broadcast name, and getNamePrefix returns it to other
 * classes.
 */
public class Audioplayer_1588299246_39769b8af1_PlaylistManager extends IntentService { private static final String AN   = "com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.";

    // Input actions
    private static final String ACTION_BASE = AN+"action.";
    private static final String ACTION_LOAD = ACTION_BASE+"LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE+"EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE+"SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE+"CANCEL";

    // Broadcasted actions
    private static final String BROADCAST_BASE = AN+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE+"ERROR";

    // Extras
    private static final String EX    = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.";

    // Extra keys
    private static final String EXTRA_FILENAME = EX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EX + "STATUS";

    // Misc
    private static final String PM = "com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with the static accessors. LOAD
     * and EXPAND replace it only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Never reset within an instance, so once it is set, a later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588299246_39769b8af1_PlaylistManager() {
        super("Audioplayer_1588299246_39769b8af1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while SAVING, because save reuses the playlistLoader
        // field for writing. The expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING && playlistLoader != null) {
            if(playlistLoader.isPending() || playlistLoader.isRunning()) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null) if(playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action is checked here because onStartCommand runs at once on the main
        // thread, while onHandleIntent would only reach it after the queued work ahead of it. The
        // intent still goes to super, and onHandleIntent then ignores it.
        if(intent != null) if(ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent _intent) {
        if(_intent == null) return;
        final String action = _intent.getAction();

        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = _intent.getStringExtra(EXTRA_FILENAME);
            // The default is one day. Zero or a negative value turns the age check off (see load).
            final long maxAge = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // A missing or empty file name ends the load with ERROR_LOADING and an error
            // broadcast.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = load(filename, maxAge);

            // Check whether loading was cancelled
            if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                // An expander left over from an earlier EXPAND on this instance also counts, so if
                // that one was cancelled, this load is reported as cancelled too.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null) {
                // Broadcast that playlist was loaded
                if(playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is not set here, because load has already set it to FRESH.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(intent);
                }
                return;
            }

            // Playlist not loaded, broadcast
            Intent intent = new Intent();
            // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once, so later steps work on one playlist even if another
            // thread replaces currentPlaylist.
            final Playlist original = currentPlaylist;
            Playlist playlist = null;
            if(original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String collectionId = original.id;
            // All four resource ids are needed. A missing extra defaults to 0, and getStringArray
            // rejects that with Resources.NotFoundException, which is not caught here.
            final int filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypeResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = _intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off, but a null one does not: with a null name and
            // the flag set, save later reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)
                    && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else if(original != null) {
                final Resources r = getResources();
                if(r != null) {
                    // The expander gets the original's id and title here; description and owner
                    // are copied over before expanding.
                    playlistExpander = new Playlist.PlaylistExpander(
                            original.id, original.title);
                    if (playlistExpander != null) {
                        final String[] fileNamesStrings = r.getStringArray(filesResId);
                        final String[] titlesStrings = r.getStringArray(titlesResId);
                        final String[] descriptionsStrings = r.getStringArray(descriptionsResId);
                        final String[] typeStrings = r.getStringArray(trackTypeResId);
                        playlistExpander.description = original.description;
                        playlistExpander.ownerName = original.ownerName;
                        playlist = playlistExpander.expand(
                                fileNamesStrings, titlesStrings, descriptionsStrings, typeStrings).getPlaylist();
                    }
                }
            }

            // Check whether the expander was cancelled
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // The expander can be cancelled from onStartCommand or onDestroy while expand is
                // running on this thread.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, collectionId);
                return;
            }

            if(playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the new playlist before any receiver gets the
                // broadcast.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast that playlist was expanded
                if(playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(intent);
                }

                // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
                // and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) save(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, collectionId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // SAVE writes whatever currentPlaylist holds; when that is null, save reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = _intent.getStringExtra(EXTRA_FILENAME);
            save(playlist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Returns null on any failure, with status set to NOT_FOUND, STALE or ERROR_LOADING. A
     * cancelled open leaves it at LOADING for the caller to handle. The loader is kept in a field
     * so cancel and onDestroy can reach it.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) return playlist;

        try {
            // The time is taken before open, so the time spent opening does not count toward the
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A failed read is ERROR_LOADING; a cancelled one is left to the caller.
            if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

            final long loadedTime = playlistLoader.timestamp;
            final long age = now - loadedTime;

            // Example: with the default maxAge of 86,400,000 ms and a timestamp 90,000,000 ms
            // before now, the age is over the limit and the result is STALE. A timestamp in the
            // future gives a negative age and is STALE too.
            if(maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Reached only when the age is within range or maxAge is zero or less.
            playlist = playlistLoader.load(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getNamePrefix() {
        return AN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age of 0 loads the file however old it is. The one-day default applies only to LOAD
     * intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent
            intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588299246_39769b8af1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // Disable checking age
        return intent;
    }

    /**
     * Checks its input first and reports ERROR_SAVING on null playlist or empty name. It then
     * builds a loader around the playlist in the shared field, which onDestroy leaves alone while
     * status is SAVING.
     */
    private void save(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is written to preferences as well as the field, so the static readers in other
     * components see it. broadcastError reads the field, so callers set the status first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String collectionId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(collectionId != null) intent.putExtra(EXTRA_PLAYLIST_ID, collectionId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * isLoading and isSaving below also return true during EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously on the calling thread, which is the worker thread for all
     * callers here.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        // The file name PM must match the one readStatus uses.
        SharedPreferences preferences = getSharedPreferences(PM, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name. The value stays on disk, so a status written before the process
     * ended is read back until the next setStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PM, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
