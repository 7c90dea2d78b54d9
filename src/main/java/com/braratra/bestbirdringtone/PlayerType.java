/*
 * Lists the ways a track can be played; STREAM is the only one.
 */
package com.braratra.bestbirdringtone;

/**
 * How AudioService plays a track. STREAM (the PLAYER_TYPE extra 0) plays it with MediaPlayer from
 * the app's assets or from its URL.
 */
public enum PlayerType {
    STREAM
}
