/*
 * Both calls read shared settings from PW_MainService. upUserInfo posts the role fields to mainUrl
 * + "account/roleInfo" through OkHttp without waiting. openUserInfoUrl builds a query on
 * userCenterMainUrl and hands it to the system as an ACTION_VIEW intent started from the main
 * service's activity. Neither reports a result to its caller.
 */
package com.selvodex.pwsdk.service;

import android.content.Intent;
import android.net.Uri;

import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Uploads the game role of the logged-in user and opens the user center page.
 */
public class PW_UserInfoService {
    private static PW_UserInfoService _instance;

    public static PW_UserInfoService getInstance() {
        if (_instance == null) {
            _instance = new PW_UserInfoService();
        }
        return _instance;
    }

    /**
     * The user_id and token of the logged-in user go with the role. The reply is only logged.
     */
    public void upUserInfo(int server_id, String server_name, int user_level,
                           int user_vip_level, long user_balance, String role_name) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // Object values let the ints and the long balance go in as they are;
        // PW_Util.getRequestBody turns each into text with String.valueOf, so a balance of 1500 is
        // sent as "1500".
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("server_id", server_id);
        params.put("server_name", server_name);
        params.put("user_level", user_level);
        params.put("user_vip_level", user_vip_level);
        params.put("user_balance", user_balance);
        params.put("role_name", role_name);
        Request request = new Request.Builder()
                .url(PW_MainService.getInstance().mainUrl + "account/roleInfo")
                .post(PW_Util.getRequestBody(params, true))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_Util.printMsg("PW_UserInfoService", "role upload failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PW_Util.printMsg("PW_UserInfoService", "role upload: " + response.body().string());
            }
        });
    }

    /**
     * Opens userCenterMainUrl with the three values as query fields in a browser.
     */
    public void openUserInfoUrl(String game_pack_id, int server_id, String user_id) {
        // The three values are appended as is, without URL encoding, so userCenterMainUrl must
        // already end where the first field can start, such as after a "?".
        String url = PW_MainService.getInstance().userCenterMainUrl
                + "game_pack_id=" + game_pack_id
                + "&server_id=" + server_id
                + "&user_id=" + user_id;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PW_MainService.getInstance().getActivity().startActivity(intent);
    }
}
