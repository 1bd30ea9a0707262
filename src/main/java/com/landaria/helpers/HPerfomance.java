/*
 * Times URL loads with Firebase Performance traces kept in a static map keyed by URL.
 * startUrlTracking creates and starts a trace, and stopUrlTracking with the same URL string stops
 * it and removes the entry. A stop with no matching start is only logged.
 */
package com.landaria.helpers;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

public class HPerfomance {

    private static HPerfomance mInstance = new HPerfomance();

    private static Map<String, Trace> metrics = new HashMap<>();
    private static String TAG = "HPerfomance";

    private HPerfomance() {}

    public static HPerfomance instance() {
        if (mInstance == null) {
            mInstance = new HPerfomance();
        }
        return mInstance;
    }

    public void startUrlTracking(String url) {
        Trace myTrace = FirebasePerformance.getInstance().newTrace(url);
        // The map holds one trace per URL, so starting the same URL again replaces the stored
        // trace.
        metrics.put(url, myTrace);
        myTrace.start();
        Log.i(TAG, "Started url tracking: " + url);
    }

    public void stopUrlTracking(String url) {
        Trace trace = metrics.get(url);
        if (trace != null) {
            trace.stop();
            metrics.remove(url);
            Log.i(TAG, "Stopped url tracking: " + url);
        } else {
            Log.i(TAG, "Missing url tracking: " + url);
        }
    }
}
