// Stand-in for Firebase Performance Monitoring (com.google.firebase.perf.FirebasePerformance),
// which the served dependencies don't include: only the members this app calls. Traces stay in
// memory; nothing is sent to Firebase.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private static final FirebasePerformance instance = new FirebasePerformance();

    private FirebasePerformance() {}

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }
}
