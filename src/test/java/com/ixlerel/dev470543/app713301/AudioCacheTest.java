/*
 * Robolectric tests for the audio cache. They cover the AudioCacheService download and delete
 * path, the Downloader's content checks and stopping, FileDownloader's cancel handling,
 * AudioCacheMap eviction and persistence, and the updater, loader and saver services.
 * IntentServices do not run by themselves here. runStarted pulls started intents from the shadow
 * application, runs them directly, then idles the main looper so posted broadcasts arrive.
 * listen() records the last segment of each local broadcast action in order, and the tests compare
 * these to expected lists.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body of the served track. File sizes are checked against its length.
     */
    private static final String SONG = "ID3 pretend audio bytes";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the next started service of the given IntentService class, as the system would. */
    static void runStarted(Class<? extends android.app.IntentService> type) {
        // Drains started intents in order until one targets the given class. Intents for other
        // classes are consumed and lost, and if none matches the test fails.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                // handleIntent calls onHandleIntent directly on the test thread, so the work is
                // finished when it returns.
                Robolectric.buildIntentService(type, intent).create().handleIntent();
                // Idling the main looper delivers whatever the service posted there, such as local
                // broadcasts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("not started: " + type.getSimpleName());
    }

    private List<String> listen(String... actions) {
        // A synchronized list, so adds from the receiver and reads by the test are serialised.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent carrying CATEGORY_DEFAULT matches only filters that list it, so without this
        // line such broadcasts would not be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the text after the last dot is kept, so
                // "...AudioCacheUpdater.broadcast.SAVED" is recorded as "SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return heard;
    }

    @Test
    public void downloadFillsTheCacheAndDeleteEmptiesIt() throws IOException {
        try (TestServer server = new TestServer()) {
            // The returned URL serves as both the download source and the cache key below.
            String url = server.put("/song.mp3", "audio/mpeg", SONG);
            AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
            // Uses the same cache file name that SetRingtoneService consults.
            service.setCurrentFilename("audio_cache.dat");
            // downloadAudio only queues the work by starting FileDownloader. The item stays QUEUED
            // until runStarted runs that service.
            assertTrue(service.downloadAudio(url, false, false, null));
            assertEquals(CacheItem.AudioCacheState.QUEUED, service.getItem(url).state);

            runStarted(FileDownloader.class);
            assertTrue(service.isCached(url));
            assertEquals(CacheItem.AudioCacheState.DOWNLOADED, service.getItem(url).state);
            File file = new File(service.getPath(url));
            // The size equals SONG's length, so the whole body was written.
            assertEquals(SONG.length(), file.length());
            // Downloads land under the app's private files directory.
            assertTrue(file.getPath().startsWith(context.getFilesDir().getPath()));
            // A second request for a cached URL still returns true, and no new download runs.
            assertTrue("already on disk", service.downloadAudio(url, false, false, null));
            assertTrue("no download runs, so the notification goes", shadowOf(service).isForegroundStopped());

            // The background part of the delete runs inline, and the idle that follows delivers
            // its main-thread completion.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            assertTrue(service.deleteCachedAudio(url));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(file.exists());
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void downloaderRefusesPagesAndFailuresAndStopsWhenAsked() throws IOException {
        try (TestServer server = new TestServer()) {
            File target = new File(context.getFilesDir(), "target.mp3");
            final long[] total = {0};
            // Returns true from every onProgress call, which makes the last download stop before
            // it finishes.
            Downloader.ProgressListener stopAtOnce = new Downloader.ProgressListener() {
                @Override
                public void setTotalBytes(long totalBytes) {
                    total[0] = totalBytes;
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    return true;
                }

                @Override
                public int getProgressInterval() {
                    return 4;
                }
            };
            String page = server.put("/page", "text/html; charset=utf-8", "<html></html>");
            try {
                // The fourth argument lists refused content types, so the HTML page is rejected
                // with its type named in the message.
                Downloader.download(page, target, "audio/*", Collections.singletonList("text/html"), stopAtOnce);
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("text/html"));
            }
            try {
                // A 404 response fails with the status code in the message, even with no refuse
                // list given.
                Downloader.download(server.url("/missing.mp3"), target, "audio/*", null, stopAtOnce);
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("404"));
            }
            Downloader.download(server.put("/song.mp3", "audio/mpeg", SONG), target, "audio/*", null, stopAtOnce);
            // The total size arrives through setTotalBytes before progress stops the download, and
            // stopping leaves neither the target nor its .part file.
            assertEquals(SONG.length(), total[0]);
            assertFalse(target.exists());
            assertFalse(new File(target.getPath() + ".part").exists());
        }
    }

    @Test
    public void downloaderAnswersACancelOnceAndTakesNoneForADownload() {
        List<String> heard = listen(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        // A cancel aimed at a URL that is not being downloaded.
        Intent other = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, "http://h/other.mp3");
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, other).create();
        // Each cancel enters through onStartCommand, as a started intent would. Start ids 1 and 2
        // keep the two cancels distinct.
        downloader.get().onStartCommand(other, 0, 1);
        downloader.handleIntent();
        // A cancel with no extras cancels whatever runs.
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Both cancels together give exactly one CANCELLED and no ERROR.
        assertEquals(Collections.singletonList("CANCELLED"), heard);
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedItemWithItsFile() throws IOException {
        final List<String> evicted = new ArrayList<>();
        final List<String> changes = new ArrayList<>();
        // Capacity 2: when a third tracked key is added, the least recently used entry is evicted,
        // and the listener reports the deletion of its file.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.EvictionListener() {
            @Override
            public void onFileDeleted(String key, String filename, boolean success) {
                evicted.add(key + " " + filename + " " + success);
            }
        });
        // The status listener is set straight on the field.
        map.statusListener = new CacheLoader.Callback() {
            @Override
            public void onCacheItemLoaded(String key, CacheItem.AudioCacheState state) {
                changes.add(key + " " + state);
            }
        };
        File a = new File(context.getFilesDir(), "a.mp3");
        assertTrue(a.createNewFile());
        map.setPath("a", a.getPath());
        map.setState("b", CacheItem.AudioCacheState.QUEUED);
        // Reading a makes b the least recently used, so adding c next evicts b. b has no file, so
        // there is no deletion report for it.
        map.getItem("a");
        map.setKeep("c", true);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        // a is now the least recently used, so adding d evicts it and deletes a.mp3. The report
        // carries the key, the bare file name and success.
        map.setState("d", CacheItem.AudioCacheState.ERROR);
        assertEquals(Collections.singletonList("a a.mp3 true"), evicted);
        assertFalse(a.exists());
        // Only setState calls reach the status listener. setPath and setKeep report nothing.
        assertEquals(java.util.Arrays.asList("b QUEUED", "d ERROR"), changes);
        // For a key with no entry, getPath resolves the name inside the map's directory.
        assertEquals(new File(map.getDirectory(), "x.mp3").getPath(), map.getPath("x.mp3"));
    }

    @Test
    public void updaterRecordsADownloadThatTheLoaderReadsBack() {
        List<String> heard = listen("com.ixlerel.dev470543.app713301.AudioCacheUpdater.broadcast.SAVED",
                "com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.LOADED",
                "com.ixlerel.dev470543.app713301.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.ixlerel.dev470543.app713301.AudioCacheSaver.broadcast.ERROR");
        // SET_DOWNLOADED records a key and a path into the named cache file, here other_cache.dat.
        Intent update = new Intent("com.ixlerel.dev470543.app713301.AudioCacheUpdater.action.SET_DOWNLOADED");
        update.putExtra("com.ixlerel.dev470543.app713301.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        update.putExtra("com.ixlerel.dev470543.app713301.extra.KEY", "http://h/1.mp3");
        update.putExtra("com.ixlerel.dev470543.app713301.extra.PATH", "/cache/1.mp3");
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().handleIntent();

        Intent load = new Intent().putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", "other_cache.dat");
        // Loading the same file name reads back what the updater saved.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        Intent absent = new Intent().putExtra("com.ixlerel.dev470543.app713301.extra.FILENAME", "absent.dat");
        // An absent file answers FILE_NOT_FOUND rather than LOADED. The saver given the same
        // absent name answers ERROR.
        Robolectric.buildIntentService(AudioCacheLoader.class, absent).create().handleIntent();
        Robolectric.buildIntentService(AudioCacheSaver.class, absent).create().handleIntent();
        // The four broadcasts are delivered only when the main looper idles, in the order they
        // were sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Arrays.asList("SAVED", "LOADED", "FILE_NOT_FOUND", "ERROR"), heard);
        // The loader fills the static map that getCacheMap returns for that name.
        AudioCacheMap loaded = AudioCacheService.getCacheMap("other_cache.dat");
        assertTrue(loaded.isCached("http://h/1.mp3"));
        assertEquals(CacheItem.AudioCacheState.DOWNLOADED, loaded.getState("http://h/1.mp3"));
        // The stored path /cache/1.mp3 comes back as the bare file name 1.mp3.
        assertEquals("1.mp3", loaded.getFileName("http://h/1.mp3"));
    }

    @Test
    public void mapLoadStopsOnAMissingFileOrACancelledTask() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        try {
            // Loading a file that was never saved throws FileNotFoundException rather than leaving
            // an empty map.
            map.load(context, "absent.dat", new CacheTaskImpl());
            fail();
        } catch (FileNotFoundException expected) {
        }
        CacheTask cancelled = new CacheTaskImpl();
        // With a cancelled task, save writes no file and load reads no entries.
        cancelled.cancel();
        map.setKeep("k", true);
        map.save(context, "map.dat", cancelled);
        assertFalse(context.getFileStreamPath("map.dat").exists());
        // With a live task, the entry kept under k survives a save and load round trip.
        map.save(context, "map.dat", new CacheTaskImpl());
        AudioCacheMap other = new AudioCacheMap();
        other.load(context, "map.dat", cancelled);
        assertFalse(other.contains("k"));
        other.load(context, "map.dat", new CacheTaskImpl());
        assertTrue(other.isCached("k"));
    }
}
