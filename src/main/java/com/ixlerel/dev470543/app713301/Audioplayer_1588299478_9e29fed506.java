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

import com.ixlerel.dev470543.app713301.AudioService.PlaybackState;
import com.ixlerel.dev470543.app713301.CacheItem.AudioCacheState;
import com.ixlerel.dev470543.app713301.Playlist.Advance;
import com.ixlerel.dev470543.app713301.Playlist.PlaylistExpander;
import com.ixlerel.dev470543.app713301.Playlist.PlaylistSource;
import com.ixlerel.dev470543.app713301.Playlist.RepeatMode;
import com.ixlerel.dev470543.app713301.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and serves as both the
 * context-menu listener and the row-click listener for PlaylistAdapter. The adapter therefore
 * calls back into onContextMenuAction and onItemClick, and the row position passed there is the
 * index used for every later playlist lookup.
 */
public class Audioplayer_1588299478_9e29fed506 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.OnItemClickListener {

    /**
     * Receives the audio service's local broadcasts, registered in onStart for state, now-playing
     * text, position, track change and error. A TRACK_CHANGED action passes through every branch
     * below without doing anything.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false while the service is unbound or is playing a
            // different playlist. In that case each broadcast is dropped, so another list's
            // playback never moves this screen's seek bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev470543.app713301.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.STATE");
                // PlaybackState.valueOf throws if the extra is missing or holds a name that
                // matches no constant, so the service must always send a valid state name.
                PlaybackState newState = PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Preparing:
                        // Preparing counts as playing for the buttons, so the pause button shows
                        // while the track loads. The position and time label are reset to zero
                        // because the new track has not reported a position yet.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked when playback stops, except when it already shows
                        // the no-track text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshSeekBar reads the duration and position from the service and
                        // posts progressUpdater again, which restarts the once-a-second position
                        // updates.
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // On pause the time label blinks. Playing, Preparing and Stopped end the
                    // blinking through stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate before onStart registers this receiver, so it is
                // not null here. The rows are redrawn after every state change so the row tied to
                // the current track can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev470543.app713301.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek bar progress and as time text, so it uses
                    // the same units as the seek bar maximum, which refreshSeekBar takes from
                    // getDuration. A missing extra counts as position 0.
                    int progress = intent.getIntExtra("com.ixlerel.dev470543.app713301.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                return;
            }
            if ("com.ixlerel.dev470543.app713301.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.NOW_PLAYING_TEXT");
                // Non-empty text is still blanked while the service is stopped and the title is
                // not the no-track text. This keeps the title consistent with the Stopped branch
                // above, which clears it the same way.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // A null or empty now-playing text is shown as the no-track string rather than
                    // as an empty title.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.ixlerel.dev470543.app713301.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errMsg = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for every cache action: status change, downloading, downloaded,
     * already in cache, deleted, loaded and error. The intent's content is never read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache change may change a row's state, so the rows are drawn again.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither RINGTONE_SET nor ERROR changes this screen.
        }
    }

    /**
     * Receives results from the playlist manager service started by onCreate, expandPlaylist and
     * savePlaylist. A PLAYLIST_SAVED action is registered but passes through every branch below
     * without doing anything.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out before the playlist field is replaced, because it
                // compares the service's list with the list shown so far. It is false when the
                // service is unbound and true when the service has no list yet or has the same
                // playlist.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                } else {
                    samePlaylist = true;
                }
                // The modes are read before the swap, mostly from preferences, and then written
                // onto the incoming list so a reload keeps the user's shuffle and repeat choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through a static slot rather than through the
                // intent, so this read must follow the broadcast that announced it.
                Playlist loadedPlaylist = Audioplayer_1588299478_9e29fed506_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new list
                    // before the adapter draws it, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager with the modes set
                    // above.
                    savePlaylist();
                    // When the service was already on this playlist or had none, it is pointed at
                    // the new instance and its error count is reset so playback continues from the
                    // list the screen now shows.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshSeekBar();
                    // refreshSeekBar never starts the blinking itself, so a service that is paused
                    // on this list needs the blinker restarted after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused && timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
                return;
            } else if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays
                // instead. The manager then answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
                return;
            } else if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as PLAYLIST_LOADED, but without savePlaylist: expandPlaylist
                // already asked the manager to save after expanding.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                } else {
                    samePlaylist = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1588299478_9e29fed506_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh spinner is hidden even when the manager had no expanded list, so the
                // spinner never stays on after an expansion ends.
                hideRefreshAction();
                return;
            } else if ("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws for a status name that matches no constant. Only
                    // ERROR_EXPANDING stops the spinner; other error statuses leave the screen as
                    // it is.
                    switch (PlaylistStatus.valueOf(message)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a theme with the
     * given name applies.
     */
    private static AndromoActivity.ThemeChecker navigationHelper = new AndromoActivity.ThemeChecker();

