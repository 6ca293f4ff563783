/*
 * Tests the app's background lookups: the status-line parse of LiveStreamInfoTask, the tag reading
 * of MetadataLoadTask and FileInfoTask through Robolectric's shadow retriever, and the silence of
 * a cancelled task. Every listener call is appended to heard in arrival order. The background work
 * runs inside execute, and idling the main looper then delivers the callbacks before the asserts.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final List<Object> heard = new ArrayList<>();
    private final LoadTask.LoadListener liveListener = new LoadTask.LoadListener() {
        @Override
        public void onLoaded(LoadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String message, int error) {
            heard.add(message + " " + error);
        }
    };
    private final TrackInfoListener tagsListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            heard.add(trackInfo);
        }
    };

    @Before
    public void runTasksAtOnce() {
        // Runs each task's background step synchronously in execute; the result callback is still
        // posted to the main looper, which deliver flushes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusLineBecomesALoadResult() throws IOException {
        try (TestServer server = new TestServer()) {
            // Only /7.html is served while the task gets the /stream URL, so this passes only if
            // the task reads the status page beside the stream. The title itself holds a comma,
            // and everything after the sixth field must stay in it.
            server.put("/7.html", "text/html", "<html><body>3,1,5,32,4,128,Artist - Song, Part 2</body></html>");
            new LiveStreamInfoTask(liveListener).execute(server.url("/stream"));
            deliver();
            LoadResult result = (LoadResult) heard.get(0);
            assertEquals(1, heard.size());
            assertEquals(3, result.currentListeners);
            assertEquals(1, result.serverStatus);
            assertEquals(5, result.peakListeners);
            assertEquals(32, result.maxListeners);
            assertEquals(4, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Artist - Song, Part 2", result.getSongTitle());
        }
    }

    @Test
    public void aWrongPageOrNoServerIsReportedThenTheEmptyResultFollows() throws IOException {
        String stream;
        try (TestServer server = new TestServer()) {
            server.put("/7.html", "text/html", "<html><body>Not a status</body></html>");
            stream = server.url("/stream");
            new LiveStreamInfoTask(liveListener).execute(stream);
            deliver();
        }
        // The server is closed by now, so this second run meets a port with nothing listening.
        new LiveStreamInfoTask(liveListener).execute(stream);
        deliver();
        // The order is: a non-status page gives the stream URL with -3, a refused connection gives
        // -1, and each error is followed by the same shared empty result instance.
        assertEquals(stream + " -3", heard.get(0));
        assertSame(LoadResult.empty(), heard.get(1));
        assertEquals(stream + " -1", heard.get(2));
        assertSame(LoadResult.empty(), heard.get(3));
    }

    @Test
    public void tagsOfAnAssetAndOfAUrlReachTheListener() throws IOException {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        // The shadow returns tags only for a source equal to this one, so fd, offset and length
        // must match what the task passes.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        String url = "http://localhost:8000/episode.mp3";
        DataSource urlSource = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(urlSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(urlSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // Results land in execute order, so index 0 is the asset and index 1 is the URL.
        new MetadataLoadTask(tagsListener).execute(asset);
        new FileInfoTask(tagsListener).execute(url);
        deliver();
        TrackInfo assetTags = (TrackInfo) heard.get(0);
        assertEquals("Tone", assetTags.title);
        assertEquals("Band", assetTags.artist);
        TrackInfo urlTags = (TrackInfo) heard.get(1);
        assertEquals("Host", urlTags.artist);
        assertEquals("2020", urlTags.year);
    }

    @Test
    public void aCancelledLookupReportsNothing() {
        MetadataTask live = new LiveStreamInfoTask(liveListener);
        // Cancelling before execute keeps both listeners silent, even with port 1 and a missing
        // file as inputs that would fail if the work ran.
        live.cancel(true);
        ((LiveStreamInfoTask) live).execute("http://127.0.0.1:1/stream");
        FileInfoTask file = new FileInfoTask(tagsListener);
        file.cancel(true);
        file.execute("/no/such/file.mp3");
        deliver();
        assertTrue(heard.isEmpty());
    }
}
