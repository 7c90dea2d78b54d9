/*
 * Lists the phases a playlist manager job goes through (load, expand, save), each with its
 * running, done, error and cancelled states.
 */
package com.braratra.bestbirdringtone;

/**
 * The state of a playlist manager job. The managers persist it by name() in their shared
 * preferences and send the name in their broadcasts, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
