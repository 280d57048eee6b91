// Stand-in for the Facebook SDK's AppEventsLogger: records logged event names in events and logs them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        events.clear();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Nothing leaves the device, unlike the Facebook SDK, which batches and uploads logged events.
     */
    public void logEvent(String name) {
        events.add(name);
        Log.d("AppEventsLogger", name);
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        Log.d("AppEventsLogger", name + " " + params);
    }

    public void logEvent(String name, double valueToSum, Bundle params) {
        events.add(name);
        Log.d("AppEventsLogger", name + " " + valueToSum + " " + params);
    }
}
