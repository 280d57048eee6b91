// Stand-in for Firebase Analytics: records logged event names in events and logs them with their params.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static void reset() {
        events.clear();
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}
