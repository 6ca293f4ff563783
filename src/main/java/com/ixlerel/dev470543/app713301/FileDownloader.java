/*
 * Downloads one file per queued intent on the IntentService worker thread, and reports each stage
 * through local broadcasts that carry the request's extras plus the source URI. onHandleIntent
 * reads the extras into shared volatile fields and calls downloadFile. downloadFile resolves the
 * target file, holds a Wi-Fi lock and passes the copy to Downloader with a
 * DownloadProgressListener. onStartCommand runs on the main thread and can stop the running
 * download by setting cancelled and the listener's aborted flag, which onProgress returns to
 * Downloader. Every broadcast goes through broadcastManager, which is set in onCreate.
 */
package com.ixlerel.dev470543.app713301;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.ixlerel.dev470543.app713301.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.ixlerel.dev470543.app713301.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev470543.app713301.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev470543.app713301.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev470543.app713301.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev470543.app713301.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev470543.app713301.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev470543.app713301.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev470543.app713301.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev470543.app713301.extra.OVERWRITE";

    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev470543.app713301.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev470543.app713301.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev470543.app713301.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev470543.app713301.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev470543.app713301.FileDownloader.broadcast.ERROR";

    /**
     * Written by onStartCommand and onDestroy and read by the worker thread, hence volatile; reset
     * at the start of each download.
     */
    private volatile boolean cancelled = false;
    /**
     * Timestamp of the running request, 0 when it carried none; a cancel with an older timestamp
     * is ignored.
     */
    private volatile long timestamp = 0;
    /**
     * URI of the request being run or last run; a cancel that names a URI must match it.
     */
    private volatile String sourceUri;
    /** Set once a cancel request is answered, so the download that it stops is not answered again. */
    private volatile boolean cancelAnswered = false;

    /**
     * Replaced for each download before Downloader starts, so a cancel or onDestroy can set
     * aborted on the live download.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null after an IOException, which has already been broadcast as
     * ERROR. It also returns null on null arguments. When overwrite is false, an existing file is
     * returned untouched, with no DOWNLOADING broadcast.
     */
    private File downloadFile(final String fromUriString,
                              final String toPath,
                              final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite,
                              final Intent originalIntent) {

        if (fromUriString == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUriString, null, null);
            if (filename == null) {
                // Only IOException is caught below, so this leaves onHandleIntent with no
                // broadcast at all.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        if (!overwrite && file.exists()) {
            // file already exists
            return file;
        }

        WifiManager wm = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // Keeps the Wi-Fi radio awake while the blocking download runs.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            final String fileAbsPath = file.getAbsolutePath();
            // download file from uri
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUriString);
            // The absolute path includes any file name guessed above, so receivers learn the real
            // target.
            broadcastIntent.putExtra(EXTRA_TO_PATH, fileAbsPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The listener gets a copy of the request intent, so its progress broadcasts carry the
            // same extras as the other broadcasts.
            progressListener = new DownloadProgressListener(fromUriString, new Intent(originalIntent));
            // Blocks on the worker thread until the copy ends, fails with IOException, or is
            // stopped through the listener.
            Downloader.download(fromUriString, file, acceptHeader, unacceptableMimeTypes, progressListener);
            // Returned even after a cancel; onHandleIntent checks the cancelled flag before
            // treating this as a success.
            return file;

        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUriString, ex.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success, on IOException and on any other exception, so the lock is never
            // left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUriString, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel may come with no extras at all.
        if (originalIntent != null && originalIntent.getExtras() != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        // Callers pass the running download's URI here, not the cancel request's own URI, which
        // may be null.
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUriString);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUriString, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUriString);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker may still be inside Downloader.download, so the flags make the listener
        // report abort at its next progress call.
        cancelled = true;
        if (progressListener != null)
            progressListener.aborted = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel of the download before this one does not carry over.
        cancelled = false;
        // Cleared so that a cancel answered for the previous download does not suppress this one's
        // CANCELLED broadcast.
        cancelAnswered = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp gives 0, which lets any cancel pass the timestamp check.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> notAcceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A request with no URI or no target path gets an ERROR broadcast instead of silently
        // ending.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUri, toPath, acceptHeader, notAcceptableTypes, overwrite, intent);
        // Cancellation is checked first, so a file returned after a cancel still yields CANCELLED,
        // not DOWNLOADED, once: a cancel request has had its answer already.
        if (cancelled) {
            if (!cancelAnswered) broadcastCancelled(sourceUri, intent);
            return;
        }
        // A null file means the error was already broadcast in downloadFile, so nothing more is
        // sent.
        if (file != null) {
            broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel acts while the worker is blocked in a download.
        // Every intent, cancels included, still goes to super and is queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUriString = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // a cancel request older than the current download is ignored
                boolean timestampOk = (ts == 0) || (timestamp == 0) || ts >= timestamp;
                // A null URI cancels whatever is running, regardless of timestamp. An empty URI
                // never matches. Any other URI must equal the running one and pass the timestamp
                // check.
                if (fromUriString == null || (fromUriString.length() > 0 && fromUriString.equals(sourceUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.aborted = true;
                    broadcastCancelled(sourceUri, intent);
                    // Tells onHandleIntent that CANCELLED was already sent for this download.
                    cancelAnswered = true;
                    // Only a cancel of whatever runs ends the service: the downloads queued behind
                    // a named one still run.
                    if (fromUriString == null) stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called from onProgress on the worker thread. totalBytes is the value setTotalBytes last
     * stored, or 0 if it was never called.
     */
    private void broadcastProgress(final String fromUriString,
                                   long progressBytes,
                                   long totalBytes,
                                   Intent parentIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            broadcastIntent.putExtras(parentIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUriString);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUriString,
                                     String toPath,
                                     Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUriString);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * One instance per download. It holds that download's URI, a copy of its request intent and
     * its total size.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {
        private String sourceUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean aborted;

        DownloadProgressListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once aborted, no further progress is broadcast.
            if (!aborted) {
                broadcastProgress(sourceUri, progressBytes, totalBytes, requestIntent);
            }
            // True tells Downloader to stop.
            return aborted;
        }

        // bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MiB total gives 5 MiB. A 10 MiB total gives 0.5 MiB, so 2 MiB is used
            // instead, as it is when the total is 0.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }
    }
}