    /**
     * Palette colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when no title view exists. Several branches
     * compare it with the no-track string to decide whether to overwrite it, and it is saved and
     * restored across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is restored after layout in onPrepareDialog and
     * reset to 0 for each new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while spinner dialog 3 is up. A non-null value is saved
     * as GettingTrackInfo, so after recreation onCreate treats the dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The spinner's cancel listener and onDestroy cancel it, and
     * onTrackInfoRetrieved clears it.
     */
    MetadataTask currentTask;
    /**
     * Compared with a URI by isChangedHtml and carried across recreation under the LastBad7Html
     * key. It is volatile because lookup results may arrive on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be built by the playlist manager rather than directly from
     * resources. It makes onStop save the list and onRestart resume ads.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both a playlist and the bound service are present;
     * onServiceConnected and refreshPlaylistAdapter clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner was asked for before the refresh menu item existed. onCreateOptionsMenu
     * shows it once the item is created, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item stays in the menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is up. Its OK and cancel handlers clear it, and the dialog is
     * shown again after recreation when it was true.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After the service connects it may be the same instance the
     * service plays, so index changes made through one are seen by the other.
     */
    private Playlist playlist;
    private CacheLoader pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Play and pause share one slot; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * -1 means not looked up yet. onCreate then fetches the app's name.
     */
    int defaultTitleId = -1;
    /**
     * -1 means no permission request is waiting. The request code is 1 to 3, and
     * permissionTrackIndex holds the playlist position.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Opaque-ish white, ARGB with alpha 0xDF, used until applyColorTheme replaces both colours
     * with ones from the toolbar theme.
     */
    private int controlColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set by the connection callback; onStop and onServiceDisconnected clear it.
     */
    private boolean audioServiceBound = false;
    /**
     * True from a bindService call until onStop. Together with audioServiceBound it keeps onStart
     * from binding twice, and it makes onStop unbind even when the connection never arrived.
     */
    private boolean audioServiceBinding = false;
    /**
     * These four flags are fixed to true here. Each one gates its context-menu entry and the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private boolean timeVisible = false;
    /**
     * Created on the main thread along with the activity, so runnables posted from lookup
     * callbacks run on the main thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. It is consumed once by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both the list and the service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service once bindService from onStart or playTrackAt connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the null checks below also cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // The seek bar and buttons are brought in line with the service before the playlist
            // hand-over below.
            refreshSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused && timeBlinker != null) {
                timeBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no list, it takes this screen's list without starting
                // playback. If it holds the same playlist, the screen adopts the service's
                // instance so both share one current index. A different playlist is left
                // untouched, so the service keeps playing it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A track named in the launch intent wins over a pending autoplay of track 0. Both
                // are cleared once acted on, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from preferences after the list may have been swapped.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Receives the cache service once the bind from onStart connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The service is pointed at the shared cache file, the records from this screen's own
            // cache file are merged into it, and then syncCache checks every playlist row against
            // the cache.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1588299478_9e29fed506_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A disconnect drops any pending cache load together with the bound flag.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };
    // Toggles the current time view on each tick
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // The visibility is applied first and the flag flipped afterwards, so each
            // BlinkHandler tick alternates the time label between shown and hidden.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself on the seek bar only while
     * isPlaying is true, so it stops on pause and refreshSeekBar posts it again.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            // A position of -1 means the service has none. The seek bar then gets
                            // -1, which a ProgressBar clamps to its minimum, and the label shows
                            // 0:00.
                            int position = audioService.getCurrentPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }

                            // The next poll is scheduled only while playing; otherwise the loop
                            // ends after this update.
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Yields "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Any other value throws, so callers
     * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * True only for a non-null string that differs from lastBadHtml. While lastBadHtml is null,
     * any non-null URI counts as changed; a null URI never does.
     */
    private boolean isChangedHtml(String curHtml) {
        return curHtml != null && !curHtml.equals(lastBadHtml);
    }

