/*
 * Drives AudioService directly through onStartCommand under Robolectric, with ShadowMediaPlayer
 * making every source 1000 ms long and ready at once, and checks playback state, track order and
 * error handling. setUp registers a local-broadcast receiver that records each state change or
 * error message in order, then creates the service. Every test hands it a Playlist built by the
 * expander, sends actions through command, and moves the main looper's clock forward so that
 * tracks end. The states list holds what the service announced, so assertions on it check both the
 * broadcasts and their order.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions and extras are built from this package prefix; it must match the strings the service
     * puts on its broadcasts and reads from its intents, or the receiver hears nothing.
     */
    private static final String PREFIX = "com.ixlerel.dev470543.app713301.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread as broadcasts are delivered; JUnit builds a new instance for each
     * test, so the list starts empty every time.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every source a duration of 1000 ms and no preparation delay, so
        // a track ends once the clock moves past 1000 ms, which is why the tests idle for 1100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // Every category an intent carries must also be in the filter, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // Error broadcasts carry no state extra, so the error message is recorded in its
                // place; the last test reads it back from the end of the list.
                states.add(state != null ? state : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // create() only runs onCreate; the service is never started through the system, so
        // commands reach it only through command().
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Sends one action straight to onStartCommand with the row index in the track-index extra,
     * then idles the main looper so that posted work runs and queued local broadcasts reach the
     * receiver before the caller asserts.
     */
    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Titles and descriptions become "Track 0", "Track 1" and so on, the types are an array of
     * nulls, and the owner class name is what the notification's content intent is checked
     * against.
     */
    private static Playlist playlist(String... uris) {
        String[] texts = new String[uris.length];
        for (int i = 0; i < uris.length; i++) texts[i] = "Track " + i;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen/playlist_9", "List");
        expander.ownerName = "com.example.Owner";
        return expander.expand(uris, texts, texts, new String[uris.length]).getPlaylist();
    }

    @Test
    public void playsTheListAndMovesOnToTheEnd() {
        Playlist list = playlist("tone_a.wav", "tone_e.wav");
        service.setPlaylist(list);
        // Index 0 prepares at once and plays; the playlist's own playbackState follows the
        // service's.
        command(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals(1000, service.getDuration());
        assertEquals("Track 0", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.contentIntent);
        assertEquals("com.example.Owner", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Pausing and playing again do not prepare the track anew, which the states list shows as
        // Paused followed directly by Playing.
        command(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        // 1100 ms passes the 1000 ms end of track 0, so the service prepares and plays index 1;
        // another 1100 ms ends the last track, and with repeat off playback stops and the position
        // reads -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Track 1", service.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Stopped]", states.toString());
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack() {
        Playlist list = playlist("tone_a.wav", "tone_e.wav");
        // ONE_TRACK is set before the list is handed over: when track 1 ends the index stays 1 and
        // the track plays again.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(list);
        command(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS set through the service: the end of the last track wraps to 0, previous from
        // 0 wraps to 1, and next from 1 wraps to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, list.getCurrentIndex());
        command(service.getPreviousAction(), 0);
        assertEquals(1, list.getCurrentIndex());
        command(service.getNextAction(), 0);
        assertEquals(0, list.getCurrentIndex());
        command(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
    }

    @Test
    public void cachedTracksPlayFromTheirFileAndFailuresAreCounted() throws java.io.IOException {
        AudioCacheMap cache = new AudioCacheMap();
        // Maps the remote address to a file in the app's files dir and keeps it; the file does not
        // exist yet, so the first play streams from the network.
        cache.setPath("http://localhost:8000/cached.mp3", context.getFileStreamPath("cached.mp3").getPath());
        cache.setKeep("http://localhost:8000/cached.mp3", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        Playlist list = playlist("http://localhost:8000/cached.mp3", "http://localhost:8000/unknown.mp3");
        service.setPlaylist(list);

        command(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        // Once the file exists, the same play action plays it from disk and isStreaming turns
        // false.
        assertTrue(context.getFileStreamPath("cached.mp3").createNewFile());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // Reset so that the count below holds only the failure of the unreachable track.
        service.errorCount = 0;
        // ShadowMediaPlayer throws this IOException when that source is set, so index 1 fails: one
        // error is counted, playback stops, and an error broadcast names the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/unknown.mp3"), new java.io.IOException("unreachable"));
        command(service.getPlayAction(), 1);
        assertEquals(1, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 1", states.get(states.size() - 1));
    }
}
