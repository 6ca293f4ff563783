/*
 * Holds one track as a value: uri, title, description and type are fixed at construction, while
 * artist, album, year and genre stay settable. The type decides how a track is opened, whether the
 * audio cache may take it, and whether it counts as live. Items move between components as a
 * Parcelable.
 */
package com.ixlerel.dev470543.app713301;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (an asset name or a URL), what kind it is and its texts.
 */
public final class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a playlist's track-types array by its word.
     */
    public enum Type {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live"), PODCAST_FEED("podcast");

        final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or missing words give REMOTE for a URL and ASSET for anything else.
         */
        static Type fromWord(String word, String uri) {
            for (Type type : values()) {
                if (type.word.equalsIgnoreCase(word)) return type;
            }
            return isUrl(uri) ? REMOTE : ASSET;
        }
    }

    /**
     * Every empty() call returns this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;
    public String genre;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, not a stream, can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** Only a web address means something to whoever the track is shared with. */
    public boolean isShareable() {
        return isUrl(uri);
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is type, URI and title only; description and tags are ignored. Null URIs or
        // titles match each other through TextUtils.equals.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean isUrl(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by its enum name, not its word, and read back with valueOf. The
        // order of these writes must match the reads in createFromParcel.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
