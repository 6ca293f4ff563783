/*
 * Holds one MediaPlayer at a time: play releases the previous one, builds a new player for the
 * track and prepares it asynchronously, and onPrepared starts it or leaves it paused according to
 * autoStart. A finished track moves on through the playlist's advance. Every state change is
 * copied into the playlist and sent as a local broadcast. A PLAY for a list the service does not
 * hold parks the service in the static waitingService until that list's manager hands the list
 * over. Methods that touch the player are synchronized on the service, and the fields that getters
 * read are volatile.
 */
package com.ixlerel.dev470543.app713301;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands over with setPlaylist, one track at a time, through
 * MediaPlayer. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and bound by the
 * screens, which follow it through its local broadcasts. Its getters may be called from any thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioFocusListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.ixlerel.dev470543.app713301.";
    private static final String CHANNEL_ID = "audio_playback";

    /** Raised on each player error; the screens zero it when they hand over a list. */
    public volatile int errorCount;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile boolean autoStart = true;
    /** Where a track that the audio cache holds was left; it starts there when prepared. */
    private volatile int resumePosition;
    /** A PLAY for a list that the service does not hold waits for that list's manager. */
    private static volatile AudioService waitingService;
    /**
     * The list name and track index that the waiting PLAY uses once its list arrives.
     */
    private volatile String waitingPlaylistId;
    private volatile int waitingIndex;
    private volatile String nowPlayingText = "";
    private MediaPlayer player;
    private AudioFocusHelper focusHelper;
    private LocalBroadcastManager broadcastManager;

    /** A manager hands over a list that it loaded: a PLAY that waits for it plays it. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager hands over a list that it expanded, with the tracks that it added: the same. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Managers call from their own thread; the waiting PLAY goes on on the main thread. */
    private static void handOver(final Playlist playlist) {
        // The first test runs on the manager's thread and drops lists that nobody waits for. The
        // posted task tests again, because a newer PLAY or onDestroy may clear waitingService
        // before it runs. The PLAY that waited asked for playback, so autoStart is set again
        // before play.
        final AudioService service = waitingService;
        if (service == null || !service.isNamed(playlist, service.waitingPlaylistId)) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (waitingService != service) return;
                waitingService = null;
                service.setPlaylist(playlist);
                service.autoStart = true;
                service.play(service.waitingIndex);
            }
        });
    }

    /** A PLAY names its list by the list's id or by the screen that owns it. */
    private boolean isNamed(Playlist list, String name) {
        return list != null && name != null && (name.equals(list.id) || name.equals(list.ownerName));
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that PLAY, PREVIOUS and NEXT work on; the same list keeps its playback state. */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        // isSamePlaylist decides whether the new object stands for the list being played. If it
        // does, the new object takes over the service's state so that screens reading it see the
        // real state. The player is not touched, so a track that is playing keeps playing.
        if (newPlaylist != null && newPlaylist.isSamePlaylist(old)) {
            newPlaylist.playbackState = state;
        }
        playlist = newPlaylist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public synchronized int getCurrentPosition() {
        try {
            // -1 means there is no prepared player. MediaPlayer's IllegalStateException also
            // becomes -1, and the lock keeps the player from being released during the call.
            return player != null && prepared ? player.getCurrentPosition() : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public synchronized int getDuration() {
        try {
            return player != null && prepared ? player.getDuration() : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public synchronized void seekTo(int position) {
        // Seeking needs a prepared player. The broadcast carries the position that was asked for.
        if (player != null && prepared) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True when the current track comes over the network rather than from a file or asset. */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Whether a track starts as soon as it is prepared; a PLAY, NEXT or PREVIOUS sets it. A track
     * that is preparing or playing keeps the start that the user asked for: PAUSE or STOP ends it.
     */
    public void setAutoStart(boolean autoStart) {
        if (state == PlaybackState.Stopped || state == PlaybackState.Paused) this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) list.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        nowPlayingText = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created here so it exists before start builds a notification on it.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Playlist list = playlist;
        if (getPlayAction().equals(action)) {
            autoStart = true;
            // Without TRACK_INDEX, the held list's current index is played, or 0 when no list is
            // held. A negative index is raised to 0.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", list != null ? list.getCurrentIndex() : 0);
            // A newer PLAY always replaces an earlier PLAY that was still waiting for its list.
            waitingService = null;
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A PLAY that names another list but carries no load intent plays the index on the
            // list already held.
            if (playlistId != null && loadIntent != null && !isNamed(list, playlistId)) {
                // The index belongs to another list: its manager loads it and hands it over.
                waitingPlaylistId = playlistId;
                // For example, a PLAY with PLAYLIST_ID "p2", TRACK_INDEX -1 and a load intent,
                // while "p1" is held, stores "p2" and index 0 and then fires the intent.
                waitingIndex = index < 0 ? 0 : index;
                waitingService = this;
                send(loadIntent);
                return START_NOT_STICKY;
            }
            play(index < 0 ? 0 : index);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (list != null && getPreviousAction().equals(action)) {
            autoStart = true;
            // Whatever index previous() gives is checked by play, which ignores an invalid index.
            play(list.previous());
        } else if (list != null && getNextAction().equals(action)) {
            autoStart = true;
            int next = list.advance(Playlist.Advance.MANUAL);
            // A negative index from advance means there is no next track, and the current track
            // goes on.
            if (next >= 0) play(next);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared so that a late handover cannot reach a destroyed
        // service.
        if (waitingService == this) waitingService = null;
        releasePlayer();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    /**
     * Plays a track of the list: an asset from the app's assets, a track the audio cache holds from
     * its file, anything else from its URI. PLAY on the paused current track resumes it.
     */
    private synchronized void play(int index) {
        Playlist list = playlist;
        if (list == null || !list.isValidIndex(index)) return;
        // Resuming needs the same index, the Paused state, a prepared player and a matching track.
        // A track paused while it was still preparing is not prepared, so it is built and prepared
        // again.
        if (index == list.getCurrentIndex() && state == PlaybackState.Paused && prepared && list.getItem(index).isSameAs(currentItem)) {
            start();
            return;
        }
        // The old player is released before currentItem changes, so the position it stores belongs
        // to the old track.
        releasePlayer();
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            resumePosition = 0;
            if (item.isAsset()) {
                String folder = list.folder;
                // Assets are opened inside the list's folder when it has one: folder "music" and
                // uri "a.mp3" give "music/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The cache is used only when it keeps the URI and the file is still on disk.
                // Every other non-asset track plays from its URI and counts as streaming.
                if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                    player.setDataSource(cache.getPath(item.uri));
                    // The stored progress becomes resumePosition, and onPrepared seeks there
                    // before starting.
                    resumePosition = cache.getItem(item.uri).progress;
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any failure while opening the source releases the player, stops playback and
            // broadcasts ERROR through fail.
            fail(getString(R.string.error_unable_to_play, item.title != null ? item.title : item.uri));
        }
    }

    private synchronized void start() {
        // Focus is requested at every start, a resume included. start is only reached with a
        // prepared player.
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // While playing, the service runs in the foreground under this notification; pause, stop
        // and fail take it out again.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    /** While a track is preparing, PAUSE keeps it from starting: it waits paused for a PLAY. */
    private synchronized void pause() {
        if (state == PlaybackState.Preparing) {
            autoStart = false;
            setState(PlaybackState.Paused);
        } else if (player != null && prepared && state == PlaybackState.Playing) {
            player.pause();
            // The position is stored so that a cached track resumes there after the player is
            // rebuilt.
            storeProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    private synchronized void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private synchronized void releasePlayer() {
        // The position can only be read from a prepared player. prepared is cleared before
        // release, so the getters return -1 from here on.
        if (player != null && prepared) storeProgress(player.getCurrentPosition());
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Setup failures and player errors both end here: the track is dropped, the state becomes
        // Stopped and the message is broadcast.
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player that has since been replaced is ignored.
        if (mediaPlayer != player) return;
        prepared = true;
        // Seeking happens before start, so a cached track resumes where it was left instead of at
        // 0.
        if (resumePosition > 0) player.seekTo(resumePosition);
        if (autoStart) {
            start();
        } else {
            // With autoStart off, as after a PAUSE during preparation, the prepared track waits
            // paused, and a PLAY of the same index starts it without preparing again.
            setState(PlaybackState.Paused);
        }
    }

    /** Moves on by the list's repeat and shuffle modes; at the end of the list it stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // releasePlayer stores the final position, and storeProgress(0) then overwrites it; in the
        // other order the end position would stay stored.
        releasePlayer();
        // A track heard to its end starts from the beginning next time.
        storeProgress(0);
        Playlist list = playlist;
        // Having no list counts the same as reaching the end of the list.
        int next = list != null ? list.advance(Playlist.Advance.AUTOMATIC) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = currentItem;
        fail(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    @Override
    public void onFocusGained() {
        synchronized (this) {
            if (player != null) player.setVolume(1f, 1f);
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        synchronized (this) {
            if (canDuck && player != null) {
                // When ducking is allowed, the track keeps playing at 0.2 volume; otherwise it
                // pauses. pause is called after leaving the block and takes the lock itself.
                player.setVolume(0.2f, 0.2f);
                return;
            }
        }
        pause();
    }

    private void send(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never hand a list over, so the PLAY stops waiting.
            waitingService = null;
        }
    }

    /** Keeps the position of a track that the audio cache holds, for the next time it plays. */
    private void storeProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        AudioItem item = currentItem;
        // Only tracks that the cache keeps get a stored position. currentItem is read at the time
        // of the call, so callers must store before switching tracks.
        if (cache != null && item != null && cache.isCached(item.uri)) cache.setProgress(item.uri, position);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        // The state is mirrored into the held list, and setPlaylist copies it to a replacement
        // object for the same list. STATE_CHANGED carries the enum name, such as "Playing".
        if (list != null) list.playbackState = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Tapping it opens the screen that owns the list. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        Playlist list = playlist;
        if (list != null && list.ownerName != null) {
            // The fromNotification extra tells the screen how it was opened. A list with no
            // ownerName gives a notification without a tap action.
            Intent open = new Intent().setClassName(this, list.ownerName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, NotificationIdGenerator.nextNotificationId(), open, 0));
        }
        return builder.build();
    }
}
