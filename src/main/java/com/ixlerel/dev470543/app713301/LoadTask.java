/*
 * A subclass supplies the page address and the parser. doInBackground fetches and parses,
 * recording in error and failedUrl what went wrong, and onPostExecute reports the error first and
 * the result second. error is written on the worker thread and read in onPostExecute, which
 * AsyncTask runs after doInBackground.
 */
package com.ixlerel.dev470543.app713301;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page for a URL in the background and delivers what it says on the main thread. When
 * the fetch fails the listener hears onError(url, -1), when the page says nothing it understands
 * onError(url, -3), and then still onLoaded(LoadResult.empty()). A cancelled task delivers nothing.
 */
public abstract class LoadTask extends AsyncTask<String, Void, LoadResult> implements MetadataTask {

    public interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String url, int error);
    }

    private LoadListener listener;
    private String failedUrl;
    private int error;

    protected LoadTask(LoadListener listener) {
        this.listener = listener;
    }

    /** The address of the page that tells about the given URL. */
    protected abstract String getPageAddress(String url) throws IOException;

    /** What the page says, or null when it is not the page expected. */
    protected abstract LoadResult parse(String page);

    @Override
    protected LoadResult doInBackground(String... urls) {
        String url = urls[0];
        try {
            // An IOException from getPageAddress, a failed connection or a RuntimeException from
            // parse all end as error -1.
            LoadResult result = parse(fetch(getPageAddress(url)));
            if (result != null) return result;
            error = -3;
        } catch (IOException | RuntimeException e) {
            error = -1;
        }
        failedUrl = url;
        return LoadResult.empty();
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // Both checks are needed: onCancelled clears the listener, and isCancelled covers a result
        // that arrives before that.
        if (listener == null || isCancelled()) return;
        if (error != 0) listener.onError(failedUrl, error);
        listener.onLoaded(result);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Shoutcast servers answer a browser with the status page, anything else with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading stops once 65536 bytes are held. The last read can take it up to 4095 bytes
            // past that, and the rest of the body is never read.
            for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) page.write(buffer, 0, n);
            // Decoded as UTF-8 whatever charset the server names.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
