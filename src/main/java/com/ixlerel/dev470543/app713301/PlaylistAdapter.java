/*
 * RecyclerView adapter that shows each AudioItem of a Playlist as a row with a title, a
 * description and a play-state marker. It forwards row taps and context-menu requests to the
 * listeners given at construction. Each holder looks up its three views by id and skips any that
 * the layout lacks. setPlaylist swaps the data and redraws every row, and a null playlist shows an
 * empty list. The static addCacheMenuItems builds the cache entries a menu listener can add for a
 * row.
 */
package com.ixlerel.dev470543.app713301;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public final class PlaylistAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Playlist playlist;
    /**
     * Read from R.string.track_n and used with String.format and the 1-based row number.
     */
    private String trackNumberFormat;
    private boolean htmlEnabled;
    private final int layoutResId;
    private OnItemClickListener itemClickListener;
    private ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int layoutId) {
        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        layoutResId = layoutId;
        trackNumberFormat = context.getResources().getString(R.string.track_n);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public Object getItem(int position) {
        if (playlist != null) return playlist.getItem(position);
        return null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (playlist != null) {
            return playlist.size();
        }
        return 0;
    }

    /**
     * Ids are positions, so ids shift when tracks are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final TrackViewHolder vh = (TrackViewHolder)holder;
        if (playlist == null || vh == null)
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {

            if (vh.titleView != null) {
                if (item.title != null && item.title.length() > 0) {
                    vh.titleView.setText(item.title);
                } else {
                    // An untitled track gets a numbered title only when there are several rows.
                    // For example, position 2 of five formats 3, giving "Track 3" with the
                    // fallback pattern. A lone untitled track gets the single-track string.
                    if (getItemCount() > 1) {
                        vh.titleView.setText(String.format(trackNumberFormat != null ? trackNumberFormat : "Track %d", position + 1));
                    } else {
                        vh.titleView.setText(R.string.single_track_default_title);
                    }
                }
            }

            if (vh.descriptionView != null) {
                // With HTML on, the description is parsed and only its text is shown. An empty
                // description hides the view so it takes no space.
                if (htmlEnabled) {
                    if (item.description != null && item.description.length() > 0) {
                        vh.descriptionView.setText(Html.fromHtml(item.description).toString());
                        vh.descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        vh.descriptionView.setText("");
                        vh.descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (item.description != null && item.description.length() > 0) {
                        vh.descriptionView.setText(item.description);
                        vh.descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        vh.descriptionView.setText("");
                        vh.descriptionView.setVisibility(View.GONE);
                    }
                }
            }

            if (vh.playMarkerView != null) {
                // The current track shows a stop, pause or play icon according to the playlist's
                // playback state. Any state other than Stopped or Paused counts as playing.
                if (playlist.isCurrentTrack(position)) {
                    if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
                        vh.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                    } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                        vh.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                    } else {
                        vh.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    }

                    vh.playMarkerView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the marker's space reserved in every row.
                    vh.playMarkerView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            if (vh.titleView != null) vh.titleView.setText("Error: item " + position + " is null");
            if (vh.descriptionView != null) vh.descriptionView.setText("");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new TrackViewHolder(view);

    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnCreateContextMenuListener {

        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public TrackViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            titleView = (TextView) view.findViewById(R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            playMarkerView = (ImageView) view.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and the value is passed on as is.
            final int pos = getAdapterPosition();
            itemClickListener.onItemClick(pos);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            final int pos = getAdapterPosition();
            contextMenuListener.onContextMenuAction(menu, pos);
        }
    }

    /**
     * Adds the audio cache's actions that fit a track to its context menu, as groups 11 to 19: a
     * file that can be cached is offered play or pause, stop and restart by whether it is the track
     * now playing, and download, cancel or delete by its cache state.
     */
    static void addCacheMenuItems(ContextMenu menu, Playlist playlist, int index, AudioCacheService cacheService,
                                  AudioService audioService, boolean playingThisPlaylist) {
        // Null, non-cacheable or live items get no entries.
        AudioItem item = playlist.getItem(index);
        if (item == null || !item.isCacheable() || item.type.isLive()) return;
        // A track counts as current only if this playlist is the one being played, so the same
        // index in another playlist does not.
        boolean current = playingThisPlaylist && playlist.isCurrentTrack(index);
        // Without a cache service, the state comes from CacheItem.empty() and downloaded is false.
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        // Downloaded needs both the cache's record and the file on disk, so a recorded entry whose
        // file is gone is not treated as downloaded.
        boolean downloaded = cacheService != null && cacheService.isCached(item.uri) && new File(cacheService.getPath(item.uri)).exists();
        // audioService is called only when current is true, because && stops at a false current.
        if (current && audioService.isPlaying()) {
            // The item id carries the track index and the group carries the action, so a selection
            // handler can recover both.
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(downloaded ? 15 : 14, index, 0, downloaded ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);
        }
        if (current && !audioService.isStopped()) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Restart appears for the current track or for any track whose cache progress is above 0.
        if (current || cacheItem.progress > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
        // For example, a playing, downloaded current track gets pause (16), stop (17) unless the
        // service reports stopped, restart (18) and delete (19). An untouched, uncached track that
        // is not current gets play (14), download and play (11), and download (12).
        if (downloaded) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        } else if (cacheItem.state == CacheItem.AudioCacheState.QUEUED || cacheItem.state == CacheItem.AudioCacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onContextMenuAction(ContextMenu menu, int position);
    }
}
