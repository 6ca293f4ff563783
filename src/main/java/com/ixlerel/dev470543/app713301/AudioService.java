package com.ixlerel.dev470543.app713301;

/**
 * The playback service. Its body comes with the playback issue; the playlist model needs its state.
 */
public class AudioService {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}
}
