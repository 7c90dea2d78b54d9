/*
 * Hands out increasing request codes from one counter shared by every thread in the process; the
 * first call returns 1.
 */
package com.braratra.bestbirdringtone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so PendingIntents that differ only
 * in their extras are not merged into one.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
