/*
 * Checks the status and Content-Type, streams the body into a sibling file ending in .part while
 * reporting progress, and renames that file to the target once the body ends. The finally block
 * deletes the .part file and disconnects on every path, so a failed or stopped download leaves
 * neither file behind.
 */
package com.ixlerel.dev470543.app713301;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP. The file appears at its target only once it is complete.
 */
final class Downloader {

    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** Bytes between two onProgress calls. */
        int getProgressInterval();
    }

    private Downloader() {
    }

    /**
     * A non-2xx answer or one whose Content-Type is listed as unacceptable is an IOException. A
     * download stopped by the listener leaves no file and throws nothing.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fails after 15 s waiting to connect or 30 s without data.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        File partial = new File(file.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 206 gives 2 and passes, 304 gives 3 and
            // fails.
            if (code / 100 != 2) {
                throw new IOException("Download of " + url + " failed: HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters are cut off before the check, so "audio/mpeg; charset=x" becomes
            // "audio/mpeg"; no Content-Type gives an empty string.
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Download of " + url + " refused: it is " + mimeType + ", not audio");
            }
            listener.setTotalBytes(connection.getContentLength());
            File folder = file.getParentFile();
            if (folder != null) folder.mkdirs();
            long total = 0;
            long nextReport = listener.getProgressInterval();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                // stopped is tested before read, so once the listener asks to stop, no further
                // byte is read.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports come once per interval of bytes, not once per read. With an interval
                    // of 100000 and full 16384-byte reads, the first report is at 114688 bytes and
                    // the next is due at 214688.
                    if (total >= nextReport) {
                        stopped = listener.onProgress(total);
                        nextReport = total + listener.getProgressInterval();
                    }
                }
            }
            // A stopped download returns before the rename, and the finally block then removes the
            // partial file.
            if (stopped) return;
            if (!partial.renameTo(file)) throw new IOException("Cannot write " + file);
        } finally {
            partial.delete();
            connection.disconnect();
        }
    }
}
