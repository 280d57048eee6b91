// Stand-in for Bugly's CrashReport: initialising only logs.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.d("CrashReport", "initCrashReport " + appId + " debug=" + debug);
    }
}
