/*
 * Configures one player screen by overriding the base player's hooks with its own string, array
 * and layout resource ids, playlist and cache file names, playlist id and playlist manager class.
 * The loading, expanding and saving checks go to static methods of that manager. The playlist
 * itself is read and written through the manager's getSharedPlaylist and setSharedPlaylist rather
 * than a field of this activity. Each track info request gets a fresh callback object from one of
 * the four factory methods at the end, bound to this activity and, where needed, the item.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Intent;

/**
 * A player screen like {@link Audioplayer_1588300144_197a7a5569}, with its own playlist, playlist
 * manager and track-info callbacks.
 */
public class Audioplayer_1588300412_98e306e06a extends Audioplayer_1588300144_197a7a5569 {

    @Override
    protected int getTitleId() {
        return R.string.Audioplayer_1588300412_98e306e06a_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audioplayer_1588300412_98e306e06a_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audioplayer_1588300412_98e306e06a_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audioplayer_1588300412_98e306e06a_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audioplayer_1588300412_98e306e06a_track_types;
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audioplayer_1588300412_98e306e06a;
    }

    /** This screen's callbacks put the track's genre into the year slot. */
    @Override
    protected int getYearHeadingId() {
        return R.string.genre;
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audioplayer_1588300412_98e306e06a_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audioplayer_1588300412_98e306e06a_cache.dat";
    }

    @Override
    protected String getPlaylistId() {
        return "Audioplayer_1588300412_98e306e06a/playlist_5";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audioplayer_1588300412_98e306e06a_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audioplayer_1588300412_98e306e06a_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isPlaylistLoading() {
        // This activity is passed to the manager as context, and the expanding and saving checks
        // below do the same.
        return Audioplayer_1588300412_98e306e06a_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audioplayer_1588300412_98e306e06a_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audioplayer_1588300412_98e306e06a_PlaylistManager.isSaving(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1588300412_98e306e06a_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audioplayer_1588300412_98e306e06a_PlaylistManager.setSharedPlaylist(managerPlaylist);
    }

    @Override
    protected Intent createPlaylistLoadIntent(String filename) {
        // The file name is handed to the manager, which builds the intent from this activity and
        // that name.
        return Audioplayer_1588300412_98e306e06a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected LoadTask.LoadListener createLiveStreamListener(AudioItem item) {
        // Every factory here returns a new object on each call, so no callback is reused across
        // items.
        return new Audioplayer_1588300412_98e306e06a_ShowTrackInfoResultListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588300412_98e306e06a_ShowTrackInfoListener(this, item);
    }

    @Override
    protected Runnable createItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1588300412_98e306e06a_ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable() {
        // Only this activity is captured, since the error runnable needs no item.
        return new Audioplayer_1588300412_98e306e06a_TrackInfoErrorRunnable(this);
    }
}
