/*
 * Measures wall-clock milliseconds since the last start(); before the first start getElapsed
 * returns 0, and each start() restarts the count. Methods synchronize on the instance.
 */
package com.dortelix.sdk.dlna;

final class Stopwatch {
    private boolean started;
    private long startTime;
    private long elapsed;

    public final synchronized void start() {
        this.startTime = System.currentTimeMillis();
        this.started = true;
    }

    public final synchronized long getElapsed() {
        if (this.started)
            this.elapsed = (System.currentTimeMillis() - this.startTime);
        return this.elapsed;
    }

    @Override
    public final String toString() {
        return String.valueOf(getElapsed());
    }
}
