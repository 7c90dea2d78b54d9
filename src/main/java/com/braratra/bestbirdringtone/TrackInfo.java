/*
 * Plain holder with mutable package-private fields, each null until set.
 */
package com.braratra.bestbirdringtone;

/**
 * Artist, album and year of a track, as shown in the track-info dialog.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
