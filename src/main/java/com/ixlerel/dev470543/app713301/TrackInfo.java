/*
 * Immutable holder for an audio file's tags, made only through the nested Builder, where any field
 * left unset stays null. empty() returns one shared instance with every field null.
 */
package com.ixlerel.dev470543.app713301;

/**
 * The tags of an audio file. Any of them may be null when the file does not carry it.
 */
public final class TrackInfo {
    /**
     * Created once when the class loads. Every empty() call returns this same object, so an
     * identity comparison with empty() works.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    /**
     * The duration is kept as text, and nothing here parses it.
     */
    public final String duration;

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * a TrackInfo that was already built.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        genre = builder.genre;
        duration = builder.duration;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Setters return the builder for chaining and may be called in any order or more than once.
     * The last value wins, and passing null clears a field.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String genre;
        private String duration;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Each call gives a new object, so one builder can produce several snapshots.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
