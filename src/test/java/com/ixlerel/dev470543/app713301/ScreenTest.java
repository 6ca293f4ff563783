/*
 * Runs each of the six screens, one parameter each, through what a user can do: tapping rows and
 * buttons, the row context menu and the options menu, and checks playback, downloads, track info,
 * sharing, alarm sounds and the notification. Before each test a local server on port 8000 serves
 * the stub files; each test builds a ScreenHarness so that the screen talks to real service
 * objects, and every harness is closed afterwards. Context menu actions are chosen by group number
 * with the row index as the item id, and the screen's resource arrays are read by name to learn
 * what its playlist declares.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each thing a screen offers, tried as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private static final String PACKAGE = "com.ixlerel.dev470543.app713301";
    /** The six screens by id, so that each one's playlist id ends in its place here. */
    static final String[] SCREENS = {"Audioplayer_1588298996_b10eadace5", "Audioplayer_1588299246_39769b8af1",
            "Audioplayer_1588299478_9e29fed506", "Audioplayer_1588299667_cfb12beff0", "Audioplayer_1588300144_197a7a5569",
            "Audioplayer_1588300412_98e306e06a"};

    /**
     * One run per screen, named by its class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : SCREENS) {
            // -Dscreen=<class name> tries one screen alone.
            if (System.getProperty("screen", screen).equals(screen)) screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    /** The stand-in podcast host and Shoutcast server at the sample playlists' localhost:8000. */
    private TestServer host;

    @Before
    public void startHost() throws IOException {
        // Each file in stubs/content is served at its own name, .xml files as RSS feeds and the
        // rest as WAV audio.
        host = new TestServer(8000);
        for (java.io.File file : new java.io.File("stubs/content").listFiles()) {
            host.put("/" + file.getName(), file.getName().endsWith(".xml") ? "application/rss+xml" : "audio/wav",
                    new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1"));
        }
    }

    @After
    public void stopHost() {
        // Harnesses close before the server, so screens and services stop while it still answers.
        ScreenHarness.closeAll();
        host.close();
    }

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @SuppressWarnings("unchecked")
    private ScreenHarness start() throws ClassNotFoundException {
        // A fresh harness, with new AudioService and AudioCacheService instances.
        return new ScreenHarness((Class<? extends Activity>) Class.forName(PACKAGE + "." + screen));
    }

    private String[] array(String name) {
        // Reads the screen's string array named by the screen id, "_track_" and the given name,
        // such as the titles or the types its playlist declares.
        return context.getResources().getStringArray(context.getResources().getIdentifier(screen + "_track_" + name, "array", PACKAGE));
    }

    /** The first track of a kind in the screen's list, as the screen shows it. */
    private static int indexOf(ScreenHarness harness, AudioItem.Type type) {
        PlaylistAdapter adapter = (PlaylistAdapter) harness.list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((AudioItem) adapter.getItem(i)).type == type) return i;
        }
        // A screen without a row of that kind fails the test instead of yielding a wrong index.
        throw new AssertionError("no " + type);
    }

    private static AudioItem item(ScreenHarness harness, int index) {
        return (AudioItem) ((PlaylistAdapter) harness.list().getAdapter()).getItem(index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The context menu a long press on a row offers, as group:title lines. */
    private static List<String> contextMenu(Activity activity, int index) {
        final List<String> offered = new ArrayList<>();
        final RoboMenu items = new RoboMenu(activity);
        // The proxy answers only the four-argument add(group, id, order, title), turning a
        // resource-id title into text and recording "group:title"; methods that return a
        // ContextMenu return the proxy so chained calls go on, and all others return null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        String title = args[3] instanceof Integer ? activity.getString((Integer) args[3]) : String.valueOf(args[3]);
                        offered.add(args[0] + ":" + title);
                        return items.add((Integer) args[0], (Integer) args[1], (Integer) args[2], title);
                    }
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        ((PlaylistAdapter.ContextMenuListener) activity).onContextMenuAction(menu, index);
        return offered;
    }

    private static void choose(ScreenHarness harness, int group, int index) {
        // The action rides in the group and the row index in the item id, which is how the screen
        // reads a context choice; settling then runs the work the choice started.
        MenuItem item = new RoboMenu(harness.activity).add(group, index, 0, "");
        harness.activity.onContextItemSelected(item);
        harness.settle();
    }

    @Test
    public void startsWithItsPlaylistListed() throws Exception {
        ScreenHarness harness = start();
        // At least as many rows as declared titles, since a podcast entry expands into its
        // episodes.
        assertTrue(harness.list().getAdapter().getItemCount() >= array("titles").length);
        View row = harness.list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals(item(harness, 0).title, ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Before anything plays, the title shows the no_track text and the play button is visible.
        assertEquals(context.getString(R.string.no_track), text(harness.activity, R.id.track_title));
        assertEquals(View.VISIBLE, harness.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        ScreenHarness harness = start();
        // An asset row plays without the network; the row after it must exist for the next step
        // below.
        int asset = indexOf(harness, AudioItem.Type.ASSET);
        harness.tapRow(asset);
        assertTrue(harness.audioService.isPlaying());
        assertEquals(item(harness, asset).title, harness.audioService.getCurrentItem().title);
        assertEquals(item(harness, asset).title, text(harness.activity, R.id.track_title));
        // While playing, pause shows and play hides.
        assertEquals(View.VISIBLE, harness.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, harness.activity.findViewById(R.id.play).getVisibility());

        harness.tap(R.id.pause);
        assertTrue(harness.audioService.isPaused());
        // 600 ms after pausing, the blink has hidden the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, harness.activity.findViewById(R.id.time_current).getVisibility());
        // With the screen stopped the blink must halt: the visibility sampled now is the same 500
        // ms later.
        harness.controller.pause().stop();
        int shown = harness.activity.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("no blinking while the screen is stopped", shown, harness.activity.findViewById(R.id.time_current).getVisibility());
        // After start and resume, and settling the rebind, two samples 500 ms apart differ, so the
        // blinking has resumed.
        harness.controller.start().resume();
        harness.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shown = harness.activity.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse("blinks again once started", shown == harness.activity.findViewById(R.id.time_current).getVisibility());
        harness.tap(R.id.play);
        assertTrue(harness.audioService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time stays while playing", View.VISIBLE, harness.activity.findViewById(R.id.time_current).getVisibility());
        // Next moves to the following row and prev comes back; stop comes from the options menu
        // rather than a button.
        harness.tap(R.id.next);
        assertEquals(asset + 1, harness.audioService.getPlaylist().getCurrentIndex());
        harness.tap(R.id.prev);
        assertEquals(asset, harness.audioService.getPlaylist().getCurrentIndex());
        harness.activity.onOptionsItemSelected(new RoboMenu(harness.activity).add(0, R.id.stop, 0, ""));
        harness.settle();
        assertTrue(harness.audioService.isStopped());
    }

    @Test
    public void repeatAndShuffleButtonsCycleAndAreRemembered() throws Exception {
        ScreenHarness harness = start();
        harness.tapRow(0);
        // Repeat cycles from off to ONE_TRACK to ALL_TRACKS; shuffle turns on with one tap.
        harness.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getRepeatMode());
        harness.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getRepeatMode());
        harness.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getShuffleMode());
        harness.controller.pause().stop().destroy();

        // The new harness has new service instances, so the modes found after tapping the first
        // row were not held by the new service.
        ScreenHarness again = start();
        again.tapRow(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, again.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The screen opens its own descriptor of the asset: tags are found by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ScreenHarness harness = start();
        int index = indexOf(harness, AudioItem.Type.ASSET);
        android.content.res.AssetFileDescriptor asset = context.getAssets().openFd(item(harness, index).uri);
        // Three tags are registered under the data source the screen will open; album is not, so
        // its field must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        assertTrue(contextMenu(harness.activity, index).contains("6:" + context.getString(R.string.audio_context_menu_track_info)));
        // Group 6 opens the track info dialog for the row.
        choose(harness, 6, index);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(item(harness, index).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        // Two screens' callbacks put the genre into the year slot, under its own heading.
        boolean genre = screen.equals(SCREENS[0]) || screen.equals(SCREENS[5]);
        assertEquals(context.getString(genre ? R.string.genre : R.string.year) + ": " + (genre ? "Jazz" : "1999"),
                ((TextView) dialog.findViewById(R.id.year_heading)).getText() + ": " + ((TextView) dialog.findViewById(R.id.year_text)).getText());

        // The screen turns while the tags still load: its progress dialog is restored and starts the
        // lookup again before the list is in, as Activity.restoreManagedDialogs does.
        dialog.dismiss();
        // From here tasks never run, so the tag lookup started by choosing again stays pending
        // while the screen's state is saved.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(harness, 6, index);
        android.os.Bundle state = new android.os.Bundle();
        harness.controller.saveInstanceState(state);
        org.robolectric.android.controller.ActivityController<? extends Activity> turned =
                Robolectric.buildActivity(harness.activity.getClass()).create(state);
        java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        // Preparing dialog 3 on it mirrors the restore; the test passes as long as this throws
        // nothing.
        prepare.invoke(turned.get(), 3, new Dialog(turned.get()));
        turned.destroy();
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        // The dialog's title must end with the page's last field, and its status text must contain
        // the listeners text formatted with 2 and 2.
        host.put("/7.html", "text/html", "<html><body>2,1,3,32,2,64,Evening Show</body></html>");
        ScreenHarness harness = start();
        choose(harness, 6, indexOf(harness, AudioItem.Type.LIVE_STREAM));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.endsWith("Evening Show"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(context.getString(R.string.metadata_current_listeners, 2, 2)));
    }

    @Test
    public void sharingSendsWhatIsPlayingWithItsAddress() throws Exception {
        ScreenHarness harness = start();
        int live = indexOf(harness, AudioItem.Type.LIVE_STREAM);
        assertTrue(contextMenu(harness.activity, live).contains("4:" + context.getString(R.string.audio_context_menu_share)));
        choose(harness, 4, live);
        // Sharing starts an ACTION_SEND activity whose text is listening_to with the title and the
        // address joined by a space.
        Intent share = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.listening_to, item(harness, live).title + " " + item(harness, live).uri),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneCopiesTheTrackUnderItsOwnNameAndMakesItTheDefault() throws Exception {
        // Write permission and mounted external storage let the copy be made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenHarness harness = start();
        int asset = indexOf(harness, AudioItem.Type.ASSET);
        assertTrue(contextMenu(harness.activity, asset).contains("1:" + context.getString(R.string.audio_context_menu_ringtone)));
        // Group 3 makes the copy the default alarm sound; its size must equal the asset's length.
        choose(harness, 3, asset);
        android.net.Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        try (java.io.InputStream copy = context.getContentResolver().openInputStream(alarm)) {
            assertEquals(context.getAssets().openFd(item(harness, asset).uri).getLength(), copy.available());
        }

        // A remote track is copied from the test server, under its own name and type.
        int remote = indexOf(harness, AudioItem.Type.REMOTE);
        // The expected display name is the last path segment of the remote address.
        String name = android.net.Uri.parse(item(harness, remote).uri).getLastPathSegment();
        assertTrue(contextMenu(harness.activity, remote).contains("3:" + context.getString(R.string.audio_context_menu_alarm_sound)));
        choose(harness, 3, remote);
        // The latest insert into the content resolver carries the copy's name and MIME type; the
        // type falls back to audio/mpeg when the extension map has no entry for wav.
        android.content.ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements()
                .get(shadowOf(context.getContentResolver()).getInsertStatements().size() - 1).getContentValues();
        assertEquals(name, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
        assertEquals(type != null ? type : "audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (java.io.InputStream copy = context.getContentResolver().openInputStream(alarm)) {
            // The copy's size equals that of the stub file served under that name.
            assertEquals(new java.io.File("stubs/content", name).length(), copy.available());
        }
    }

    @Test
    public void downloadedTracksPlayFromTheirFileUntilDeleted() throws Exception {
        ScreenHarness harness = start();
        int remote = indexOf(harness, AudioItem.Type.REMOTE);
        String uri = item(harness, remote).uri;
        assertTrue(contextMenu(harness.activity, remote).contains("12:" + context.getString(R.string.audio_context_menu_download)));
        // Group 12 downloads the row; the cache service then knows the address, and its file holds
        // data.
        choose(harness, 12, remote);
        assertTrue(harness.cacheService.isCached(uri));
        java.io.File file = new java.io.File(harness.cacheService.getPath(uri));
        assertTrue(file.length() > 0);
        List<String> offered = contextMenu(harness.activity, remote);
        // A cached row offers play cached (15) and delete download (19).
        assertTrue(offered.toString(), offered.contains("15:" + context.getString(R.string.audio_context_menu_play_cached))
                && offered.contains("19:" + context.getString(R.string.audio_context_menu_delete_download)));

        // Playing the cached copy: the current item is the remote address, yet nothing streams.
        choose(harness, 15, remote);
        assertTrue(harness.audioService.isPlaying());
        assertEquals(uri, harness.audioService.getCurrentItem().uri);
        assertFalse("plays the file, not the network", harness.audioService.isStreaming());

        // Deleting removes the file and the cache entry, and the row offers download and play (11)
        // again.
        choose(harness, 19, remote);
        assertFalse(file.exists());
        assertFalse(harness.cacheService.isCached(uri));
        assertTrue(contextMenu(harness.activity, remote).contains("11:" + context.getString(R.string.audio_context_menu_download_and_play)));
    }

    @Test
    public void downloadAndPlayPlaysThisScreensTrackWhileTheServiceHoldsAnotherList() throws Exception {
        // Always a different screen: SCREENS[4] when testing SCREENS[5], otherwise SCREENS[5].
        String other = screen.equals(SCREENS[5]) ? SCREENS[4] : SCREENS[5];
        @SuppressWarnings("unchecked")
        ScreenHarness first = new ScreenHarness((Class<? extends Activity>) Class.forName(PACKAGE + "." + other));
        // Tapping the other screen's first row puts its list into the shared service.
        first.tapRow(0);
        @SuppressWarnings("unchecked")
        ScreenHarness harness = new ScreenHarness(first, (Class<? extends Activity>) Class.forName(PACKAGE + "." + screen));
        int remote = indexOf(harness, AudioItem.Type.REMOTE);
        // With no saved list, the service gets the list that the manager expands anew.
        new java.io.File(context.getFilesDir(), screen + "_playlist.json").delete();
        // Download and play must fetch the row, switch the service to this screen's list, for the
        // third screen id "Audioplayer_1588299478_9e29fed506/playlist_2", and play the cached
        // file.
        choose(harness, 11, remote);
        assertTrue(harness.cacheService.isCached(item(harness, remote).uri));
        assertEquals(screen + "/playlist_" + Arrays.asList(SCREENS).indexOf(screen), harness.audioService.getPlaylist().id);
        assertEquals(item(harness, remote).uri, harness.audioService.getCurrentItem().uri);
        assertTrue(harness.audioService.isPlaying());
        assertFalse(harness.audioService.isStreaming());
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackFromStartingAndBindingAgainDoesNot() throws Exception {
        ScreenHarness harness = start();
        // From here sources take 500 ms to prepare, so a track is still preparing right after its
        // row is tapped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 500));
        harness.tapRow(0);
        assertTrue(harness.audioService.isPreparing());
        // Stopping and starting the screen rebinds it; the start that the tap asked for must
        // survive, so the track plays after 600 ms.
        harness.controller.stop().start();
        harness.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the start that the user asked for stays", harness.audioService.isPlaying());

        harness.tapRow(1);
        assertTrue(harness.audioService.isPreparing());
        // Pausing while row 1 prepares keeps it from starting once ready; play then starts that
        // same track.
        harness.tap(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(harness.audioService.isPaused());
        harness.tap(R.id.play);
        assertTrue(harness.audioService.isPlaying());
        assertEquals(item(harness, 1).uri, harness.audioService.getCurrentItem().uri);
    }

    @Test
    public void aDownloadedTrackPlaysOnWhereItWasLeftUntilRestarted() throws Exception {
        ScreenHarness harness = start();
        int remote = indexOf(harness, AudioItem.Type.REMOTE);
        int asset = indexOf(harness, AudioItem.Type.ASSET);
        String uri = item(harness, remote).uri;
        // Download (12), then play the cached copy (15); after 400 ms of play, pausing stores the
        // position in the cache item's progress.
        choose(harness, 12, remote);
        choose(harness, 15, remote);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        harness.tap(R.id.pause);
        int left = harness.cacheService.getItem(uri).progress;
        assertTrue(String.valueOf(left), left >= 400);

        // Playing another row and coming back resumes within 100 ms of where the track was left.
        harness.tapRow(asset);
        choose(harness, 15, remote);
        int resumed = harness.audioService.getCurrentPosition();
        assertTrue(resumed + " from " + left, resumed >= left && resumed < left + 100);
        harness.tapRow(asset);
        assertTrue(contextMenu(harness.activity, remote).contains("18:" + context.getString(R.string.audio_context_menu_restart)));
        // Restart (18) clears the stored position, so the next cached play starts within the first
        // 100 ms.
        choose(harness, 18, remote);
        choose(harness, 15, remote);
        assertTrue(harness.audioService.getCurrentPosition() < 100);
    }

    @Test
    public void theNotificationOpensTheScreenOfThePlayingList() throws Exception {
        ScreenHarness harness = start();
        harness.tapRow(0);
        // The foreground notification's content intent opens this screen with fromNotification
        // set.
        Intent open = shadowOf(shadowOf(harness.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PACKAGE + "." + screen, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playsItsOwnPlaylistFromItsOwnManager() throws Exception {
        ScreenHarness harness = start();
        harness.tapRow(0);
        Playlist playing = harness.audioService.getPlaylist();
        assertEquals(screen + "/playlist_" + Arrays.asList(SCREENS).indexOf(screen), playing.id);
        assertEquals(item(harness, 0).uri, harness.audioService.getCurrentItem().uri);
        assertTrue(harness.audioService.isPlaying());
        // Only screens that declare a podcast expand: the manager's current list is the playing
        // one, with more tracks than declared types because the feed became its episodes.
        if (Arrays.asList(array("types")).contains("podcast")) {
            Class<?> manager = Class.forName(PACKAGE + "." + screen + "_PlaylistManager");
            Playlist expanded = (Playlist) PlaylistManagerTest.method(manager, "getCurrentPlaylist", "getSharedPlaylist").invoke(null);
            assertTrue(expanded.isSamePlaylist(playing) && expanded.hasSameOrder(playing));
            assertTrue(playing.size() > array("types").length);
            // The saved file must exist before the refresh; deleting it and refreshing from the
            // options menu must write it again.
            java.io.File saved = new java.io.File(context.getFilesDir(), screen + "_playlist.json");
            assertTrue(saved.delete());
            harness.activity.onOptionsItemSelected(new RoboMenu(harness.activity).add(0, R.id.refresh, 0, ""));
            harness.settle();
            assertTrue("refresh expands and saves the list again", saved.exists());
        }
    }
}
