/*
 * Unit checks of Playlist: how advance and previous choose the next index under each repeat and
 * shuffle mode, what each AudioItem kind allows, how PlaylistLoader saves a list, reads it back
 * and fails, and how PlaylistExpander replaces a podcast feed by its episodes. threeTracks builds
 * an asset, a remote file and a live stream in that order, so indices 0, 1 and 2 stand for those
 * kinds throughout.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen/playlist_4", "Three");
        return expander.expand(new String[] {"a.mp3", "http://localhost:1/b.mp3", "http://localhost:1/live"},
                new String[] {"A", "B", "Live"}, new String[] {"", "", ""}, new String[] {"asset", "remote", "live"}).getPlaylist();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // With no current track a manual advance starts at 0; after the last track an automatic
        // advance with repeat off returns -1 but leaves the current index at 2.
        assertEquals(0, playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: forward from 2 to 0, then back from 0 to 2.
        assertEquals(0, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on an automatic advance, giving 2 again; previous and a manual
        // advance still move, 2 to 1 and back to 2.
        assertEquals(2, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(1, playlist.previous());
        assertEquals(2, playlist.advance(Playlist.Advance.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0; an index outside 0..2 such as 7 leaves
        // no current track, -1, and -1 never counts as the current track.
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentTrack(-1));
    }

    @Test
    public void shufflePlaysEveryTrackOnceWithoutMovingItems() {
        Playlist playlist = threeTracks();
        Playlist copy = threeTracks();
        assertTrue(playlist.hasSameOrder(copy));
        // Shuffle chooses an order of indices without reordering the items: three automatic
        // advances visit 0, 1 and 2 once each, the fourth returns -1 with repeat off, and getItem
        // and indexOf still see the built order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) played.add(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(3, played.size());
        assertEquals(-1, playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals("A", playlist.getItem(0).title);
        assertEquals(2, playlist.indexOf("http://localhost:1/live"));
        assertEquals(1, playlist.indexOf(copy.getItem(1)));
        // Two separate builds of the same tracks count as the same playlist but not as the same
        // instance.
        assertTrue(playlist.isSamePlaylist(copy));
        assertFalse(playlist.isSameInstance(copy));
    }

    @Test
    public void itemKindsDecideWhatAnItemOffers() {
        Playlist playlist = threeTracks();
        AudioItem asset = playlist.getItem(0), remote = playlist.getItem(1), live = playlist.getItem(2);
        // Kinds come from the type strings "asset", "remote" and "live": only the remote file is
        // cacheable, and both network kinds are shareable.
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.isShareable());
        assertTrue(remote.isCacheable() && remote.isShareable() && !remote.type.isLive());
        assertTrue(live.type.isLive() && !live.isCacheable() && live.isShareable());
        // areSame accepts nulls: two nulls match, a null and an item do not.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(asset, null));
        assertFalse(remote.isSameAs(AudioItem.empty()));
    }

    @Test
    public void loaderSavesAndLoadsAPlaylist() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.ownerName = "Owner";
        // Repeat mode, owner name and current index are set so that each one is checked after the
        // round trip.
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open reads the file and its timestamp first; load then builds the playlist from what was
        // read.
        loader.open(context, "list.json");
        assertTrue(loader.timestamp > 0);
        Playlist loaded = loader.load(context);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Owner", loaded.ownerName);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);

        try {
            // A missing file fails in open with FileNotFoundException; a file that is not JSON
            // opens, then load throws IOException and the loader reports hasFailed.
            new Playlist.PlaylistLoader().open(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.open(context, "bad.json");
        try {
            bad.load(context);
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void expanderReplacesAFeedByItsEpisodes() throws IOException {
        try (TestServer server = new TestServer()) {
            // put serves the feed and returns its address, which becomes the podcast track's uri;
            // one of the feed's three items has no enclosure.
            String feed = server.put("/feed.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://h/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>");
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            Playlist playlist = expander.expand(new String[] {"a.mp3", feed}, new String[] {"A", "Feed"},
                    new String[] {"", ""}, new String[] {"asset", "podcast"}).getPlaylist();
            // The asset plus the two episodes with enclosures make 3 rows, the item without audio
            // being dropped; the episodes at 1 and 2 take their titles, descriptions and enclosure
            // urls.
            assertEquals(3, playlist.size());
            assertEquals("One", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            assertEquals("http://h/2.mp3", playlist.getItem(2).uri);
            // Episodes are cacheable, as remote files are.
            assertTrue(playlist.getItem(2).isCacheable());

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "title");
            // An address the server was never given: expansion fails, leaves no playlist, and is
            // no longer running once expand returns.
            failing.expand(new String[] {server.url("/none.xml")}, new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"});
            assertNull(failing.getPlaylist());
            assertFalse(failing.isRunning());
        }
    }
}
