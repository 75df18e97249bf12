/*
 * Fetches a stream server's status page in the background and turns it into a ShoutcastInfo. The
 * page URL is built from the stream URL's host and port, requested with 5-second connect and read
 * timeouts, read fully as UTF-8, then parsed. Any IOException or RuntimeException along the way,
 * including a malformed URL or a count that doesn't parse as a number, yields the empty info.
 */
package com.ixlerel.dev739608.app942202;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the /7.html status page of a stream's server. The page body is
 * "current,status,peak,max,unique,bitrate,songtitle"; the song title may hold commas.
 * A failed fetch gives {@link ShoutcastInfo#empty()}.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {

    private static final int TIMEOUT_MILLIS = 5000;

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Same host and port as the stream but always plain http: a stream on port 8000 at
            // /live gives /7.html on port 8000, and a URL with no port gives -1, which means the
            // http default.
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The servers answer with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, so the connection is released whether parsing succeeded or
                // failed.
                connection.disconnect();
            }
        }
    }

    private static ShoutcastInfo parse(String html) {
        // Strips the HTML tags, then splits at most 7 ways so commas in the title survive:
        // "<body>3,1,10,100,5,128,Band, Song</body>" gives six counts and "Band, Song".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, e.g. an error page, counts as no info.
        if (values.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo(values[6]);
        // A count that isn't a number throws NumberFormatException, caught in doInBackground,
        // which then returns the empty info.
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.serverStatus = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        return info;
    }
}
