/*
 * Checks on a background thread whether a remote file can be opened, and reports only that.
 */
package com.braratra.bestbirdringtone;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A remote file has no stream details: the result is DownloadResult.empty() once the file opens,
 * or null when it cannot be opened.
 */
final class UrlMetadataTask extends MetadataTask<String> {

    UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        try {
            URLConnection connection = new URL(urls[0]).openConnection();
            // An HTTP error such as 404 makes getInputStream throw.
            connection.getInputStream().close();
            return DownloadResult.empty();
        } catch (IOException e) {
            // A null result sets an unreachable file apart from a reachable one, which gets the
            // empty result.
            return null;
        }
    }
}
