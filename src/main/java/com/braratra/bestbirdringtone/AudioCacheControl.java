package com.braratra.bestbirdringtone;

/**
 * The type under which the screens hold AudioCacheService. They call nothing through it, so it
 * declares no methods.
 */
public interface AudioCacheControl {
}
