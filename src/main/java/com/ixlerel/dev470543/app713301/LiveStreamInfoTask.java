/*
 * Supplies LoadTask with the page address and the parser for a Shoutcast status page; LoadTask
 * does the fetching and the delivery.
 */
package com.ixlerel.dev470543.app713301;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status from its server's /7.html, whose body is one line:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (the title may hold commas).
 */
public final class LiveStreamInfoTask extends LoadTask {

    public LiveStreamInfoTask(LoadListener listener) {
        super(listener);
    }

    @Override
    protected String getPageAddress(String url) throws IOException {
        // Resolving an absolute path keeps scheme, host and port and replaces the whole path, so a
        // stream on port 8000 with any path gives /7.html on port 8000.
        return new URL(new URL(url), "/7.html").toString();
    }

    @Override
    protected LoadResult parse(String page) {
        // Tags are stripped first. The limit of 7 keeps the title whole: "1,1,2,50,1,128,A, B"
        // gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
