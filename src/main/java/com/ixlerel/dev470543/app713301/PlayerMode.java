/*
 * A single-value enum; STREAM is the only mode a screen can hold.
 */
package com.ixlerel.dev470543.app713301;

/** How a screen plays its tracks: streamed by the playback service. */
public enum PlayerMode {
    STREAM
}
