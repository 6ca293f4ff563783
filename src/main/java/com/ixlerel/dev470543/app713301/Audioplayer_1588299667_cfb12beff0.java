/*
 * Configures one player screen by overriding the base player's hooks with its own resource ids,
 * playlist and cache file names, playlist id and playlist manager class. The loading, expanding
 * and saving checks and the current playlist are answered by static calls on that manager rather
 * than by state in this activity. Track info callbacks are created per request, each bound to this
 * activity and, where needed, the item. They fill the trackInfo fields from the item's title and
 * description plus any looked-up artist, album and year.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Intent;

/**
 * A player screen like {@link Audioplayer_1588300144_197a7a5569}, with its own playlist, playlist
 * manager and track-info callbacks.
 */
public class Audioplayer_1588299667_cfb12beff0 extends Audioplayer_1588300144_197a7a5569 {

    @Override
    protected int getTitleId() {
        return R.string.Audioplayer_1588299667_cfb12beff0_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audioplayer_1588299667_cfb12beff0_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audioplayer_1588299667_cfb12beff0_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audioplayer_1588299667_cfb12beff0_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audioplayer_1588299667_cfb12beff0_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audioplayer_1588299667_cfb12beff0;
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audioplayer_1588299667_cfb12beff0_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audioplayer_1588299667_cfb12beff0_cache.dat";
    }

    @Override
    protected String getPlaylistId() {
        return "Audioplayer_1588299667_cfb12beff0/playlist_3";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audioplayer_1588299667_cfb12beff0_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audioplayer_1588299667_cfb12beff0_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audioplayer_1588299667_cfb12beff0_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audioplayer_1588299667_cfb12beff0_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audioplayer_1588299667_cfb12beff0_PlaylistManager.isSaving(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1588299667_cfb12beff0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audioplayer_1588299667_cfb12beff0_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    protected Intent createPlaylistLoadIntent(String filename) {
        return Audioplayer_1588299667_cfb12beff0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected LoadTask.LoadListener createLiveStreamListener(AudioItem item) {
        // Returns a new listener on each call. On load it forwards the result with its item to
        // showTrackInfo, and on error codes -3 or -1 it stores the message in lastBadHtml.
        return new Audioplayer_1588299667_cfb12beff0_ShowTrackInfoResultListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        // The listener opens dialog 2 even when the info is null, with those fields blank.
        return new Audioplayer_1588299667_cfb12beff0_ShowTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createItemInfoRunnable(AudioItem item) {
        // The runnable shows the title and description from the item and leaves all other fields
        // blank, using no lookup result.
        return new Audioplayer_1588299667_cfb12beff0_ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable() {
        // The runnable removes dialog 3 and shows a long toast, and no trackInfo field changes.
        return new Audioplayer_1588299667_cfb12beff0_TrackInfoErrorRunnable(this);
    }
}
