/*
 * Links a guest account to a mailbox. startOpenActivity stores a listener and context and opens
 * PW_TouristBindActivity, which can fetch that listener through getCallback. startBind posts the
 * password, mailbox, emailed code and device UUID to "account/touristBindMailer". On err 200 the
 * listener passed to startBind gets confirmBind, and every other outcome shows only a toast.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindInterface;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PW_TouristBindService {
    private static final String TAG = "PW_TouristBindService";
    private static PW_TouristBindService _instance = null;


    /**
     * Holds the context from the most recent startOpenActivity call.
     */
    private Context mContext;

    /**
     * Set by startOpenActivity; startBind does not read it and reports to its own argument
     * instead.
     */
    private PW_TouristBindInterface pwTouristBindInterface;
    /**
     * Copied from PW_MainService only when the instance is created.
     */
    private String mainUrl = "";

    public static PW_TouristBindService getInstance() {
        if (_instance == null) {
            _instance = new PW_TouristBindService();
            _instance.mainUrl = PW_MainService.getInstance().mainUrl;
        }
        return _instance;
    }

    public void startBind(String password, String mailer, String code,PW_TouristBindInterface pwTouristBindInterface) {
        // The listener passed here, not the stored one, gets confirmBind.
        sendBind(password, mailer, code,pwTouristBindInterface);
    }


    private void sendBind(String password,String mailer, String code, final PW_TouristBindInterface pwTouristBindInterface){
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Map<String, String> params = new HashMap<String, String>();

        // The mailbox is sent twice, as both "username" and "mailer".
        params.put("username",mailer);//用户名
        params.put("password",password);
        params.put("mailer",mailer);
        params.put("code",code);
        // The device UUID from PW_MainService is sent along with the mailbox details.
        params.put("udid", PW_MainService.getInstance().getDeviceUUID());

        RequestBody formBody = PW_Util.getRequestBody(params);
        final Request request = new Request.Builder().url(mainUrl + "account/touristBindMailer").post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows a toast only; the listener hears nothing.
                PW_MainService.getInstance().showToastMessage(R.string.pw_bind_request_fail);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();
                    // This log line reads "bind success" for every reply, before err is checked.
                    PW_Util.printMsg(TAG, "bind success ::" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int err = jsonObject.getInt("err");
                    if (err == 200) {
                        // If "c" is missing, the exception goes to the catch, so err 200 then
                        // shows the failure toast and confirmBind is not called.
                        PW_UserInfo pw_userInfo = new Gson().fromJson(jsonObject.getJSONObject("c").toString(), PW_UserInfo.class);
                        // 回调
                        pwTouristBindInterface.confirmBind();
                    } else {
                        // 绑定失败，显示提示
                        String msg = jsonObject.getString("msg");
                        // On failure the server's msg is toasted and confirmBind is not called.
                        // An unreadable reply shows the same toast as a network failure.
                        PW_MainService.getInstance().showToastMessage(msg);
                    }
                } catch (Exception e) {
                    PW_MainService.getInstance().showToastMessage(R.string.pw_bind_request_fail);
                }
            }
        });
    }

    /**
     * The listener is stored for PW_TouristBindActivity to fetch through getCallback. context
     * should be an Activity, since no FLAG_ACTIVITY_NEW_TASK is added.
     */
    public void startOpenActivity(Context context, PW_TouristBindInterface pwTouristBindInterface){
        this.pwTouristBindInterface = pwTouristBindInterface;
        this.mContext = context;
        Intent intent = new Intent(this.mContext, PW_TouristBindActivity.class);
        this.mContext.startActivity(intent);
    }

    public PW_TouristBindInterface getCallback(){
        // Null until startOpenActivity has been called; after that it returns the listener from
        // the latest call.
        return pwTouristBindInterface;
    }
}
