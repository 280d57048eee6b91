/*
 * Sends form-encoded POST requests to the SDK backend through one OkHttp client, adds device, app
 * and session headers, and delivers each reply to an ApiCallback on the main thread. bindGuest
 * builds its fields and passes them to postForm, which reads or fills cached values in SdkCache
 * before sending. A reply whose code marks an expired token is not delivered; it is parked in
 * pendingRequests and starts a refresh request through the shared instance, whose reply goes to a
 * TokenRefreshCallback. app must be set before postForm or getMainHandler is called, since both
 * read it.
 */
package com.lantalix.gksdk.network;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lantalix.gksdk.GKManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Shared client used for token refresh: a postForm call on any instance refreshes through this
     * one, so this instance's app must be set too.
     */
    public static ApiClient instance = new ApiClient();

    /**
     * onError receives only transport failures, as "40020:" plus the exception text. Every parsed
     * reply, whatever its code, goes to onSuccess, except the expired-token replies that get
     * parked.
     */
    public interface ApiCallback {
        void onSuccess(ApiResponse response);

        void onError(String error);
    }

    public OkHttpClient client;
    /**
     * Must be assigned before any request, because postForm uses it for package info, the phone
     * service, preferences and the main looper.
     */
    public Application app;

    /**
     * Endpoint paths are appended directly, for example baseUrl + "/guest/bind", so no trailing
     * slash is expected here.
     */
    public String baseUrl = "https://api.sdkhost.example";

    /**
     * If a put fails, the error is logged and the request is still sent with the fields set so
     * far.
     */
    public void bindGuest(String nickname, String sns, String gameUid, ApiCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("nickname", nickname);
            params.put("sns", sns);
            params.put("game_uid", gameUid);
        } catch (Exception e) {
            Log.e("gksdk", e.toString());
        }
        postForm(baseUrl + "/guest/bind", params, callback);
    }

    /**
     * Connect, read and write may each take up to 30 seconds, and OkHttp retries a failed
     * connection.
     */
    public ApiClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS) //设置连接超时时间
                .readTimeout(30, TimeUnit.SECONDS) //设置读取超时时间
                .writeTimeout(30, TimeUnit.SECONDS)//设置写的超时时间
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Each parked request is a map with url, body and callback keys. Copy-on-write lets OkHttp
     * threads add entries while another thread iterates, without a
     * ConcurrentModificationException.
     */
    public List<Map<String, Object>> pendingRequests = new CopyOnWriteArrayList<>();
    public Handler mainHandler;

    /**
     * Created lazily on the app's main looper and then reused. It takes a client as a parameter so
     * the refresh path can use the shared instance's handler.
     */
    public static Handler getMainHandler(ApiClient client) {
        if (null == client.mainHandler) {
            client.mainHandler = new Handler(client.app.getMainLooper());
        }
        return client.mainHandler;
    }

    /**
     * Sends body's keys as form fields and delivers results on the main thread. A null body sends
     * an empty form. optString turns non-string values into their string form. Needs app and
     * GKManager.share().application to be ready.
     */
    public final void postForm(final String url, final JSONObject body, final ApiCallback callback) {

        // Each key of body becomes one form field. With no keys, the POST still carries an empty
        // form.
        FormBody.Builder builder = new FormBody.Builder();
        if (null != body) {
            Iterator<String> it = body.keys();
            while (it.hasNext()) {
                String key = it.next();
                builder.add(key, body.optString(key));
            }
        }
        Request.Builder requestBuilder = new Request.Builder()
                .post(builder.build())
                .url(url)
                .addHeader("platform", "Android");

        //应用版本号（带缓存）
        String versionName;
        // prefsCache is an in-memory map, so the version name is looked up at most once per
        // process while its entry stays. A failed lookup stores "" and is not retried.
        if (SdkCache.prefsCache.containsKey("appVersionName")) {
            versionName = SdkCache.prefsCache.get("appVersionName");
        } else {
            try {
                PackageManager packageManager = this.app.getApplicationContext().getPackageManager();
                versionName = packageManager.getPackageInfo(this.app.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("", e.getMessage());
                versionName = "";
            }
            SdkCache.prefsCache.put("appVersionName", versionName);
        }
        requestBuilder.addHeader("client-v", versionName)
                .addHeader("device-id", SdkCache.getAndroidId(this.app))
                .addHeader("platform-v", android.os.Build.VERSION.RELEASE)
                .addHeader("platform-model", android.os.Build.MODEL)
                .addHeader("platform-brand", android.os.Build.BRAND);

        //IMEI（带缓存，无权限时为空）
        String imei;
        // Read once and cached, including the empty value stored when READ_PHONE_STATE is not
        // granted, so a permission granted later is not seen while the entry stays cached.
        if (SdkCache.prefsCache.containsKey("imei")) {
            imei = SdkCache.prefsCache.get("imei");
        } else {
            imei = "";
            TelephonyManager tm = (TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                try {
                    if (ContextCompat.checkSelfPermission(this.app, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        imei = tm.getDeviceId();
                        if (null == imei) imei = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    imei = "";
                }
            }
            SdkCache.prefsCache.put("imei", imei);
        }
        // owner-id joins the Base64 of appId and the Base64 of the package name with a dot. With
        // both equal to "ab" it is "YWI=.YWI=".
        requestBuilder.addHeader("imei", imei)
                .addHeader("sdk-version", "1.01.0")
                .addHeader("owner-id", SdkCache.base64Encode(GKManager.share().appId).trim() + "." + SdkCache.base64Encode(this.app.getPackageName()).trim())
                .addHeader("utm-source", "default");

        // Zero means the metrics have not been read yet. Each of the three checks reloads all
        // three values from the application's display.
        if (SdkCache.screenDpi == 0) {
            DisplayMetrics metrics = GKManager.share().application.getResources().getDisplayMetrics();
            SdkCache.screenWidth = metrics.widthPixels;
            SdkCache.screenHeight = metrics.heightPixels;
            SdkCache.screenDpi = metrics.densityDpi;
        }
        requestBuilder.addHeader("dpi", String.valueOf(SdkCache.screenDpi)); //手机dpi

        StringBuilder screenSize = new StringBuilder();
        if (SdkCache.screenHeight == 0) {
            DisplayMetrics metrics = GKManager.share().application.getResources().getDisplayMetrics();
            SdkCache.screenWidth = metrics.widthPixels;
            SdkCache.screenHeight = metrics.heightPixels;
            SdkCache.screenDpi = metrics.densityDpi;
        }
        // Height comes first in this header: a portrait screen 1080 wide and 2340 high gives
        // "2340x1080".
        screenSize.append(SdkCache.screenHeight).append("x");
        if (SdkCache.screenWidth == 0) {
            DisplayMetrics metrics = GKManager.share().application.getResources().getDisplayMetrics();
            SdkCache.screenWidth = metrics.widthPixels;
            SdkCache.screenHeight = metrics.heightPixels;
            SdkCache.screenDpi = metrics.densityDpi;
        }
        requestBuilder.addHeader("screen-size", screenSize.append(SdkCache.screenWidth).toString());  //屏幕大小

        // The in-memory token is null or empty until it is loaded or saved. It is then read from
        // the same preferences file that saveTokens writes, and defaults to "".
        if (TextUtils.isEmpty(SdkCache.accessToken)) {
            SdkCache.accessToken = this.app.getSharedPreferences("gk_default", Context.MODE_PRIVATE).getString("gk_access_token", "");
        }
        requestBuilder.addHeader("access-token", SdkCache.accessToken)
                .addHeader("gk-lang", Locale.getDefault().toString())
                .addHeader("idfa", GKManager.share().idfa);

        final Request request = requestBuilder.build();

        ShareUtils.logDebug("GKManager", "发起请求 post : " + url);


        // enqueue runs the call on OkHttp's threads, so both callbacks below post to the main
        // handler before they touch the ApiCallback.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != callback) {
                    getMainHandler(ApiClient.this).post(new Runnable() {
                        @Override
                        public void run() {
                            String message = "请求失败 : " + e.toString();
                            if (GKManager.share().debugMode) {
                                Log.e("GKManager", message);
                            }
                            // The "40020:" prefix lets callers tell a transport failure apart from
                            // a server reply.
                            callback.onError("40020:" + e.toString());
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body as a string, and ApiResponse then exposes the code used by
                // the branches below.
                String bodyData = response.body().string();

                final ApiResponse res = new ApiResponse(bodyData);

                ShareUtils.logDebug("GKManager", "请求成功 body : " + bodyData);

                // For these two codes the callback is not called here. The request is parked and a
                // refresh is started. With no stored refresh token, the parked requests get this reply.
                // A refresh's own reply always reaches its TokenRefreshCallback.
                if (("10005".equals(res.code) || "10004".equals(res.code)) && !(callback instanceof TokenRefreshCallback)) {

                    //token 过期

                    //添加到重试队列中
                    Map<String, Object> requestObj = new HashMap<>();
                    // The entry holds the three arguments of this postForm call.
                    requestObj.put("url", url);
                    requestObj.put("body", body);
                    requestObj.put("callback", callback);

                    // The instanceof test above keeps a refresh reply that carries these codes
                    // from being parked and starting yet another refresh.
                    pendingRequests.add(requestObj);

                    //通过共享实例刷新 token
                    ApiClient apiClient = ApiClient.instance;
                    // The refresh token is read from preferences, where saveTokens stores it under
                    // gk_refresh_token.
                    String refreshToken = SdkCache.getPrefs(apiClient.app).getString("gk_refresh_token", "");


                    if (!TextUtils.isEmpty(refreshToken)) {
                        JSONObject params = new JSONObject();
                        try {
                            params.put("refresh_token", refreshToken);
                        } catch (Exception e) {
                            Log.e("gksdk", e.toString());
                        }
                        // The refresh goes through postForm itself, so it carries the same
                        // headers, including the expired access token.
                        apiClient.postForm(apiClient.baseUrl + "/sys/refresh", params, new TokenRefreshCallback(apiClient));
                    } else {
                        // Posted to the main thread so TokenRefreshCallback runs there, just as it
                        // does after a real refresh reply.
                        getMainHandler(apiClient).post(new Runnable() {
                            @Override
                            public void run() {
                                new TokenRefreshCallback(apiClient).onSuccess(res);
                            }
                        });
                    }
                } else {
                    // Only "0" counts as success, yet non-zero codes also reach onSuccess below,
                    // so callers must check res.code themselves.
                    if ("0".equals(res.code)) {
                        //请求成功
                        if (null != callback) {
                            getMainHandler(ApiClient.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(res);
                                }
                            });
                        }
                    } else {
                        //code != 0
                        if (null != callback) {
                            getMainHandler(ApiClient.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(res);
                                }
                            });
                        }
                    }
                }

            }
        });
    }

}
