/*
 * Sends the account logout request and, when the server confirms it, clears the signed-in user and
 * tells the game through PW_MainService. A busy flag drops repeat calls until the request answers.
 * Auto login is turned off in preferences before the request goes out, so it stays off even when
 * the server call fails.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PW_LogoutService {
    private String mainUrl;
    private boolean isLogouting;

    private static PW_LogoutService _instance;

    /**
     * The base URL is copied from PW_MainService only when the first instance is built, so later
     * changes to that field are not seen here.
     */
    public static PW_LogoutService getInstance() {
        if (_instance == null) {
            _instance = new PW_LogoutService();
            _instance.mainUrl = PW_MainService.getInstance().mainUrl;
        }
        return _instance;
    }

    /*注销*/
    public void logoutAction() {
        // A second call is dropped while a request is in flight; both callbacks clear the flag so
        // the next logout can run.
        if (isLogouting) {
            return;
        }
        isLogouting = true;

        // This runs first and is written synchronously, so the next login() finds auto_login false
        // and shows the normal login page whatever the server answers.
        disableAutoLogin();
        //调注销接口
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, Object> reqMap = new HashMap<>();
        Request request = new Request.Builder()
                .url(mainUrl + "account/logout")
                .post(PW_Util.getRequestBody(reqMap))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //注销失败
                PW_Util.printMsg("PW_MainService", "注销失败");
                isLogouting = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The flag is cleared before parsing, so an unreadable body or a missing err field
                // still frees the service for another logout.
                isLogouting = false;
                try {
                    String result = response.body().string();

                    PW_Util.printMsg(result);
                    JSONObject jsonObject = new JSONObject(result);
                    int err = jsonObject.getInt("err");
                    if (err == 200) {
                        // Both callers clear loginGameSuccess before calling logoutAction, so it
                        // is true here only if loginSuccess ran while the request was out; the new
                        // user's info is then kept and no logout is reported.
                        if (!PW_MainService.getInstance().loginGameSuccess) {
                            //注销完成前没有发生新的登录
                            PW_MainService.getInstance().setPwUserInfo(null);
                            PW_MainService.getInstance().logoutSuccess();
                            PW_Util.printMsg("PW_LogoutService", "注销成功::" + result);
                        } else {
                            PW_Util.printMsg("PW_LogoutService", "注销成功前发起了新的登录");
                        }
                    } else {
                        PW_Util.printMsg("PW_LogoutService", "注销失败1");
                    }
                } catch (Exception e) {
                    PW_Util.printMsg("PW_LogoutService", "注销失败2");
                }
            }
        });
    }

    /*注销的时候关闭自动登录*/
    private void disableAutoLogin() {
        SharedPreferences sp = PW_MainService.getInstance().getContext().getSharedPreferences(PW_MainService.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("auto_login", false);
        edit.commit();
    }
}
