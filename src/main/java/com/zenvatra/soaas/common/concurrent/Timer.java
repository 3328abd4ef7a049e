/*
 * Measures elapsed time since start() with the monotonic System.nanoTime.
 */
package com.zenvatra.soaas.common.concurrent;

import java.util.concurrent.TimeUnit;

public final class Timer {
    private final long startNanos = System.nanoTime();

    private Timer() {
    }

    public static Timer start() {
        return new Timer();
    }

    // Milliseconds since start().
    public long getDuration() {
        // The conversion truncates toward zero, so 1,999,999 ns elapsed reads as 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }
}
