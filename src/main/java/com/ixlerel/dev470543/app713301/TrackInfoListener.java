/*
 * Callback for fetched tags. ShowTrackInfoListener turns a null TrackInfo into blank fields.
 */
package com.ixlerel.dev470543.app713301;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
