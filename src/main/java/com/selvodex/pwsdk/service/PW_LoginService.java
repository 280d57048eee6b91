/*
 * Every entry point funnels into startLogin, which posts the login form with OkHttp without
 * waiting and reports through the PW_LoginInterface passed in. PW_Util.getRequestBody builds the
 * form without user fields, so the common game and device fields and the sign go along with the
 * five login fields. On an err of 200 the reply's "c" object becomes the PW_UserInfo kept by
 * PW_MainService and the credentials are saved for auto-login. The caller is told next, then
 * PW_MainService.loginSuccess runs. These callbacks run on OkHttp's background thread, not the
 * main thread.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;
import com.selvodex.pwsdk.wait.PW_LoadingDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts account/login for every login type: normal (username, password), tourist (the udid as
 * username), facebook and google (third id and token).
 */
public class PW_LoginService {
    private static PW_LoginService _instance;

    public static PW_LoginService getInstance() {
        if (_instance == null) {
            _instance = new PW_LoginService();
        }
        return _instance;
    }

    /**
     * No loading dialog here; the third id and token go as empty strings.
     */
    public void loginAction(String type, String username, String password, PW_LoginInterface loginInterface) {
        startLogin(type, username, password, "", "", loginInterface);
    }

    /**
     * Shows the loading dialog on the given context while the request runs. Call it on the main
     * thread.
     */
    public void loginAction(String type, String username, String password, PW_LoginInterface loginInterface, Context context) {
        PW_LoadingDialog.show(context);
        startLogin(type, username, password, "", "", loginInterface);
    }

    /**
     * Username and password go as empty strings; the type decides which fields saveLoginInfo
     * keeps.
     */
    public void loginThirdAction(String type, String thirdId, String token, PW_LoginInterface loginInterface) {
        startLogin(type, "", "", thirdId, token, loginInterface);
    }

    /**
     * All five fields are always posted, empty ones as empty strings, so the server sees the same
     * form for every type.
     */
    private void startLogin(final String type, final String username, final String password,
                            final String thirdId, final String thirdToken, final PW_LoginInterface loginInterface) {
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("username", username);
        params.put("password", password);
        params.put("third_id", thirdId);
        params.put("third_token", thirdToken);
        Request request = new Request.Builder()
                .url(PW_MainService.getInstance().mainUrl + "account/login")
                .post(PW_Util.getRequestBody(params))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_Util.printMsg("PW_LoginService", "login request failed");
                // Dismissing is a no-op when no dialog is showing.
                PW_LoadingDialog.dismiss();
                loginInterface.loginFail(PW_MainService.getInstance().getString(R.string.pw_network_error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Dismissed before the body is read, so the dialog closes on every reply, even one
                // that fails to parse.
                PW_LoadingDialog.dismiss();
                try {
                    String result = response.body().string();
                    PW_Util.printMsg("PW_LoginService", result);
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt throws when "err" is missing or not a number, which lands in the
                    // catch below.
                    int err = jsonObject.getInt("err");
                    // 200 is the only success code; any other value passes the server's "msg" text
                    // to loginFail.
                    if (err == 200) {
                        JSONObject c = jsonObject.getJSONObject("c");
                        PW_UserInfo userInfo = new Gson().fromJson(c.toString(), PW_UserInfo.class);
                        // Credentials are saved and the user stored before any callback, so
                        // loginSuccess handlers already find the new user in PW_MainService.
                        saveLoginInfo(type, username, password, thirdId, thirdToken);
                        PW_MainService.getInstance().setPwUserInfo(userInfo);
                        PW_MainService.getInstance().bind_phone = c.getInt("bind_phone");
                        loginInterface.loginSuccess(userInfo);
                        PW_MainService.getInstance().loginSuccess();
                    } else {
                        loginInterface.loginFail(jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    // Unreadable bodies, non-JSON replies and missing keys all report the same
                    // network error text as a failed request.
                    loginInterface.loginFail(PW_MainService.getInstance().getString(R.string.pw_network_error));
                }
            }
        });
    }

    /* Remembers what PW_MainService.login and PW_LoginAutoActivity read back for the auto-login. */
    private void saveLoginInfo(String type, String username, String password, String thirdId, String thirdToken) {
        SharedPreferences sp = PW_MainService.getInstance().getContext().getSharedPreferences(PW_MainService.SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("auto_login", true);
        edit.putString("last_login_type", type);
        // Other types, such as tourist, keep only the type and the auto_login flag.
        if (type.equals("normal")) {
            edit.putString("last_login_username", username);
            edit.putString("last_login_password", password);
        } else if (type.equals("facebook") || type.equals("google")) {
            edit.putString("last_login_third_id", thirdId);
            edit.putString("last_login_third_token", thirdToken);
        }
        // commit writes synchronously on this background thread, so the values are stored before
        // the login callbacks run.
        edit.commit();
    }
}
