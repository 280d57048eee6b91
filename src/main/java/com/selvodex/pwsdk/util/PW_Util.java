package com.selvodex.pwsdk.util;

import android.content.Context;
import android.util.Log;

import com.selvodex.pwsdk.service.PW_MainService;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class PW_Util {
    private static final String TAG = "PW_SDK";

    public static void printMsg(String msg) {
        printMsg(TAG, msg);
    }

    public static void printMsg(String tag, String msg) {
        if (PW_MainService.getInstance().isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static String getAdvertisingId(Context context) {
        return PW_DeviceUtils.getGoogleAdId(context);
    }

    public static RequestBody getRequestBody(Map<String, ?> params) {
        return getRequestBody(params, false);
    }

    /**
     * The form holds the given fields (a null map gives none) and the fields every request of the
     * server carries: game_id, game_pack_id, udid and sign = md5(game_id + game_pack_id + udid +
     * client secret). With withUser, the user_id and token of the logged-in user are added too,
     * when there is one.
     */
    public static RequestBody getRequestBody(Map<String, ?> params, boolean withUser) {
        PW_MainService mainService = PW_MainService.getInstance();
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        String udid = mainService.getDeviceUUID();
        builder.add("game_id", "" + mainService.getGame_id());
        builder.add("game_pack_id", "" + mainService.getGame_pack_id());
        builder.add("udid", udid);
        builder.add("sign", PW_MainService.md5("" + mainService.getGame_id() + mainService.getGame_pack_id() + udid + mainService.getClient_screct()));
        PW_UserInfo userInfo = mainService.getPwUserInfo();
        if (withUser && userInfo != null) {
            builder.add("user_id", userInfo.user_id);
            builder.add("token", userInfo.token);
        }
        return builder.build();
    }
}
