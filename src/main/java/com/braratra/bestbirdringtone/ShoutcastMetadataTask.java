/*
 * Fetches a stream's status page on the task's background thread and turns its comma-separated
 * fields into a DownloadResult. doInBackground builds the page URL, reads the whole body and hands
 * it to parse. A non-200 answer, an I/O failure, too few fields or a count that is not a number
 * all become DownloadResult.empty(), so this task never returns null.
 */
package com.braratra.bestbirdringtone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, <stream>/7.html. Its body, possibly wrapped in HTML tags, is
 * "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle";
 * for example "12,1,40,100,9,128,Robin - Dawn". Without such a page the result is
 * DownloadResult.empty().
 */
final class ShoutcastMetadataTask extends MetadataTask<String> {

    ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String stream = urls[0];
        if (stream.endsWith("/")) {
            stream = stream.substring(0, stream.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream + "/7.html").openConnection();
            // The server sends the audio stream instead of the page to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A redirect or an error status is treated like a server that has no status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return DownloadResult.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The whole body is buffered before parsing, because the fields can arrive split
            // across several reads.
            while ((count = in.read(buffer)) > 0) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The HTTP charset header is not consulted; the body is always decoded as UTF-8.
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return DownloadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The seven fields after the tags are stripped; the song title, last, may hold commas.
     */
    private static DownloadResult parse(String page) {
        // Tags are stripped first and the split stops at seven parts, so
        // "<body>12,1,40,100,9,128,Robin, Dawn</body>" gives the title "Robin, Dawn".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven fields, such as a blank page or a plain message, is not a
        // status page.
        if (fields.length < 7) {
            return DownloadResult.empty();
        }
        try {
            // Each number is trimmed first, so spaces around the commas do not cause a
            // NumberFormatException.
            return new DownloadResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return DownloadResult.empty();
        }
    }
}
