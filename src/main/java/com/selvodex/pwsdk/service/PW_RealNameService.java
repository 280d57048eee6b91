/*
 * Submits a real-name check to "account/realAuth": the player's full name and ID card number,
 * along with the current user's id and token from PW_MainService. The result goes only to the
 * PW_RealNameInterface passed in. sendSuccess is called for err 200. sendFailure gets the server's
 * msg for any other err, and null for a network error or an unparsable reply.
 */
package com.selvodex.pwsdk.service;

import android.content.Context;

import com.google.gson.Gson;
import com.selvodex.pwsdk.realname.PW_RealNameInterface;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 玩家实名认证
 *
 */
public class PW_RealNameService{
	private final String TAG = "PW_RealNameService";
	private static PW_RealNameService _instance = null;
	private Context _context;
	
	public static PW_RealNameService getInstance(){
		if(_instance==null){
			_instance = new PW_RealNameService();
		}
		return _instance;
	}
	
	/**
	 * The listener is not stored, so each call's listener hears only about its own request.
	 */
	public void authenticationAct( String realName, String idCard, PW_RealNameInterface pwRealNameInterface){
		startAuthentication(realName, idCard, pwRealNameInterface);
	}
	
	private void startAuthentication( String realName, String idCard, final PW_RealNameInterface pwRealNameInterface){
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		// Reads user_id and token directly from getPwUserInfo(), which must be non-null here or
		// the call throws.
		params.put("user_id",PW_MainService.getInstance().getPwUserInfo().user_id);
		params.put("full_name", realName);
		params.put("idcard",idCard);
		params.put("token", PW_MainService.getInstance().getPwUserInfo().token);
		RequestBody formBody = PW_Util.getRequestBody(params);
		final Request request = new Request.Builder().url(PW_MainService.getInstance().mainUrl  + "account/realAuth").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				pwRealNameInterface.sendFailure(null);
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read outside the try, so an IOException here reaches no listener
				// method.
				String result = response.body().string();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int err = jsonObject.getInt("err");
					if (err==200) {
						// A missing "c" throws JSONException, so even err 200 then reports
						// sendFailure(null).
						PW_UserInfo pw_userInfo = new Gson().fromJson(jsonObject.getJSONObject("c").toString(), PW_UserInfo.class);
						//回调
						pwRealNameInterface.sendSuccess();
					}else{
						//弹出提示，提交正确的实名认证信息
						String msg = jsonObject.getString("msg");
						// If "msg" is absent, getString throws and the catch sends null instead.
						pwRealNameInterface.sendFailure(msg);
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON is reported like a network failure.
					e.printStackTrace();
					pwRealNameInterface.sendFailure(null);
				}
			}
		});
	}
}
