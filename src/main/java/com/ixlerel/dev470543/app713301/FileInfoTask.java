/*
 * Opens a MediaMetadataRetriever on the given path and has MetadataLoadTask.readTags build the
 * TrackInfo. The retriever is released in every case. Cancelling clears the listener in
 * onCancelled, so a late result is dropped.
 */
package com.ixlerel.dev470543.app713301;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote URL or a local file path in the background and delivers the TrackInfo
 * to the listener on the main thread; a file that cannot be read gives an empty TrackInfo.
 */
public final class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTask {

    private TrackInfoListener callback;

    public FileInfoTask(TrackInfoListener callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isUrl(params[0])) {
                // AudioItem.isUrl picks this URL form of setDataSource, with an empty header map.
                retriever.setDataSource(params[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(params[0]);
            }
            return MetadataLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException, a RuntimeException, for a source it
            // cannot open, and that ends as TrackInfo.empty().
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (callback != null && !isCancelled()) callback.onTrackInfo(result);
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
