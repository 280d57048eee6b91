// Stand-in for the Adjust SDK's Adjust class: records tracked event tokens in events and logs them.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        events.clear();
    }

    public static void onCreate(AdjustConfig config) {
        Log.d("Adjust", "onCreate " + config.appToken + " " + config.environment);
    }

    /**
     * Only records the token and logs; unlike the real SDK, nothing is sent to Adjust's servers.
     */
    public static void trackEvent(AdjustEvent event) {
        events.add(event.eventToken);
        Log.d("Adjust", event.eventToken + " callback=" + event.callbackParameters
                + " partner=" + event.partnerParameters + " revenue=" + event.revenue + " " + event.currency
                + " order=" + event.orderId);
    }

    public static void onResume() {
        Log.d("Adjust", "onResume");
    }

    public static void onPause() {
        Log.d("Adjust", "onPause");
    }
}
