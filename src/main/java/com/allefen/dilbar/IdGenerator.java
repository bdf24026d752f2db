package com.allefen.dilbar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The screens' play intents differ only in their extras, so
 * each PendingIntent needs a code of its own, or an older one with stale extras is returned.
 * The counter is seeded from the clock, so codes do not repeat across process restarts while
 * queued downloads still hold older PendingIntents.
 */
public final class IdGenerator {

    /**
     * Seconds since the epoch cut to 30 bits. The start is non-negative and over a billion
     * increments from overflow.
     */
    private static final AtomicInteger counter =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3fffffff));

    private IdGenerator() {
    }

    /** Returns a new non-negative request code; thread-safe. */
    public static int nextRequestCode() {
        // The mask keeps codes non-negative if the counter wraps past Integer.MAX_VALUE.
        return counter.incrementAndGet() & 0x7fffffff;
    }
}
