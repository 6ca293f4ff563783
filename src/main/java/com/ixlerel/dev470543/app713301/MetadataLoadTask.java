/*
 * Reads a track's tags from an asset file descriptor on an AsyncTask background thread and hands
 * the resulting TrackInfo to a listener on the main thread. Only the first descriptor passed to
 * execute is read. A null one, an empty call or any runtime error from MediaMetadataRetriever
 * yields TrackInfo.empty() instead of an exception. Cancelling drops the listener, so a cancelled
 * task delivers nothing.
 */
package com.ixlerel.dev470543.app713301;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataTask {

    private TrackInfoListener callback;

    public MetadataLoadTask(TrackInfoListener callback){
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (callback != null && !isCancelled()) callback.onTrackInfo(result);
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (params[0] == null) return TrackInfo.empty();
            AssetFileDescriptor item = params[0];
            // The offset and length limit reading to the asset's own slice, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(item.getFileDescriptor(), item.getStartOffset(), item.getLength());

            return readTags(retriever);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // release runs on every path, including the early empty return, so the retriever is
            // freed even when setDataSource throws.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return TrackInfo.empty();
    }

    /**
     * Each key is read independently. A missing tag comes back null from extractMetadata and is
     * passed to the builder as null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
            // Falls back to the album artist when no artist is set
            return
                    new TrackInfo.Builder()
                            .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                            .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                    ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                    : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
                            )
                            .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                            .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                            .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                            .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                            .build();
    }
}
