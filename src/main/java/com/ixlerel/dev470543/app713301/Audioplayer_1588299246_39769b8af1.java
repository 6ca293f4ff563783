/*
 * Runs an audio playlist screen: it loads or builds a playlist, shows it in a RecyclerView, and
 * turns taps on the controls and row menus into intents for a bound AudioService and
 * AudioCacheService. Playback, playlist-manager and cache events come back as local broadcasts to
 * four inner receivers, which are registered in onStart and unregistered in onStop; they redraw
 * the controls, rows and refresh spinner. The activity and the service each hold a Playlist, and
 * isSamePlaylist decides whether this screen's list is the one in the service, which gates most
 * control updates. Shuffle and repeat choices are kept in shared preferences and copied onto both
 * lists. A background CacheSyncTask brings cache records in line with the list whenever the list
 * is refreshed or the cache service connects.
 */
package com.ixlerel.dev470543.app713301;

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

public class Audioplayer_1588299246_39769b8af1 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.OnItemClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this activity uses the theme
     * named material.
     */
    private static AndromoActivity.ThemeChecker reachabilityChecker = new AndromoActivity.ThemeChecker();
    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither RINGTONE_SET nor ERROR changes this screen.
        }
    }

    /**
     * Registered in onStart for every AudioCache broadcast this screen filters on: status change,
     * downloading, downloaded, already in cache, deleted, loaded and error.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache change may change a row's state, so the rows are drawn again.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            // The adapter exists only after refreshPlaylistView has run once, so a cache broadcast
            // that arrives before the list is built changes nothing.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces this screen's
     * list, keeps the current shuffle and repeat modes, and is handed to the audio service when
     * that service has no list or holds the one being replaced; an unloaded list triggers an
     * expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no list or
                // holds the list about to be swapped out, so the new copy can be handed over
                // without disturbing a different playlist the service may be playing.
                boolean hadSameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audioplayer_1588299246_39769b8af1.this.playlist));

                // The modes are read while the old list is still in the field, so if the
                // preference fallback in getShuffleMode or getRepeatMode is used it reads the old
                // list's values rather than the new one's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through a static holder, not through the broadcast
                // intent.
                Playlist playlist = Audioplayer_1588299246_39769b8af1_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1588299246_39769b8af1.this.playlist = playlist;
                    Audioplayer_1588299246_39769b8af1.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1588299246_39769b8af1.this.playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track and playback state onto the new list when
                    // both describe the same playlist, so the row highlight follows the track that
                    // is actually playing.
                    syncPlaylistWithService(Audioplayer_1588299246_39769b8af1.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to its JSON file through the manager
                    // service.
                    savePlaylistToFile();
                    // hadSameList can only be true when audioService was non-null, so the calls
                    // below have a service to act on.
                    if (hadSameList) {
                        audioService.setPlaylist(Audioplayer_1588299246_39769b8af1.this.playlist);
                        audioService.errorCount = 0;
                    }
                    // Redraws seek bar, times, title and buttons from the service now that the
                    // list may have changed.
                    refreshPlaybackUi();

                    // refreshPlaybackUi does not start the blinker, so a track paused on this list
                    // gets its flashing time back here.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so one is built from resources and sent to the
                // manager to expand; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except the list is not saved here, since
                // expandPlaylist already asks the manager to save after expanding, and the spinner
                // is stopped whether or not a list came back.
                boolean hadSameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Audioplayer_1588299246_39769b8af1.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1588299246_39769b8af1_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1588299246_39769b8af1.this.playlist = playlist;
                    Audioplayer_1588299246_39769b8af1.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1588299246_39769b8af1.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audioplayer_1588299246_39769b8af1.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (hadSameList) {
                        audioService.setPlaylist(Audioplayer_1588299246_39769b8af1.this.playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that is not one of them.
                String status = intent.getStringExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only a failed expansion ends the refresh spinner; other error statuses
                        // leave the screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service. Every event is dropped unless the
     * service holds this screen's playlist, so playback of a different list does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) { return; }
            if ("com.ixlerel.dev470543.app713301.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.STATE");
                // The state extra must name an AudioService.PlaybackState constant; a missing or
                // unknown value makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, the blink stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked only when something other than the no-track text is
                        // on show, so that placeholder stays put.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the bar maximum, position and both times and restarts
                    // the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // While paused the current time flashes; the other states call stopTimeBlink,
                    // which leaves it steady and visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows show each track's play state, so any state change redraws them all.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev470543.app713301.broadcast.POSITION_CHANGED".equals(action)) {
                // Position is in the same units as the seek bar's maximum, which refreshPlaybackUi
                // takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev470543.app713301.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev470543.app713301.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; when the service is stopped and a real
                // title is showing, the title is cleared instead, matching the Stopped branch
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev470543.app713301.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a broadcast without one leaves the
                // title unchanged.
                String errorText = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Text shown in the track info dialog; fillTrackInfo fills these fields, onPrepareDialog
     * copies them into the dialog, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri checked by isNewBadHtml: a live item whose uri equals it skips the stream-info fetch and
     * shows an empty result. It is saved and restored under its own key in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * The cache reconciliation currently running; syncCache cancels and replaces it and onStop
     * cancels it.
     */
    private Audioplayer_1588299246_39769b8af1.CacheSyncTask cacheTask;

    private LocalBroadcastManager localBroadcastManager;
    private CacheLoader cacheStateHolder;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True while the track info dialog is open; cleared by its OK and cancel handlers and saved so
     * a recreated activity can tell a dialog was up.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Whether the track arrays need expanding by the manager service. When true, the list is
     * loaded, refreshed and saved through the manager, the refresh menu item is shown, and
     * onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner and startRefreshSpinner clears the flag once it is shown.
     */
    private boolean progressPending;
    /**
     * Asks for row 0 to start once both the list and the service are ready, when no specific
     * auto-play row is waiting; it is cleared whenever it is consumed.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean refreshNeeded;
    /**
     * Set when bindService is called for the audio service, before onServiceConnected sets
     * serviceBound, so onStart does not bind twice and onStop still unbinds a bind that has not
     * connected.
     */
    private boolean bindRequested = false;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Vertical scroll of the track info text; saved only while the dialog shows, reapplied by a
     * posted scrollTo when the description is filled in, and reset to 0 for a new track.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog should be up, so it is
     * saved in the instance state and onPrepareDialog starts the fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Resolved once in onCreate through AppInfo; -1 means not resolved yet. It selects the app
     * name used in share text.
     */
    int appVariant = -1;
    /**
     * Group ids for the row context menu. Each entry's item id is the row index, so
     * onContextItemSelected reads the action from the group and the row from the id. The ringtone,
     * notification and alarm ids double as permission request codes.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Ids for managed dialogs used with showDialog and removeDialog: a progress dialog while info
     * loads, then the info dialog itself.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The row and request code waiting on a permission answer; both are -1 when nothing waits, and
     * every deny, cancel or completion path sets them back to -1.
     */
    private int pendingRingtoneIndex = -1;
    private int permissionRequestCode = -1;
    /**
     * Re-read from podcast preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * A single Toast reused by showToast, so quick presses of shuffle or repeat replace the
     * message on screen rather than queueing new ones.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the control tray; applyToolbarColors recomputes both from the toolbar theme or the
     * swatch. The active tint marks controls and modes that are on, the inactive one marks shuffle
     * and repeat when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    static final int DIALOG_TRACK_INFO = 2;
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no-track string to tell whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Each flag gates both adding its entry to the row menu and acting on that entry when chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean shareActionShown = true;

    // handles flashing current time when paused
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread where the dialogs and views live.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible using timeVisible. It is
     * started when a track is paused and stopped by stopTimeBlink, which leaves the time visible.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Row index from the launching intent's AutoPlayTrack extra. It is played once both the list
     * and the service are available, whichever comes last, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * When the audio service connects, either this list is handed to it (if it has none or an
     * empty one) or, when both hold the same playlist, this screen adopts the service's copy, so
     * the rows and controls reflect the track and state the service already has.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the null checks below allow
            // for it being absent.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            // Needs both the list and the service; if the list is still loading,
            // PlaylistManagerReceiver does the hand-over when it arrives.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An idle service with no tracks gets this list, with auto-start off so nothing
                // begins playing on its own.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audioplayer_1588299246_39769b8af1.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    // The service's copy replaces this screen's list when both are the same
                    // playlist, because it holds the live current index; a different playlist in
                    // the service is left alone.
                    boolean hadSameList = Audioplayer_1588299246_39769b8af1.this.playlist.isSamePlaylist(playlist);
                    if (hadSameList) {
                        Audioplayer_1588299246_39769b8af1.this.playlist = playlist;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // The auto-play row from the launching intent takes precedence over the refresh
                // request, and either one is consumed here so it cannot fire a second time from
                // refreshPlaylistView.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn after binding because the mode fallbacks can now read the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it is pointed at its working cache file, this screen's own
     * cache file is merged into it, and a reconciliation of the list against the cache starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1588299246_39769b8af1_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service is gone, so the held cache state is dropped with it.
            cacheStateHolder = null;
        }
    };
    /**
     * Polls the service once a second while it plays: the position goes into the seek bar and time
     * text, and the runnable reposts itself only while isPlaying holds, so a pause or stop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet; the bar gets -1, which a SeekBar clamps to its
                    // minimum, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar puts the next tick on that view's message
                        // queue, one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one row: the title with whichever of artist, album and year are
     * non-empty in parentheses, then the uri for shareable items. Example: title Song, artist A,
     * no album, year 1999 gives Song (A, 1999). With no title the uri alone is used, and the whole
     * text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearText = item.year;

                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = yearText != null && yearText.length() > 0;
                // With no artist, album or year the bare title is used and no parentheses are
                // added.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = trackTitle + " (";
                    if (haveArtist) {
                        nowPlayingText += artistName;
                        if (haveAlbum) {
                            nowPlayingText += ", " + albumName;
                            if (haveYear) {
                                nowPlayingText += ", " + yearText;
                            }
                        } else if (haveYear) {
                            nowPlayingText += ", " + yearText;
                        }
                        nowPlayingText += ")";
                    } else if (haveAlbum) {
                        nowPlayingText += albumName;
                        if (haveYear) {
                            nowPlayingText += ", " + yearText;
                        }
                        nowPlayingText += ")";
                    } else if (haveYear) {
                        nowPlayingText += yearText;
                        nowPlayingText += ")";
                    }
                } else {
                    nowPlayingText = trackTitle;
                }

                // Only items that report themselves shareable get their uri appended, separated
                // from the title text by a space.
                if (item.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        // Every path ends here, so the result is the listening_to string even when the built text
        // is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds one row's context menu, giving every entry the row index as its item id so
     * onContextItemSelected can find the row. Nothing is added when there is no list or the index
     * is out of range.
     */
    @Override
    public void onContextMenuAction(ContextMenu menu, int index) {
        if (playlist != null
                && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry needs a phone radio; devices without one are offered only the
                // notification and alarm entries.
                if (hasCellularRadio()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Download, play, pause, stop and reset entries depend on the cache and playback state
            // of the row and are added by the adapter.
            PlaylistAdapter.addCacheMenuItems(menu, playlist, index, audioCacheService, audioService, isCurrentPlaylistPlaying());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588299246_39769b8af1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings page opened by requestWriteSettingsAndSet. If
     * the user returns with the permission granted, the waiting request moves on to the storage
     * permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (this.permissionRequestCode != -1
                        && this.pendingRingtoneIndex != -1) {
                    requestRingtoneSetting(this.permissionRequestCode, this.pendingRingtoneIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dispatches taps on the control tray. Play, pause and stop go to the service only when it is
     * bound; prev and next go to the service only when it holds this list, and otherwise just move
     * this list's current row.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the service this list first, so pressing play after picking a row
                // while stopped starts that row, and resets the service's error count.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audioplayer_1588299246_39769b8af1.this,
                        audioService.getClass());
                // A null list sends row 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        Audioplayer_1588299246_39769b8af1.this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        Audioplayer_1588299246_39769b8af1.this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When another list is playing, or none, prev and next only move this list's current
            // index and redraw the rows; nothing starts playing.
            boolean isCurrentListPlaying = isCurrentPlaylistPlaying();
            if (isCurrentListPlaying) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        Audioplayer_1588299246_39769b8af1.this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            boolean isCurrentListPlaying = isCurrentPlaylistPlaying();
            if (isCurrentListPlaying) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        Audioplayer_1588299246_39769b8af1.this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffled order, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves repeat one step along the cycle off, one track, all tracks, then back
            // to off.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index set by onContextMenuAction, so -1 or an unknown group falls
     * through to the superclass. Each branch rechecks its enable flag, list and item before
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            boolean handled = true;
            switch (groupId) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound first needs write-settings permission on API 23
                        // and up; without it the user is sent to that settings page and
                        // onActivityResult carries the request on.
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestRingtoneSetting(CONTEXT_MENU_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestRingtoneSetting(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestRingtoneSetting(CONTEXT_MENU_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsAndSet(CONTEXT_MENU_GROUP_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to choose and start the fetch.
                            pendingTrackInfoItem = audioItem;
                            Audioplayer_1588299246_39769b8af1.this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not cacheable are not downloaded.
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {
                            // A fresh request code keeps this PendingIntent from replacing one
                            // made for another row's download.
                            int requestCode = NotificationIdGenerator.nextNotificationId();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // Intent fired when the download finishes: it asks the audio service
                            // to play this row and carries the list id, the manager's name prefix,
                            // the track title when there is one, and a pending intent that loads
                            // the saved playlist file.
                            Intent rebroadcastIntent = new Intent("com.ixlerel.dev470543.app713301.audio.action.PLAY",
                                    null,
                                    Audioplayer_1588299246_39769b8af1.this,
                                    AudioService.class);
                            rebroadcastIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", index);
                            rebroadcastIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                rebroadcastIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            rebroadcastIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588299246_39769b8af1_PlaylistManager.getNamePrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                rebroadcastIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TITLE", trackTitle);
                            }
                            Intent playlistLoadIntent = Audioplayer_1588299246_39769b8af1_PlaylistManager.createLoadIntent(
                                    Audioplayer_1588299246_39769b8af1.this,
                                    "Audioplayer_1588299246_39769b8af1_playlist.json");
                            // The load intent gets its own fresh request code, separate from the
                            // play intent's.
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
                                    Audioplayer_1588299246_39769b8af1.this,
                                    NotificationIdGenerator.nextNotificationId(),
                                    playlistLoadIntent,
                                    0);
                            rebroadcastIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    Audioplayer_1588299246_39769b8af1.this,
                                    requestCode,
                                    rebroadcastIntent,
                                    0);
                            // A bound cache service is called directly; otherwise the same uri and
                            // auto-play intent go to it in a DOWNLOAD start intent.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audioplayer_1588299246_39769b8af1.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.type.isLive()) {
                            // A plain download with no auto-play, sent directly or by start intent
                            // depending on whether the cache service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one this entry does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE start intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_CACHED:
                    // Both play entries start the row the same way through playTrackAt.
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when the service holds this list and the chosen
                        // row is its current track; other rows are ignored.
                        boolean hasSameList = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (hasSameList) {
                            hasSameList = playlist.isCurrentTrack(index);
                        }
                        if (hasSameList) {
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    Audioplayer_1588299246_39769b8af1.this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null) {
                        boolean hasSameList = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (hasSameList) {
                            hasSameList = playlist.isCurrentTrack(index);
                        }
                        if (hasSameList) {
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    Audioplayer_1588299246_39769b8af1.this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RESET:
                    // The current track is also rewound in the service; for any other row only the
                    // saved cache progress is zeroed, which needs the cache service. Rows are
                    // redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // Shares the row's built text as plain text; a missing list or item shows
                        // a toast instead and nothing is sent.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String partialText = buildNowPlayingText(audioItem);
                                // Empty text falls back to the app name inside the listening_to
                                // string.
                                if (partialText.length() == 0) {
                                    partialText = getString(R.string.listening_to, AppInfo.getAppName(this, appVariant));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra( Intent.EXTRA_TEXT, partialText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups leave handled false so the superclass sees the item.
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the control tray and list view, restores saved dialog, title and spinner state, then
     * gets the list: expandable resources are loaded through the manager service, which answers by
     * broadcast, while plain ones are built right here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588299246_39769b8af1_activity_title);

        // Inflates the control tray from its stub; NO_ID leaves the inflated view with the id set
        // in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The two buttons are kept in fields because updatePlayPauseButtons switches their
        // visibility often; the other controls only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once, since the field starts at -1.
        if (appVariant == -1) {
            appVariant = AppInfo.getAppNameId(this);
        }

        boolean newTrackInfoRequestFromLifecycle = false;
        // After recreation the dialog state, track info text, title and spinner flags come back; a
        // dialog that was shown or pending also disables the daily auto refresh below so the list
        // is not reloaded under it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            newTrackInfoRequestFromLifecycle = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A row index to start playing; -1 when the extra is absent.
            pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        // When the manager is already loading, no new request is sent; the broadcast from the
        // running load delivers the list.
        boolean isLoading = Audioplayer_1588299246_39769b8af1_PlaylistManager.isLoading(this);
        if (!isLoading) {
            // Expandable lists are loaded from a saved file by the manager service and reach this
            // screen later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588299246_39769b8af1_track_types, R.array.Audioplayer_1588299246_39769b8af1_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 0 while a track info dialog is being restored and one day
                // otherwise, and is sent to the manager with the load request.
                long fileMaxAgeMillis = 0L;
                // auto refresh once a day
                if (!showingTrackInfo
                        && !newTrackInfoRequestFromLifecycle) {
                    fileMaxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                Intent intent = new Intent("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audioplayer_1588299246_39769b8af1_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", "Audioplayer_1588299246_39769b8af1_playlist.json");
                intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS", fileMaxAgeMillis);
                startService(intent);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored shuffle and repeat modes and this class's name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist.
                expander.playlistId = "Audioplayer_1588299246_39769b8af1/playlist_1";
                Playlist.PlaylistExpander loadedExpander = expander
                        .withResources(Audioplayer_1588299246_39769b8af1.this, R.array.Audioplayer_1588299246_39769b8af1_track_files, R.array.Audioplayer_1588299246_39769b8af1_track_titles, R.array.Audioplayer_1588299246_39769b8af1_track_descriptions, R.array.Audioplayer_1588299246_39769b8af1_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerName = getClass().getName();
                Playlist playlist = loadedExpander
                        .build();
                this.playlist = playlist;
                refreshPlaylistView();
            }
        } else {
            // A load is already running: on a first start the flags are worked out here, while
            // after recreation the saved flags are kept; a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588299246_39769b8af1_track_types, R.array.Audioplayer_1588299246_39769b8af1_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audioplayer_1588299246_39769b8af1_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the tints come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: the info dialog, whose view is kept so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll, and an indeterminate progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    dialog = builder
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both ways of closing the info dialog clear showingTrackInfo
                                    // so it is not restored after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the fetch and clears the pending item so a later
                            // state save does not bring the dialog back; removeDialog drops it so
                            // the next request builds a fresh one.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                Audioplayer_1588299246_39769b8af1.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only for
     * expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so the spinner can be drawn on it; a spinner requested before
        // the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean superResult = super.onCreateOptionsMenu(inflater, menu, false);
        return superResult;
    }


    /**
     * Loads the ad into the same content layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Cancels a running info fetch and drops the service reference; the services are unbound in
     * onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // Shuffle choices leave handled false, so the superclass also sees them; repeat choices
        // count as handled only when a list exists. None of these show a toast.
        if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // This entry only shows a toast.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the refresh so the reloaded list can restore it.
            saveScrollPosition();
            expandPlaylist();
            handled = true;

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            // Share prefers the service's now-playing text and current item when a track is
            // prepared, otherwise builds text from this list's current row; an empty result falls
            // back to the app name.
            String partialText = "";
            if (audioService != null
                    && audioService.isPrepared()) {

                // The no-track placeholder is not shared as a title.
                String trackNameFromTags = audioService.getNowPlayingText();
                if (trackNameFromTags != null && trackNameFromTags.length() > 0
                        && !trackNameFromTags.equals(getString(R.string.no_track))) {
                    partialText = getString(R.string.listening_to, trackNameFromTags);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (partialText.length() > 0) {
                        partialText += " ";
                    }
                    partialText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    partialText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (partialText.length() == 0) {
                partialText = getString(R.string.listening_to, AppInfo.getAppName(this, appVariant));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType( "text/plain" );
            sendIntent.putExtra( Intent.EXTRA_TEXT, partialText);
            startActivity(sendIntent);
            handled = true;
        } else if (itemId == R.id.stop) {
            // Stop is handled even when no service is bound, in which case nothing is sent.
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        Audioplayer_1588299246_39769b8af1.this,
                        audioService.getClass()));
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll, current row and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown. For the progress dialog it starts the matching
     * fetch: stream info for live items, asset metadata for bundled assets, file info for the
     * rest; each result reaches showTrackInfo through a listener.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream stats, description) is hidden together
                // with its heading and rule when its text is empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv1 != null) {
                            String text = trackInfoTitle;
                            // An empty title shows a placeholder rather than hiding the row.
                            if (text == null || text.length() <= 0) {
                                text = getString(R.string.track_has_no_title);
                            }
                            tv1.setText(text);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv1 != null) tv1.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv1 != null) {
                                tv1.setText(trackInfoArtist);
                                tv1.setVisibility(View.VISIBLE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv1 != null) tv1.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv1 != null) {
                                tv1.setText(trackInfoAlbum);
                                tv1.setVisibility(View.VISIBLE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv1 != null) tv1.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv1 != null) {
                                tv1.setText(trackInfoYear);
                                tv1.setVisibility(View.VISIBLE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv1 != null) tv1.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv1 != null) {
                                tv1.setText(trackInfoShoutcast);
                                tv1.setVisibility(View.VISIBLE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv1 != null) tv1.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (tv1 != null) {
                                tv1.setText(trackInfoDescription);
                                tv1.setVisibility(View.VISIBLE);

                                // The saved scroll is reapplied only when there is a description,
                                // and it is posted so it runs after the new text is laid out.
                                final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    };
                                    scroller.post(runnable);
                                }
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live items fetch stream info unless their uri equals lastBadHtml, in which
                    // case an empty result is shown at once.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(new ShowTrackInfoResultListener(this, item));
                            metadataTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, LoadResult.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoListener fileInfoListener = new ShowTrackInfoListener(this, item);
                    // Asset items are opened from the app's assets, under the list's folder when
                    // it has one; example: folder sounds and uri a.mp3 open sounds/a.mp3.
                    if (item.isAsset()) {
                        MetadataLoadTask task = new MetadataLoadTask(fileInfoListener);
                        metadataTask = task;
                        try {
                            String path = item.uri;
                            String requestPath = path;
                            // A dialog restored after a turn may come before the list is loaded.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // An empty folder string is treated like no folder, so the uri is used
                            // as the path unchanged.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                requestPath = assetFolder + "/" + requestPath;
                            }
                            task.execute(getAssets().openFd(requestPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // All other items are passed by uri to FileInfoTask.
                    FileInfoTask task = new FileInfoTask(fileInfoListener);
                    metadataTask = task;
                    task.execute(item.uri);
                } else {
                    // With no pending item, such as after recreation without a fetch, the progress
                    // dialog is dismissed and the user told that there is no track info.
                    if (handler != null) {
                        // The posted runnable runs after onPrepareDialog returns, so it acts on
                        // the dialog that is being shown.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeRootItem != null) {
            SubMenu shuffleModeMenu = shuffleModeRootItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem(menuId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeRootItem != null) {
            SubMenu repeatModeMenu = repeatModeRootItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is the default, so any mode other than one track or all tracks checks the
                // off entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMasterItem = repeatModeMenu.findItem(menuId);
                if (repeatModeMasterItem != null) {
                    repeatModeMasterItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context menu groups, so a grant sets the waiting row as that kind of
     * sound; the pending row and code are reset afterwards on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }


    /**
     * Ads are resumed on restart only for expandable lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The framework asks for this on a configuration change; the flag stays set until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the dialogs, title and spinner after recreation; every key
     * written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is waiting, so after restore a null item means no fetch is
        // due.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is read from the dialog view only while it shows; otherwise the
            // key is not written and onCreate reads its default of 0.
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds the audio and cache services if needed, registers the four broadcast receivers, and
     * redraws the controls; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        // bindRequested keeps a second bind from being made while the first is still connecting.
        if (!serviceBound
                && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev470543.app713301.audio.action.START",
                    null,
                    Audioplayer_1588299246_39769b8af1.this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app713301.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app713301.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app713301.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app713301.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev470543.app713301.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app713301.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev470543.app713301.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev470543.app713301.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Without a connected service this draws the idle look; onServiceConnected redraws once
        // the service arrives.
        refreshPlaybackUi();

    }

    /**
     * Saves an expandable list, stops the cache sync, unbinds both services and drops all four
     * receivers; the view fields cleared at the end are looked up again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipped when the manager is already saving, so two saves do not overlap.
            if (!Audioplayer_1588299246_39769b8af1_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still connecting is unbound too, since bindService was already called for
        // it.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // onStart's bind stands whether it has connected yet or not.
        unbindService(cacheConnection);
        cacheBound = false;
        // The blinking starts again when the service connects on the next start.
        stopTimeBlink();
        // These view fields are found again lazily by setTrackTitle and refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any spinner request waiting for the menu.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout must contain the views this class looks up, including the recycler, the control
     * stub and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for any non-null uri that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * With -1 the active tint is the contrast color of the toolbar theme, otherwise the swatch's
     * title color. The inactive tint is derived from the active one through the toolbar theme, or
     * equals it when no theme is set. Transport buttons, title and times take the active tint;
     * shuffle and repeat take the inactive one until their indicators recolor them.
     */
    private void applyToolbarColors(int swatchTitleTextColor) {
        if (swatchTitleTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeWrapper(this, toolbarThemeResId));
            }
        } else {
            activeColor = swatchTitleTextColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.applyTheme(ThemeUtils.getThemeWrapper(this, toolbarThemeResId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        boolean hasCellular = true;
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }
        return hasCellular;
    }

    /**
     * The list goes into the manager's static holder before the service starts, because the intent
     * carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1588299246_39769b8af1_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", "Audioplayer_1588299246_39769b8af1_playlist.json");
        Audioplayer_1588299246_39769b8af1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before API 23 this permission needs no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, then asks the user: OK opens the system write-settings page for this
     * package with request code 50, while Cancel, dismissal or any other button drops the request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        pendingRingtoneIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // user denied, reset
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev470543.app713301"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showPermissionDialog(title, clickListener, onCancelListener);
    }

    /**
     * The storage step of setting a sound. With storage write permission already granted, the
     * sound is set at once and the pending state reset; otherwise the system asks, after an
     * explanation dialog when one is due, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtoneSetting(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        pendingRingtoneIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // user denied, reset
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // show system dialog
                                ActivityCompat.requestPermissions(Audioplayer_1588299246_39769b8af1.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showPermissionDialog(title, clickListener, onCancelListener);
            } else {
                // show system dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Only the three sound groups map to a ringtone type; any other code does nothing.
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // ignore
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
    * Set ringtone
    * @param index item index
    * @param ringtoneType RingtoneManager.TYPE_RINGTONE, .TYPE_NOTIFICATION or .TYPE_ALARM
    */
    private void setRingtoneForItem(int index, int ringtoneType) {
        // Checks storage, list, row and type in turn before handing the item and the list's folder
        // to SetRingtoneService; each failed check shows a toast naming the reason. Live streams,
        // and ringtones on devices without a phone radio, are refused.
        boolean storageMounted = isExternalStorageMounted();
        if (storageMounted)
        {
            AudioItem item = null;
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audioplayer_1588299246_39769b8af1.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularRadio()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audioplayer_1588299246_39769b8af1.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audioplayer_1588299246_39769b8af1.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audioplayer_1588299246_39769b8af1.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    /**
     * Makes the row current in this list, then, when the adapter has an item there and the service
     * exists, gives the service this list and starts it at that row. If the service is not bound,
     * the same intent is used to bind again; otherwise the controls are redrawn at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Without an adapter or item, or without a service, only the list's current index moves
        // and nothing plays.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audioplayer_1588299246_39769b8af1.this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", index);

            startService(intent);


            // Clearing the title view field makes refreshPlaybackUi take the title from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * When the service holds this list, draws the seek bar, times, title and buttons from it and
     * hooks up seeking; otherwise shows the idle look with a disabled bar, 0:00 times and the
     * no-track title.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when no title view is
                    // cached yet or nothing real is showing, so an error message already on screen
                    // stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String seekTime = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        seekTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }
                    setCurrentTimeText(seekTime);
                    String endTime = null;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        endTime = TimeFormatter.format(duration);
                    } else {
                        endTime = "0:00";
                    }
                    setTotalTimeText(endTime);
                    // Starts the one-second progress loop when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every redraw. Only user drags seek, and only when the
                // service holds this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a new copy of the list to the service. When the service holds a different object for
     * the same playlist, the new copy takes its current row: the service list's index if its item
     * there is the playing item, else the playing item found in the new list by item, then by uri.
     * Example: index 2 holding the playing item gives the new list index 2. A different playlist
     * returns early and is left untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInit();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's playback state from here on;
                // saveScrollPosition later writes playlist.playbackState by name.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, held this same object, or held the same
            // playlist, so the copy always replaces one that matches.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Called with a fetch result; clears the pending fetch at once, then on the main thread swaps
     * the progress dialog for a freshly built info dialog filled from the result.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        onTrackInfoRetrieved();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, result);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: no task runs and no item waits, so a state save no longer restores the
     * progress dialog.
     */
    void onTrackInfoRetrieved() {
        // With no task and no item, a state save no longer brings back the progress dialog.
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /** The trackInfo* fields hold a new track: its text is shown from the top. */
    void updateTrackInfoViews() {
        // A new track's text is shown from the top.
        trackInfoScrollY = 0;
    }

    /** The track-info dialog is made anew for the next track, so no view keeps the last one's state. */
    void prepareTrackInfoDialog() {
        // The next showDialog builds a new info dialog, so no view keeps the previous track's
        // scroll or visibility.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * With a stream result, the title gets the stream's current song as a second paragraph and the
     * stats block lists status, current and unique listeners, peak, maximum and bitrate, one per
     * line; otherwise only the item title is used. Artist, album and year are cleared and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastInfo;
        // The result is compared by reference with LoadResult.empty(), so only that object counts
        // as no result.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title Radio and song Tune give Radio, a blank line, then Tune; an empty
            // song leaves just Radio.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // serverStatus 0 reads as offline, any other value as online.
            shoutcastInfo = getString(result.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Without a refresh item yet, the request is stored in progressPending and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    /**
     * Also clears any waiting request, so a later onCreateOptionsMenu does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Leaves the time visible; does nothing until the time view has been looked up by
     * setCurrentTimeText.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new list, restores the saved
     * scroll, starts a cache sync, then consumes a waiting auto-play or refresh request when the
     * service is ready.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1588299246_39769b8af1);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean hasSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A playing service is not interrupted, nor one paused on this same list; only a
                // stopped service or one paused on another list starts the row.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !hasSameList)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The request is dropped even when the service state kept it from being acted on.
                pendingAutoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean hasSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !hasSameList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Puts a list built from the current modes into the manager's static holder and sends the four
     * resource array ids with a save-after flag. PlaylistManagerReceiver's PLAYLIST_EXPANDED and
     * ERROR branches stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev470543.app713301.Audioplayer_1588299246_39769b8af1.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1588299246_39769b8af1_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1588299246_39769b8af1.this);
        expander.playlistId = "Audioplayer_1588299246_39769b8af1/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audioplayer_1588299246_39769b8af1_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588299246_39769b8af1_track_files);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588299246_39769b8af1_track_titles);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588299246_39769b8af1_track_descriptions);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588299246_39769b8af1_track_types);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", "Audioplayer_1588299246_39769b8af1_playlist.json");
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /** Brings the cache's records in line with the playlist, replacing a sync still running. */
    private void syncCache() {
        if (cacheTask != null) {
            // Cancelling only flags the old task; its loop stops at the next row check and its
            // result does not reach onPostExecute.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's list, services and view through this reference from its
        // background thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first fully visible row (0 when none is) and, with a list, its playback state
     * name and current index in this activity's private preferences; commit writes them before
     * returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { index = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // name() needs a non-null playbackState on the list.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Sequential resets the icon and uses the inactive tint; shuffle keeps the icon and uses the
     * active tint; any other value resets both.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = inactiveColor;
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * statusText is updated even when the view is missing, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Empty or null text shows nothing; the one Toast is reused, so a new message replaces the one
     * on screen.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause shows: pause only when playing and the service holds this
     * list, play otherwise, including while another list plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlayPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opened by a fixed name rather than per activity, so shuffle and repeat choices are shared by
     * every screen that opens this name.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev470543.app713301.AudioActivity", MODE_PRIVATE);
        return prefs;
    }
    /**
     * The stored preference wins. Since loadShufflePref returns the sequential name when nothing
     * is stored, the list and service fallbacks apply only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }
    /**
     * Applies the mode to this list and to the service's list, stores it under PLAYLIST_MODE, and
     * shows the toast text when given. Turning shuffle on reshuffles this list, and reshuffles the
     * service's list only when its order differs from this list's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Sends the mode to the service through its setter, sets it on this list, stores it under
     * REPEAT_MODE, redraws the indicator and shows the toast text when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Same order as getShuffleMode: stored preference first, then list, service, and off as the
     * last default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }
    /**
     * Off uses the plain icon with the inactive tint, one track the repeat-one icon with the
     * active tint, and all tracks the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color = inactiveColor;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A swatch of -1 leaves the tray background alone; the title color is passed on either way,
     * and -1 there means tints come from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTitleTextColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout tray = (LinearLayout) findViewById(R.id.music_controls);
            if (tray != null) {
                tray.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTitleTextColor);
    }

    // Brings the cache item states in line with the playlist and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist, both services and the list view through
         * it.
         */
        Audioplayer_1588299246_39769b8af1 activity;

        /**
         * Walks every row with a cache record. A kept record loses keep when caching is off or its
         * file is gone; a downloaded record without keep gains it when the file exists, else drops
         * to NONE. With a service, queued rows download when auto-download is on, stale PLAYING or
         * STREAMING marks become STOPPED, and the current row of a shared list takes PLAYING,
         * STREAMING or PAUSED. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean sync = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean hasSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list in the service, AudioItem.empty() is the item each row is
                    // compared against.
                    AudioItem currentItem = hasSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean isDownloaded = cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        sync = true;
                                    }
                                } else {
                                    CacheItem.AudioCacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.AudioCacheState.DOWNLOADED) {
                                        boolean isDownloaded = cacheEnabled
                                                && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (isDownloaded) {
                                            activity.audioCacheService.setKeep(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.AudioCacheState.NONE);
                                        }
                                        sync = true;
                                    }
                                }
                                CacheItem.AudioCacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only when auto-download is on, and
                                // not for live or uncacheable items.
                                if (autoEnabled && cacheState == CacheItem.AudioCacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.AudioCacheState.PLAYING
                                        || cacheState == CacheItem.AudioCacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!hasSameList || !isCurrentItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.AudioCacheState.STOPPED);
                                        sync = true;
                                    }
                                }
                            }
                            // The current row follows the service: streaming or playing while
                            // playing, paused while paused; a stopped service leaves its record as
                            // it is.
                            if (hasSameList
                                    && isCurrentItem) {
                                boolean handled = false;
                                CacheItem.AudioCacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.AudioCacheState.STREAMING;
                                    } else {
                                        state = CacheItem.AudioCacheState.PLAYING;
                                    }
                                    handled = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.AudioCacheState.PAUSED;
                                    handled = true;
                                }
                                if (handled) {
                                    activity.audioCacheService.setState(uri, state);
                                    sync = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without a service only the keep and downloaded checks run; rows whose kept
                    // file is present, or whose record is not downloaded, are skipped and do not
                    // count as changes.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.AudioCacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.AudioCacheState.NONE);
                                    }
                                }
                                sync = true;
                            }
                        }
                    }
                }
            }
            return sync;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; rows are redrawn only when a record
         * changed, the task was not cancelled and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object syncResult) {
            boolean success = (Boolean) syncResult;
            if (!isCancelled() && success && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
