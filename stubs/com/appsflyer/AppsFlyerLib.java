// Stand-in for AppsFlyer's AppsFlyerLib: records logged event names in events and logs them.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;

    public static void reset() {
        events.clear();
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * The listener is ignored, so no conversion callback ever fires, unlike AppsFlyer, which calls
     * it.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void setDebugLog(boolean debug) {
        Log.d("AppsFlyerLib", "setDebugLog " + debug);
    }

    public void start(Context context) {
        Log.d("AppsFlyerLib", "start " + devKey);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        events.add(eventName);
        Log.d("AppsFlyerLib", eventName + " " + values);
    }
}
