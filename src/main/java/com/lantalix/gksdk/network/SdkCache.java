/*
 * Holds process-wide static state for the network code: an in-memory string cache, screen metrics
 * and the current access token. It also has helpers that save tokens to the gk_default
 * preferences, read the Android ID once, and convert strings to and from Base64.
 * ApiClient.postForm reads and fills these fields before each request, and saveTokens keeps the
 * in-memory token in step with the stored one.
 */
package com.lantalix.gksdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SdkCache {

    /**
     * Lives only in memory for the process. The keys used are appVersionName, imei and androidId.
     */
    public static Map<String, String> prefsCache = new HashMap<>();

    /**
     * Zero means the value has not been read from the display yet.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int screenDpi = 0;


    /**
     * apply writes asynchronously, but the static field changes at once, so the next request
     * already sends the new token.
     */
    public static void saveTokens(Context app, String accessToken, String refreshToken) {
        SdkCache.accessToken = accessToken;
        SharedPreferences prefs = app.getSharedPreferences("gk_default", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("gk_access_token", accessToken);
        edit.putString("gk_refresh_token", refreshToken);
        edit.apply();
    }

    public static String getAndroidId(Context context) {

        // A null ID or a lookup exception is cached as "", so the lookup is not repeated.
        if (prefsCache.containsKey("androidId")) {
            return prefsCache.get("androidId");
        }
        String android_id = "";
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (null == android_id) {
                android_id = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefsCache.put("androidId", android_id);
        return android_id;
    }

    public static String accessToken = null;

    public static SharedPreferences getPrefs(Context app) {
        return app.getSharedPreferences("gk_default", Context.MODE_PRIVATE);
    }


    public static String base64Encode(String input) {
        byte[] bytes = new byte[0];
        try {
            bytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // NO_WRAP keeps the output on one line so it fits in a header. If UTF-8 fails, the empty
        // array encodes to "".
        return Base64.encodeToString(bytes, Base64.NO_WRAP); // 根据需要可以选择不同的标志位
    }

    /**
     * The reverse of base64Encode, for example "YWI=" gives "ab".
     */
    public static String decode(String input) {
        try {
            // Malformed input makes Base64.decode throw IllegalArgumentException, which is not
            // caught here; only a charset failure returns "".
            return new String(Base64.decode(input, Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }


}
