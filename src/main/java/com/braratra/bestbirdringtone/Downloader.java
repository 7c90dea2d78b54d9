/*
 * Namespace for DownloadCallback; the class has no other members.
 */
package com.braratra.bestbirdringtone;

/**
 * Holds the callback through which a download of stream details reports back.
 */
final class Downloader {

    interface DownloadCallback {
        /**
         * Receives the parsed statistics when the details were read.
         */
        void onDownloaded(DownloadResult result);

        // Codes -3 and -1 come with the text the server returned instead of the details.
        void onDownloadError(String html, int code);
    }
}
