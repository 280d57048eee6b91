// Stand-in for the game's Application under tests (robolectric.properties): starts the GK and PW stand-in servers on
// 127.0.0.1 and points both SDKs at them before MyApplication starts the SDKs.
package com.selvodex.standin;

import android.provider.Settings;

import com.lantalix.gksdk.network.ApiClient;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.sdk.MyApplication;

public class StandInApplication extends MyApplication {
    public static GkServer gk;
    public static PwServer pw;

    @Override
    public void onCreate() {
        gk = new GkServer().start();
        pw = new PwServer("CLIENT_SECRET_PLACEHOLDER").start();
        ApiClient.instance.baseUrl = gk.url();
        PW_MainService.getInstance().mainUrl = pw.url() + "/";
        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d0e4b7a6");
        super.onCreate();
    }
}
