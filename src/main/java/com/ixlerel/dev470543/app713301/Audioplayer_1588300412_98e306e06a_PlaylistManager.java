/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and rejects it if it is older than an age limit. EXPAND builds a new playlist from four
 * string-array resources on top of the shared playlist. SAVE writes the shared playlist to a file.
 * Each step goes through setStatus, which keeps the status in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read it from
 * any component. Results go out as local broadcasts, and a loaded or expanded playlist is stored
 * as the static shared playlist before its broadcast is sent. CANCEL is acted on in
 * onStartCommand, where it sets flags that the worker checks between steps.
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

public class Audioplayer_1588300412_98e306e06a_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is this prefix plus a suffix; the extras use their
     * own, shorter prefix instead.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev470543.app713301.Audioplayer_1588300412_98e306e06a.PlaylistManager.";
    }

    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast receiver registered to receive this action when an error occurred.
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Broadcast receiver registered to receive this action when EXPANDING finished.
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast receiver registered to receive this action when LOADING finished.
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    // Broadcast receiver registered to receive this action when no playlist was loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast receiver registered to receive this action when SAVING finished.
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Parameters defined in the ACTION_LOAD Intent
    public static final String EXTRA_FILENAME = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for a LOAD. When the extra is absent, onHandleIntent uses one day; a value of zero
     * or below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters defined in the ACTION_EXPAND Intent
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty, as onHandleIntent checks before expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameter returned in the BROADCAST_PLAYLIST_* and BROADCAST_ERROR Intents
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.PLAYLIST_ID";
    // Parameter returned in the BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED Intents
    public static final String EXTRA_STATUS = "com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the persisted status under
     * PREF_PLAYLIST_STATUS.
     */
    private static final String PREF_PLAYLIST_MANAGER = "com.ixlerel.dev470543.app713301.Audioplayer_1588300412_98e306e06a.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the current job, replaced for each job. They are volatile because
     * onStartCommand and onDestroy cancel them from the main thread while the worker is using
     * them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status. broadcastError and broadcastPlaylistNotLoaded send
     * its name, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a service instance. EXPAND and SAVE work on whatever playlist a LOAD
     * or EXPAND last stored here, and broadcast receivers fetch it the same way.
     */
    private static Playlist sharedPlaylist;
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    static void setSharedPlaylist(Playlist lastPlaylist) {
        sharedPlaylist = lastPlaylist;
    }

    /**
     * Builds a LOAD intent with a max age of zero, so a file loaded through it is never rejected
     * as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent;

        loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588300412_98e306e06a_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Persistently read the status of this PlaylistManager.
     * @return The PlaylistStatus of this manager.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus;
        SharedPreferences sharedPreferences;

        playlistStatus = PlaylistStatus.UNKNOWN;
        sharedPreferences = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        // UNKNOWN is returned when no status has been stored yet. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_PLAYLIST_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Constructor with default worker thread name.
     */
    public Audioplayer_1588300412_98e306e06a_PlaylistManager() {
        super(Audioplayer_1588300412_98e306e06a_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, and it is set before any intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before the filename is checked, so isLoading is true
                // for the whole job. A null or empty filename ends at ERROR_LOADING without
                // touching any file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // sends zero.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in the status
                    // and returns a playlist only on FRESH. The not-loaded broadcast therefore
                    // carries the reason in EXTRA_STATUS.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel shows up either through the service flag or through the loader or
                    // expander that onStartCommand marked. It overrides any result, so a playlist
                    // loaded just before the cancel is dropped.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final Playlist playlist, expandedPlaylist;
                // whether the expanded playlist is saved to filename afterwards
                final boolean saveAfterExpanding;
                final String filename;

                // Set before the shared playlist is checked, so isLoading, isSaving and
                // isExpanding all report true while this branch runs.
                setStatus(PlaylistStatus.EXPANDING);

                playlist = getSharedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id is passed to getStringArray below and must name a string-array
                    // resource; the four arrays go to the expander together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving whatever the boolean says. A null filename
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The service flag is checked only here, before expansion starts; afterwards
                    // only the expander's own cancelled state is consulted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs. The new playlist takes the id, title and owner
                            // name of the shared one.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.ownerName = playlist.ownerName;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // If the expander was cancelled partway, any result is discarded and
                    // CANCELLED_EXPANDING is reported instead.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService learns of the playlist before the broadcast and before
                            // the optional save. savePlaylist then moves the status to SAVING and
                            // on to SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist reports ERROR_SAVING when the shared playlist is null or the
                // filename is missing or empty.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so the flags reach a job
        // already running on the worker. The queued CANCEL intent itself does nothing in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly; the expander is cancelled
                // through cancel().
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is writing a file, and it is left alone so
        // destroying the service does not mark that save cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     * broadcastError and broadcastPlaylistNotLoaded read the field, so call this before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_PLAYLIST_STATUS, this.status);
    }

    /**
     * Load the playlist unless it is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        final Playlist playlist;
        final long now;
        final long age;

        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so the age is measured from the moment the load
                // started.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                // A failed open records ERROR_LOADING and leads to a null return. A cancelled
                // loader leaves the status at LOADING, which onHandleIntent then replaces with
                // CANCELLED_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 (one day) and a file stamped two days
                    // earlier give an age of 172,800,000, so the result is STALE and null. A
                    // timestamp later than now gives a negative age and counts as stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        final Playlist pl = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the loaded playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                        return pl;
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
     * Writes through a new loader that wraps the playlist. Success broadcasts
     * BROADCAST_PLAYLIST_SAVED; invalid arguments or an IOException fall through to ERROR_SAVING
     * and BROADCAST_ERROR.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, so onStartCommand can mark it cancelled; onDestroy skips it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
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
     * Persistently store the status of this manager.
     * @param status The new status of this manager.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts BROADCAST_ERROR with the current status and, if given, the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the field's current value, so the caller's setStatus must run first for
        // receivers to see the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The playlist becomes the shared playlist before the broadcast is sent, so a receiver can
     * read it with getSharedPlaylist. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent broadcastIntent;

        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * EXTRA_STATUS tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Follows the same order as broadcastPlaylistLoaded: the shared playlist is set first, then a
     * broadcast carrying only the id is sent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent broadcastIntent;

        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent;

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
