/*
 * Has a single method, so callers can pass a lambda to receive the result.
 */
package com.braratra.bestbirdringtone;

/**
 * Receives the track info of an item; info may be null when none was found.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
