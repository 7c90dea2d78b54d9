/*
 * Immutable value holding the listener counts, server status, bitrate and title of a stream, which
 * a DownloadCallback receives on success.
 */
package com.braratra.bestbirdringtone;

/**
 * Statistics of a stream server's status page. empty() is one shared instance, which the screens
 * compare by identity to mean "no stream details".
 */
final class DownloadResult {

    /**
     * All zeros and an empty title. Because the screens test identity, a parsed result with the
     * same values still counts as real details.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // 0 means the source is offline, any other value online
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    DownloadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The title now playing on the stream; never null, empty when the server gives none.
     */
    String getStreamTitle() {
        // Kept private behind a getter, unlike the counts, which are read as fields.
        return streamTitle;
    }
}
