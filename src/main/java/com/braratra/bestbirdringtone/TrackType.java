/*
 * Maps the words in the track type arrays onto constants, and tells live streams apart from tracks
 * that have an end.
 */
package com.braratra.bestbirdringtone;

import java.util.Locale;

/**
 * The kind of a track, named in the *_track_types arrays by a lower-case word: "asset" (a sound
 * bundled in the assets), "playlist" (an M3U file whose entries replace it when the playlist is
 * expanded), "stream" (a live stream) and "url" (a remote file).
 */
public enum TrackType {
    ASSET,
    PLAYLIST,
    STREAM,
    URL;

    /**
     * A live stream has no end: it cannot be a ringtone or a download, and its track info comes
     * from the stream's server.
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * The word is matched without regard to case; valueOf throws IllegalArgumentException for a
     * word that names no type.
     */
    static TrackType fromWord(String word) {
        // Surrounding spaces are trimmed, and upper-casing uses Locale.US so no locale-specific
        // letter rules apply; " Stream " gives STREAM.
        return valueOf(word.trim().toUpperCase(Locale.US));
    }
}
