// Stand-in for a Firebase Performance Monitoring trace (com.google.firebase.perf.metrics.Trace),
// which the served dependencies don't include: only the members this app calls. A trace records
// when it started and stopped (SystemClock.elapsedRealtime), and is started and stopped only once.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class Trace {

    private final String name;
    private long startTimeMs = -1;
    private long stopTimeMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        if (startTimeMs == -1) {
            startTimeMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * A trace that was never started, or was already stopped, stays as it is.
     */
    public void stop() {
        if (startTimeMs != -1 && stopTimeMs == -1) {
            stopTimeMs = SystemClock.elapsedRealtime();
        }
    }
}
