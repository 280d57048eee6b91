package com.selvodex.pwsdk.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class PW_DeviceUtils {

    /**
     * The Google advertising id, or "" when it cannot be read. Blocking: call it off the main
     * thread.
     */
    public static String getGoogleAdId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
    }
}