    /**
     * Ringtone files need external storage, so setRingtone refuses when the storage state is not
     * MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone being present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio. That hides the ringtone menu
        // entry and makes setRingtone refuse the ringtone type.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 (M) on, writing system settings needs a grant the user gives on a settings page;
     * on older versions it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the ringtone chain when settings cannot be written. It stores the pending type
     * and track, then asks the user. A positive answer opens the system page with request code 50,
     * and onActivityResult continues into requestSetAudioPermission with the stored values.
     */
    private void requestWriteSettings(final int permissionType, final int trackIndex) {
        this.permissionRequestCode = permissionType;
        this.permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Anything other than positive, or a cancel, drops the waiting request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI tells the system settings page which app's
                        // write-settings switch to show.
                        intent.setData(Uri.parse("package:" + "com.ixlerel.dev470543.app713301"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the chain: the storage permission. If already granted, the sound is set at
     * once. If the system wants a rationale, a dialog explains before asking. Otherwise the
     * request goes straight out. The request code equals the type 1 to 3, so
     * onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private void requestSetAudioPermission(final int permissionType, final int trackIndex) {
        this.permissionRequestCode = permissionType;
        this.permissionTrackIndex = trackIndex;
        // With the permission granted, the ringtone is set at once and nothing stays waiting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Types 1, 2 and 3 are ringtone, notification and alarm, the same numbers as the
            // context-menu groups that start the chain.
            switch (permissionType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale dialog asks again only after a positive answer; a negative answer,
            // another button or a cancel clears the pending step.
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // permissionRequestCode still holds permissionType here, because only
                            // the dialog's own handlers clear it.
                            ActivityCompat.requestPermissions(Audioplayer_1588299478_9e29fed506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            return;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
        } else {
            // The answer comes back in onRequestPermissionsResult with permissionType as the
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * for the ringtone type only, a phone present. Each failure shows a toast naming the reason.
     * On success SetRingtoneService does the work with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index, such as -1 after the pending fields were reset, yields
                // null and leads to the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // A live stream has no file to copy, so every sound type is refused for it.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type needs one.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds share text. For example, title "Song", artist "Ann", no album and genre "Rock" gives
     * "Song (Ann, Rock)"; a shareable item then adds a space and its URI. With no title, the URI
     * alone is used even when it is not shareable. The result is always wrapped in the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String trackText;
        trackText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                trackText = item.title;
                if (hasArtist || hasAlbum || hasGenre) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasGenre) {
                            trackText += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasGenre) {
                            trackText += ", " + genre;
                        }
                    } else if (hasGenre) {
                        trackText += genre;
                    }
                    trackText += ")";
                }
                // Shareable items get their URI appended after a space; the length check only
                // avoids a leading space.
                if (item.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackText = item.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * The menu item's id carries the playlist position and its group id the action, as set in
     * onContextMenuAction and PlaylistAdapter.addCacheMenuItems. Groups 1 to 4 and 6 come from
     * this class; 11 to 19 are the cache and playback entries. Other groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        Intent intent = null;
        Intent cacheIntent;
        // An id of -1 carries no row position, so the item is not one of this list's entries.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Track info: the item is parked in pendingItem and spinner dialog 3 shown;
        // onPrepareDialog for dialog 3 starts the actual lookup.
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (item.getGroupId()) {
            case 1:
                // Each sound type first checks the write-settings grant. Without it, the
                // write-settings prompt runs first and the storage step follows from
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            // An empty description falls back to the app's name in the
                            // listening_to text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play: a PLAY intent for this row is wrapped in a PendingIntent
            // that the cache service fires after the download, because AUTOPLAY is true. The
            // intent also carries a PendingIntent for reloading the playlist file, so the service
            // can fetch the list itself when it plays.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                        // PendingIntents whose intents differ only in extras are matched by
                        // request code, and with flags 0 an existing match is reused with its old
                        // extras. Fresh codes keep, for example, a second download for track 5
                        // from reusing a PendingIntent carrying track 2.
                        int requestCode = NotificationIdGenerator.nextNotificationId();
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev470543.app713301.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588299478_9e29fed506_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1588299478_9e29fed506_PlaylistManager.createLoadIntent(this, "Audioplayer_1588299478_9e29fed506_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.nextNotificationId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same URI and autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadAudio(downloadItem.uri, false, true, autoPlayIntent);
                            } else {
                                cacheIntent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download with no autoplay, offered only for cacheable, non-live items.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            break;
                        }
                        cacheIntent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            // A download can only be cancelled through the bound service; without it the choice
            // does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries play the row, like a tap on it.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this
            // playlist, so a stale menu cannot pause another track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the start: the playing row is seeked to 0 and its stored progress
            // reset. Any other row only has its stored progress reset, which needs the cache
            // service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedAudio(audioItem.uri);
                            break;
                        }
                        cacheIntent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control bar. Play and pause go straight to the service. Previous and next go to
     * the service only when it plays this list; otherwise they move this list's index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first points the service at this screen's list and resets its error
                    // count. It then plays the list's current index, or 0 with no playlist, and
                    // uses the same player type as onStart's bind.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0).putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0));
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or is unbound, previous only moves the local
                // current index and redraws the rows; no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // advance with MANUAL moves to the next track under the list's shuffle and repeat
                // modes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes; any mode other than SEQUENTIAL
                // counts as on.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The order of steps matters: the controls stub is inflated before the buttons are looked up,
     * and the RecyclerView is set up before any playlist is handed to it. Saved state is read
     * before the playlist is requested because it changes the load's maximum age.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588299478_9e29fed506_activity_title);
        // The controls layout sits in a ViewStub and must be inflated here, or every button lookup
        // below returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to View.NO_ID the inflated layout keeps the id given in its
            // own layout file.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The fields are only filled when still null, and are looked up again elsewhere when
        // missing.
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            this.mPlayButton.setOnClickListener(this);
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            this.mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout is expected to contain the recycler view; setHasFixedSize tells RecyclerView
        // that adapter changes do not resize the view itself.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means not yet looked up. The app's name is the fallback text for sharing.
        if (this.defaultTitleId == -1) {
            // AppInfo resolves the app name's resource id once, and sharing uses it as fallback
            // text.
            this.defaultTitleId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a lookup was pending. Either
        // case makes the load below skip the one-day maximum age.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means spinner dialog 3 was up, so it counts as restoring track
            // info.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is shown right away, before the service connects and
            // refreshSeekBar replaces it.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack asks for a track to start as soon as both the list and the service are
        // ready; -1 means none.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading, an expandable list is loaded from its saved file
        // by the manager, and a plain one is built here from the resource arrays. If it is
        // loading, the result arrives through PlaylistManagerReceiver.
        if (!Audioplayer_1588299478_9e29fed506_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588299478_9e29fed506_track_types, R.array.Audioplayer_1588299478_9e29fed506_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day. The value is 0 while the track-info dialog is shown or being restored.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.action.LOAD", null, this, Audioplayer_1588299478_9e29fed506_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", "Audioplayer_1588299478_9e29fed506_playlist.json");
                intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // The id matches the one in expandPlaylist, and the arrays give files, titles,
                // descriptions and types for each track.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistId = "Audioplayer_1588299478_9e29fed506/playlist_2";
                PlaylistExpander sourcesExpander = expander.withResources(this, R.array.Audioplayer_1588299478_9e29fed506_track_files, R.array.Audioplayer_1588299478_9e29fed506_track_titles, R.array.Audioplayer_1588299478_9e29fed506_track_descriptions, R.array.Audioplayer_1588299478_9e29fed506_track_types);
                sourcesExpander.source = PlaylistSource.AUTOMATIC;
                sourcesExpander.shuffleMode = getShuffleMode();
                sourcesExpander.repeatMode = getRepeatMode();
                sourcesExpander.ownerName = getClass().getName();
                // The built list goes straight to the adapter, which also syncs the cache and
                // handles any pending autoplay.
                this.playlist = sourcesExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while loading, the flags are worked out anew; a restore keeps the
            // saved ones.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588299478_9e29fed506_track_types, R.array.Audioplayer_1588299478_9e29fed506_track_files);
            }
            // An expansion already running keeps the refresh spinner showing.
            if (Audioplayer_1588299478_9e29fed506_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change the music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is stored once per creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme take its colours from the toolbar theme; onToolbarSwatchReady
        // may apply them again later with palette colours.
        applyColorTheme(-1);
    }

    /**
     * Share is either pinned to the toolbar or removed. Refresh is kept only for lists that need
     * it, and any spinner asked for before the menu existed is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so showRefreshAction and hideRefreshAction can swap its action
        // view later; removing the item also nulls the field.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu choices that change modes or send intents set handled; anything unhandled goes to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen always answers the go-to-current-track item with the no-current-track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion so restoreScrollPosition
                // brings the user back to the same row when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries are handled only with a playlist present; otherwise super
                // gets the item.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String trackText = "";
                // Before the service has a prepared track, the text describes the list's current
                // item. After that it uses the service's now-playing text. For example, now
                // playing "Song" with a shareable item gives listening_to("Song"), a space and the
                // URI.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        trackText = describeTrack(this.playlist.getCurrentItem());
                    }
                    if (trackText.length() == 0) {
                        trackText = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTitleId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
                // The no-track placeholder is not shared as a title.
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + currentItem.uri;
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Code 50 is the write-settings page opened by requestWriteSettings. If the grant now holds
     * and a step is pending, the chain moves on to the storage permission; otherwise the pending
     * step is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    requestSetAudioPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types sent by requestSetAudioPermission. A grant sets the
        // sound for the stored track; other codes belong to super.
        switch (requestCode) {
            case 1:
                // An empty grantResults (request interrupted) or a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending step is cleared after every result, granted or not.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * The lookup is over: no task runs and no item waits, so a state save no longer restores the
     * spinner.
     */
    void onTrackInfoRetrieved() {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /** The trackInfo* fields hold a new track: its text is shown from the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Dialog 2 is made anew for the next track, so no view keeps the last track's state. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Called by the lookup result listeners. It marks the lookup done and posts the dialog work to
     * the main handler. There, spinner dialog 3 is closed, the info fields are filled and dialog 2
     * is shown from them.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        onTrackInfoRetrieved();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String newline;
                    removeDialog(3);
                    String desc = "";
                    // With a real result, the song title is added under the item title and stream
                    // statistics fill the description. For example, item "Radio" with song "Live
                    // Now" gives "Radio", two line breaks, then "Live Now".
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        newline = System.getProperty("line.separator");
                        trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + newline + newline + loadResult.getSongTitle() : audioItem.title;
                        // Each statistic line is formatted from a string resource; a non-zero
                        // serverStatus selects the online wording.
                        desc = ((getString(loadResult.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline) + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline) + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline + getString(R.string.metadata_bitrate, loadResult.bitrate);

                    } else {

                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = desc;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Fields first, then the scroll reset and removal of the old dialog, then
                    // showDialog, so onPrepareDialog builds a new dialog from the current values.
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);
                    isChangedHtml(audioItem.uri);
                }
            });
        }
    }

    // Hands a newly loaded playlist to the service while keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is a different object from the current one but the same playlist,
        // the new list's current index is moved to the service's playing track. Its playback state
        // is copied, and the service is then pointed at the new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInit();
                if (!serviceList.isSameInstance(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // For a different playlist nothing is handed over: the service keeps
                        // playing its own list.
                        return;
                    }
                    // The service list's index is trusted only while it still names the item being
                    // played. Otherwise the item is searched in the new list by object, then by
                    // URI. For example, a track that moved from row 3 to row 5 is found at 5.
                    int idx = serviceList.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), this.audioService.getCurrentItem())) {
                        AudioItem curItem = this.audioService.getCurrentItem();
                        if (curItem != null) {
                            idx = newPlaylist.indexOf(curItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOf(curItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new list reports the same playback state as the service, so rows are drawn
                // as playing or paused correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // This also runs when the service had no list, so a freshly bound service gets one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Row taps start playback of that row. A negative position, such as a row no longer in the
     * adapter, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs on a worker thread over the whole playlist, checking each row's cache record against
     * the files on disk and against what the service plays. It returns whether any record changed,
     * and onPostExecute then redraws the rows. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the worker reads the activity's fields through it.
         */
        Audioplayer_1588299478_9e29fed506 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int i;
            Playlist playlist = this.activity.playlist;
            boolean notifyDataChanged = false;
            if (playlist != null && this.activity.cacheService != null) {
                // The cache settings are read once per run and used for every row.
                boolean downloadSelectedAudio = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in, so no row counts as currently
                    // playing.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem audioCacheItem = this.activity.cacheService.getItem(uri);
                                // A kept record loses its keep flag when caching is off, it has no
                                // file name or its file is gone. A downloaded record whose file
                                // exists becomes kept; otherwise it is reset to NONE.
                                if (audioCacheItem.keep) {
                                    boolean cachedFileFound = false;
                                    if (downloadSelectedAudio && this.activity.cacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                        String filepath = this.activity.cacheService.getPath(audioCacheItem.fileName);
                                        if (new File(filepath).exists()) {
                                            cachedFileFound = true;
                                        }
                                    }
                                    if (!cachedFileFound) {
                                        this.activity.cacheService.setKeep(uri, false);
                                        notifyDataChanged = true;
                                    }
                                } else if (audioCacheItem.state == AudioCacheState.DOWNLOADED) {
                                    boolean cachedFileFound = false;
                                    if (downloadSelectedAudio && this.activity.cacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                        String filepath = this.activity.cacheService.getPath(audioCacheItem.fileName);
                                        if (new File(filepath).exists()) {
                                            cachedFileFound = true;
                                        }
                                    }
                                    if (cachedFileFound) {
                                        this.activity.cacheService.setKeep(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, AudioCacheState.NONE);
                                    }
                                    notifyDataChanged = true;
                                }
                                AudioCacheState state = audioCacheItem.state;
                                // With auto download on, queued cacheable non-live rows are
                                // downloaded. A row still marked PLAYING or STREAMING that is not
                                // the service's current track is set to STOPPED.
                                if (autoDownload && state == AudioCacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == AudioCacheState.PLAYING || state == AudioCacheState.STREAMING) && (!samePlaylist || !currentlyPlaying)) {
                                    this.activity.cacheService.setState(uri, AudioCacheState.STOPPED);
                                    notifyDataChanged = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged otherwise.
                            if (samePlaylist && currentlyPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, AudioCacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri, AudioCacheState.PLAYING);
                                    }
                                    notifyDataChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, AudioCacheState.PAUSED);
                                    notifyDataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no playback state is
                    // written.
                    int size = this.activity.playlist.size();
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem audioCacheItem = this.activity.cacheService.getItem(uri);
                                boolean cached;
                                if (audioCacheItem.keep) {
                                    cached = false;
                                    if (downloadSelectedAudio && this.activity.cacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                        String filepath = this.activity.cacheService.getPath(audioCacheItem.fileName);
                                        if (new File(filepath).exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (cached) {
                                        continue;
                                    }
                                    this.activity.cacheService.setKeep(uri, false);
                                    notifyDataChanged = true;
                                } else if (audioCacheItem.state == AudioCacheState.DOWNLOADED) {
                                    cached = false;
                                    if (downloadSelectedAudio && this.activity.cacheService != null && audioCacheItem.fileName != null && audioCacheItem.fileName.length() > 0) {
                                        String filepath = this.activity.cacheService.getPath(audioCacheItem.fileName);
                                        if (new File(filepath).exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (cached) {
                                        this.activity.cacheService.setKeep(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, AudioCacheState.NONE);
                                    }
                                    notifyDataChanged = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(notifyDataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A cancelled run or one with no change leaves the rows as they are.
            if (!isCancelled() && ((Boolean) obj).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent can be reached only while the theme named "material" applies, as navigationHelper
     * reports.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of the parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Brings the cache's records in line with the playlist, replacing a sync still running. */
    private void syncCache() {
        // Cancelling with interrupt before starting keeps two syncs from writing the same records
        // at once.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Scrolls to the row index stored by saveScrollPosition in this activity's private
     * preferences, or to 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1 when no row is fully visible becomes 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The list's playback state name and current index are saved with the
                        // scroll position.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by which; back or a tap outside
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts a refresh: the manager's static slot is seeded with a list built with this screen's
     * id, modes and owner. The EXPAND intent then passes the resource-array ids and asks the
     * manager to save afterwards. The refresh spinner shows until PLAYLIST_EXPANDED or ERROR hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588299478_9e29fed506_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audioplayer_1588299478_9e29fed506/playlist_2";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The slot must be set before startService, since the manager reads it when handling
        // EXPAND.
        Audioplayer_1588299478_9e29fed506_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588299478_9e29fed506_track_files);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588299478_9e29fed506_track_titles);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588299478_9e29fed506_track_descriptions);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588299478_9e29fed506_track_types);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", "Audioplayer_1588299478_9e29fed506_playlist.json");
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Returns the stored mode, or OFF when none is stored; null only when no preferences exist.
     * valueOf throws if the stored name matches no constant.
     */
    private RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as loadRepeatPref, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
     */
    private ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The first call creates the adapter with this activity as every listener; later calls only
     * swap its list. Each call restores the scroll and re-syncs the cache. With the service bound,
     * a pending autoplay is then handled and cleared.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1588299478_9e29fed506));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreScrollPosition();
            syncCache();
        } else {
            return;
        }

        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            // Autoplay starts only while the service is preparing, or paused on another list, so a
            // list that is already playing is not restarted. The requested track is consumed
            // either way.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The list is placed in the manager's static slot before SAVE, because the manager writes
     * whatever the slot holds to the given file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.action.SAVE", null, this, Audioplayer_1588299478_9e29fed506_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", "Audioplayer_1588299478_9e29fed506_playlist.json");
        Audioplayer_1588299478_9e29fed506_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * SHUFFLE is tinted with controlColor and keeps its current icon. SEQUENTIAL and any other
     * value get the default icon with inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Updates this screen's list and the service's list, the indicator, the stored preference and,
     * when a message is given, a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String statusMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is shuffled only when hasSameOrder reports an order
                    // different from this screen's list.
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The PLAYLIST_MODE key written here is the one loadShufflePref reads, so the choice
        // outlives the activity.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * ONE_TRACK gets the single-repeat icon. ONE_TRACK and ALL_TRACKS end up tinted with
     * controlColor, while OFF and any other value use inactiveColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service, the local list, the indicator and the REPEAT_MODE preference are all updated,
     * so each later read agrees.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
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
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One Toast is reused, so quick taps on the mode buttons replace the text rather than queueing
     * a toast for each tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With the menu item present, the spinner layout becomes its action view. Otherwise the
     * request is remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        this.startProgressPending = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressPending = false;
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into saved state.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * The view is looked up lazily, since the controls come from an inflated stub.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The list's current index is set first, even when nothing can play. The service then receives
     * the list and a PLAY intent for the index. If it is not bound yet, the same intent also binds
     * it.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter must return an item for the index; without it or without a service nothing
        // is sent.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            this.titleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                // The play intent doubles as the bind intent.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev470543.app713301.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The base check for the broadcast and control logic: a bound service plus a playlist that
     * isSamePlaylist reports as the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Preferences win. The list, then the service, then OFF are used only when no preferences
     * exist, because loadRepeatPref returns null only then.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stops the blinker and leaves the label visible; nothing happens before the time view has
     * been looked up.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two paths. When the service is not playing this list, the bar is disabled and zeroed and the
     * title shows the no-track text. Otherwise the bar is enabled, and for a prepared track its
     * maximum, position and times come from the service and polling starts.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The not-current path also redraws the rows, so no row keeps a playing look.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when it is unset or shows the no-track text, so an
                // error or custom text stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getCurrentPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = this.audioService.getDuration();
                setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                // Polling starts only while playing; a paused track shows a fixed position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A drag seeks only when the service plays this list, but the time label always
            // follows the drag.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean play) {
        // The caller's flag counts only while the service plays this list, so another list's
        // playback never shows the pause button here.
        boolean playing = play && isPlayingCurrentPlaylist();
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            if (playing) {
                this.mPlayButton.setVisibility(View.GONE);
            } else {
                this.mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            if (playing) {
                this.mPauseButton.setVisibility(View.VISIBLE);
            } else {
                this.mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The keys match those read in onCreate. The dialog's scroll is read from its live view only
     * while it is showing; otherwise the stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588299478_9e29fed506_activity_title);
    }

    /**
     * Binds the audio service with a START intent unless already bound or binding, and binds the
     * cache service. Each receiver is registered only when its field is null. refreshSeekBar then
     * draws the controls from whatever the service state is.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a change made elsewhere applies on return.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev470543.app713301.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev470543.app713301.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev470543.app713301.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev470543.app713301.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev470543.app713301.Audioplayer_1588299478_9e29fed506.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev470543.app713301.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        refreshSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads resume after a restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * The flag marks a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services and unregisters every receiver. The cached title and seek bar views are
     * dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1588299478_9e29fed506_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // onStart's bind stands whether it has connected yet or not.
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        // The blinking starts again when the service connects on the next start.
        stopTimeBlink();
        // The spinner is hidden and startProgressPending cleared, so a recreated menu does not
        // bring the spinner back.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it cannot post a dialog to a destroyed activity.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, controlColor becomes a contrast colour from the toolbar theme and stays at its old
     * value when no theme is set; any other value is used directly. inactiveColor derives from
     * controlColor through the theme.
     */
    private void applyColorTheme(int paletteColor) {
        if (paletteColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                paletteColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
                this.controlColor = paletteColor;
            }
        } else {
            this.controlColor = paletteColor;
        }

        // inactiveColor starts equal to controlColor and is only themed when a toolbar theme
        // exists.
        this.inactiveColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.applyTheme(ThemeUtils.getThemeWrapper(this, toolbarTheme), this.controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; their update methods retint them for
        // active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
    }

    /**
     * A palette colour of -1 leaves the controls background as it is. The font colour is passed
     * on, and -1 there makes applyColorTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int fontColor) {
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(fontColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes. The track-info entry needs a real item, and the ringtone
     * entry needs a phone radio.
     */
    @Override
    public void onContextMenuAction(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // PlaylistAdapter adds the cache and playback entries, groups 11 to 19, based on the
            // cache record and on whether the service plays this list.
            PlaylistAdapter.addCacheMenuItems(menu, this.playlist, position, this.cacheService, this.audioService, isPlayingCurrentPlaylist());
        }
    }

    /**
     * Ticks the submenu entry that matches each stored mode before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Anything other than SEQUENTIAL ticks the shuffle-on entry.
                int subItemId = R.id.shuffle_mode_on;
                shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                }
                MenuItem checkedItem = shuffleSubMenu.findItem(subItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF and any unlisted mode tick the repeat-off entry.
                int subItemId = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(subItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the lookup spinner; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // A new view is inflated each time the dialog is created, and
                // prepareTrackInfoDialog removes dialog 2 so each new track gets a new view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // show creates a new one.
                ProgressDialog infoLoadDialog = new ProgressDialog(this);
                dialog = infoLoadDialog;
                infoLoadDialog.setMessage(getString(R.string.getting_track_info));
                infoLoadDialog.setIndeterminate(true);
                infoLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, the fields are copied into the views. For dialog 3, the lookup for pendingItem
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text are hidden together when its field is empty,
            // and shown with the value otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title falls back to the no-title string.
                    titleTextView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View dialogHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View dialogLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView dialogTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.GONE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(this.trackInfoArtist);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                dialogHeading = this.trackInfoView.findViewById(R.id.album_heading);
                dialogLine = this.trackInfoView.findViewById(R.id.album_line);
                dialogTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.GONE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(this.trackInfoAlbum);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                dialogHeading = this.trackInfoView.findViewById(R.id.year_heading);
                dialogLine = this.trackInfoView.findViewById(R.id.year_line);
                dialogTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.GONE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(this.trackInfoYear);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                dialogHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                dialogLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                dialogTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.GONE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(this.trackInfoShoutcast);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                dialogHeading = this.trackInfoView.findViewById(R.id.description_heading);
                dialogLine = this.trackInfoView.findViewById(R.id.description_line);
                dialogTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.GONE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dialogHeading != null) {
                        dialogHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogLine != null) {
                        dialogLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(this.trackInfoDescription);
                        dialogTextView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it applies after the text has been
                        // laid out; before that, scrollTo could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        } else if (id == 3) {
            // The lookup kind follows the item. A live stream is queried only when isChangedHtml
            // says its URI differs; otherwise empty info is shown directly. An asset is read
            // through its file descriptor, and any other item by URI.
            final AudioItem initialItem = this.pendingItem;
            if (initialItem != null) {
                if (initialItem.type.isLive()) {
                    if (isChangedHtml(initialItem.uri)) {
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Audioplayer_1588299478_9e29fed506_ShowTrackInfoResultListener(this, initialItem));
                        this.currentTask = liveTask;
                        liveTask.execute(initialItem.uri);
                        return;
                    }
                    // An unchanged live URI skips the network query and shows the item's own title
                    // and description.
                    showTrackInfo(initialItem, LoadResult.empty());
                    return;
                }
                // Asset and file lookups share one listener that reports back to this activity for
                // the same item.
                TrackInfoListener listener = new Audioplayer_1588299478_9e29fed506_ShowTrackInfoListener(this, initialItem);
                if (initialItem.isAsset()) {
                    MetadataLoadTask loadTask = new MetadataLoadTask(listener);
                    this.currentTask = loadTask;
                    try {
                        String uri = initialItem.uri;
                        // A dialog restored after a turn may come before the list is loaded.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        loadTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the task never runs, so the lookup is
                        // cleared and a fallback runnable is posted to show info without metadata.
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audioplayer_1588299478_9e29fed506_ShowTrackInfoRunnable(this, initialItem));
                        }
                        return;
                    }
                }
                // Any other item is looked up by its URI.
                FileInfoTask metadataTask = new FileInfoTask(listener);
                this.currentTask = metadataTask;
                metadataTask.execute(initialItem.uri);
                return;
            }
            // Without a pending item, for example after a restore that carried none, the spinner
            // is closed and the user told that there is no track info.
            if (this.handler != null) {
                this.handler.post(new Audioplayer_1588299478_9e29fed506_TrackInfoErrorRunnable(this));
            }
        }
    }
}
