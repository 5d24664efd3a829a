/*
 * Shares one timer across the process: start records the elapsed-realtime clock under a name, and
 * stop removes that entry and logs the difference in milliseconds.
 */
package com.caltavia.ttplugins.core.stopwatch;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Times named intervals and logs each one's length. */
public class Stopwatch {
    private static final Stopwatch instance = new Stopwatch();
    private final Map<String, Long> started = new HashMap<>();

    public static Stopwatch getStopwatchInstance() {
        return instance;
    }

    /**
     * Starting a name that is already running overwrites its earlier start time.
     */
    public synchronized void start(String name) {
        started.put(name, SystemClock.elapsedRealtime());
    }

    public synchronized void stop(String name) {
        // Because remove is used, each start is logged at most once, and a stop without a matching
        // start logs nothing.
        Long start = started.remove(name);
        if (start != null) {
            Log.d("Stopwatch", name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
