/*
 * Keeps items in insertion order and, in SHUFFLE mode, a lazily drawn permutation of their
 * indices; advance() and previous() walk that play order and store the index they reach in
 * currentIndex. PlaylistExpander builds a Playlist from string-array resources, replacing podcast
 * feeds with their episodes fetched over HTTP, and PlaylistLoader reads and writes one as a JSON
 * file in the app's files folder. Both helpers record their progress in a volatile LoadState that
 * another thread may set to CANCELLED. Being nested, both write items directly.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its play position, its repeat and shuffle modes and the playback
 * state of its current track. Shuffling changes only the play order; items keep their positions.
 */
public final class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** Why the list moves on: a user's tap, or the end of the current track. */
    public enum Advance {MANUAL, AUTOMATIC}

    public enum PlaylistSource {AUTOMATIC}

    public final String id;
    public String title;
    public String description;
    public String folder;
    public String ownerName;
    public PlaylistSource source;
    /**
     * The modes and playbackState are volatile, so a change made on one thread is seen by the next
     * advance on another.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Only the nested builders fill this list; no public method adds or removes an item.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is selected; every write keeps it either -1 or a valid index.
     */
    private volatile int currentIndex = -1;
    /**
     * A permutation of 0..size-1, used only in SHUFFLE mode; it stays null until first needed, and
     * playOrder redraws it when its length no longer matches the list.
     */
    private int[] order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Called by the screens before they compare lists; there is nothing to set up. */
    public static void ensureInit() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index out of range, including -1 when nothing is selected.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the selection (-1). */
    public void setCurrentIndex(int index) {
        // For a three-item list, 3 and -5 both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentTrack(int index) {
        // An argument of -1 gives false even when nothing is selected.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that isSameAs matches wins when duplicates are present.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri matches the first item
            // that has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two lists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the tracks position by position in play order. In SHUFFLE mode, playOrder may
        // draw a fresh order here for either list.
        if (other == null || other.size() != size()) return false;
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).isSameAs(other.items.get(theirs[i]))) return false;
        }
        return true;
    }

    /** Draws a new random play order. */
    public synchronized void shuffle() {
        // Boxing into a List lets Collections.shuffle draw the permutation; for three items the
        // result is an order such as [2, 0, 1].
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) positions.add(i);
        Collections.shuffle(positions);
        int[] shuffled = new int[positions.size()];
        for (int i = 0; i < shuffled.length; i++) shuffled[i] = positions.get(i);
        // The array is complete before it is assigned, so playOrder never sees a partial order.
        order = shuffled;
    }

    /**
     * Moves to the next track of the play order and returns its index. ONE_TRACK replays the
     * current track when it ends; ALL_TRACKS wraps to the start; otherwise the end gives -1 and the
     * current index stays.
     */
    public synchronized int advance(Advance reason) {
        // Only an automatic advance repeats one track; a tap with ONE_TRACK still moves on.
        if (reason == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        // With no selection, positionOf gives -1, so position is 0 and the first track of the play
        // order starts.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            // At the end of [0, 1, 2] with OFF, position 3 returns -1; with ALL_TRACKS it wraps to
            // index 0. An empty list always returns -1.
            if (repeatMode != RepeatMode.ALL_TRACKS || playOrder.length == 0) return -1;
            position = 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /** Moves to the previous track of the play order; ALL_TRACKS wraps from the first to the last. */
    public synchronized int previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) return -1;
        // From the first track the position is -1: ALL_TRACKS goes to the last track, other modes
        // stay on the first. With no selection the position is -2, and the same rule applies.
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    private synchronized int[] playOrder() {
        // In SEQUENTIAL mode a fresh identity array is made on every call. The stored shuffle
        // order is kept and reused if SHUFFLE returns with the same size.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A null order, or one of a different length, is redrawn in full.
            if (order == null || order.length != items.size()) shuffle();
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) sequence[i] = i;
        return sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        // Linear search that gives -1 when the index is absent; advance turns that into position 0
        // and previous into -2.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) return i;
        }
        return -1;
    }

    /** True when a track-types array names a type that is fetched and replaced by its tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the types array is walked; a file missing at index i is passed as null.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            // Any entry that fromWord reads as PODCAST_FEED makes the whole list expandable.
            if (AudioItem.Type.fromWord(types[i], at(files, i)) == AudioItem.Type.PODCAST_FEED) return true;
        }
        return false;
    }

    private static String at(String[] array, int index) {
        // Guards parallel arrays of unequal length: a short or null array yields null instead of
        // an exception.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Makes a Playlist from four parallel arrays: files, titles, descriptions and track types.
     * build() takes every entry as it is; expand() fetches each podcast feed and puts its episodes
     * in its place.
     */
    public static final class PlaylistExpander {
        public String playlistId;
        public String title;
        public String description;
        public String ownerName;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * files starts empty, so build() before any arrays are set gives an empty Playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private Playlist playlist;
        /**
         * volatile, so a cancel() from another thread is seen between feeds.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * The Context is not kept; playlistId and title stay null until they are set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * The four arrays are parallel. files sets the length, and the others may be shorter.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            setArrays(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
            return this;
        }

        private void setArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            Playlist result = newPlaylist();
            // Podcast feeds stay single PODCAST_FEED items here; nothing is fetched.
            for (int i = 0; i < files.length; i++) result.items.add(itemAt(i));
            return result;
        }

        /** Fetches the feeds over HTTP; getPlaylist() is then null when one failed or on cancel. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setArrays(files, titles, descriptions, types);
            // Set before work starts, so isRunning is true while the feeds are fetched.
            state = PlaylistLoader.LoadState.RUNNING;
            Playlist result = newPlaylist();
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked once per entry, so a cancel during a feed fetch takes effect only
                    // after that fetch ends; the partial list is then dropped and getPlaylist
                    // stays null.
                    if (isCancelled()) return this;
                    AudioItem item = itemAt(i);
                    if (item.type == AudioItem.Type.PODCAST_FEED) {
                        result.items.addAll(readFeed(item.uri));
                    } else {
                        result.items.add(item);
                    }
                }
                // playlist is assigned only after every entry is done, so a reader never gets a
                // half-expanded list.
                playlist = result;
                state = PlaylistLoader.LoadState.DONE;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A cancel that lands while the failure is handled keeps the state CANCELLED
                // instead of FAILED.
                if (!isCancelled()) state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private Playlist newPlaylist() {
            // Each call makes a new Playlist with the builder's current settings and no items; the
            // caller adds them.
            Playlist result = new Playlist(playlistId, title);
            result.description = description;
            result.ownerName = ownerName;
            result.source = source;
            result.repeatMode = repeatMode;
            result.shuffleMode = shuffleMode;
            return result;
        }

        private AudioItem itemAt(int i) {
            // Title, description and type may be missing for index i; the type word and the file
            // go to fromWord together.
            return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromWord(at(types, i), files[i]));
        }

        /** An RSS 2.0 feed: each item with an enclosure becomes a remote track. */
        private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            // Fails after 15 s waiting to connect or 15 s without data.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status outside 200-299 is an IOException, which fails the whole expand.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String title = null, description = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Opening an item resets the three values, so nothing carries over from
                        // the previous episode.
                        if ("item".equals(name)) {
                            inItem = true;
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            // Title and description count only inside an item, so the channel's
                            // own title is ignored. nextText leaves the parser on the closing tag,
                            // and the loop's next() moves past it.
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(name)) {
                            // An enclosure without a url attribute leaves the value null.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Closing an item adds an episode only when an enclosure url was found;
                        // items without one are dropped. A missing title or description stays
                        // null.
                        inItem = false;
                        if (enclosure != null) {
                            episodes.add(new AudioItem(enclosure, title, description, AudioItem.Type.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. open() reads the file and its
     * time, load() makes the Playlist from it; state may be set to CANCELLED from another thread.
     */
    public static final class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile: another thread sets CANCELLED directly, and each step checks it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Last-modified time of the file read by open(), in milliseconds since the epoch; 0 until
         * then.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Text read by open() and parsed by load(); load() returns null while it is null.
         */
        private String json;

        /**
         * This form is for reading; the one taking a Playlist is for save().
         */
        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** @throws FileNotFoundException when there is no such playlist file */
        public void open(Context context, String name) throws IOException {
            // A cancel before open() leaves the file unread and the state CANCELLED.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            File file = new File(context.getFilesDir(), name);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel mid-read stops the loop. The partial text is still stored, but the
                // state stays CANCELLED, so load() returns null.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
                json = bytes.toString("UTF-8");
                timestamp = file.lastModified();
            } catch (IOException e) {
                if (!isCancelled()) state = LoadState.FAILED;
                // The state is set before the rethrow, so callers see both; a missing file arrives
                // as FileNotFoundException, which is an IOException.
                throw e;
            }
            if (!isCancelled()) state = LoadState.DONE;
        }

        /** The playlist of the file read by open(), or null when it holds none. */
        public Playlist load(Context context) throws IOException {
            // load needs a successful open() first.
            if (json == null || isCancelled()) return null;
            try {
                JSONObject object = new JSONObject(json);
                // optString with a null fallback gives null for a missing key.
                Playlist result = new Playlist(object.optString("id", null), object.optString("title", null));
                result.description = object.optString("description", null);
                result.folder = object.optString("folder", null);
                result.ownerName = object.optString("ownerName", null);
                // Missing modes fall back to OFF and SEQUENTIAL; an unknown name throws
                // IllegalArgumentException, which is caught below.
                result.repeatMode = RepeatMode.valueOf(object.optString("repeatMode", RepeatMode.OFF.name()));
                result.shuffleMode = ShuffleMode.valueOf(object.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // items is required: a file without it raises a JSONException and so an
                // IOException.
                JSONArray array = object.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Every item needs a uri and a type; one missing value fails the whole file.
                    result.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type"))));
                }
                // A saved index past the end of the items becomes -1 through setCurrentIndex.
                result.setCurrentIndex(object.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // On success load does not set DONE; the state keeps what open() left.
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + e.getMessage(), e);
            }
        }

        /** Writes to a temporary file first, so a reader never sees half a playlist. */
        public void save(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            try {
                // JSONObject.put with a null value leaves the key out, and load's null fallbacks
                // read it back as null.
                JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("description", playlist.description);
                object.put("folder", playlist.folder);
                object.put("ownerName", playlist.ownerName);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                object.put("items", array);
                File file = new File(context.getFilesDir(), name);
                // The temporary file sits in the same folder, so the rename stays on one
                // filesystem.
                File temporary = new File(context.getFilesDir(), name + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(object.toString().getBytes("UTF-8"));
                }
                // renameTo reports failure only by returning false, so it is turned into an
                // IOException here.
                if (!temporary.renameTo(file)) throw new IOException("Cannot write " + file);
                state = LoadState.DONE;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSON failures are wrapped and IO failures rethrown as they are, so callers
                // handle one exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
