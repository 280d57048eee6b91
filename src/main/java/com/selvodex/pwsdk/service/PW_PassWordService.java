/*
 * Sends three account requests to the server at PW_MainService.mainUrl: a password change checked
 * against the old password, a forgotten-password reset checked by an emailed code, and a request
 * for that email code. Each public method hands off to a private one. The private method builds a
 * form body with PW_Util.getRequestBody, posts it asynchronously with OkHttp and treats a JSON
 * reply whose "err" is 200 as success. The password change and the code request report only
 * through toasts. The forgotten-password reset also calls a PW_ForgetPWInterface held in a field
 * of the shared instance.
 */
package com.selvodex.pwsdk.service;

import com.google.gson.Gson;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.forget.PW_ForgetPWInterface;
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

//获取邮箱验证码接口
//忘记密码重设接口
//根据账号重设密码接口
public class PW_PassWordService{
	/**
	 * Created on the first getInstance call and returned to every later caller, so the stored
	 * listener below is shared by all of them.
	 */
	private static PW_PassWordService _instance = null;

	/**
	 * Set only by startForgetPw when a non-null listener is passed, so a call with null reports to
	 * whichever listener was stored last.
	 */
	private PW_ForgetPWInterface pwInterface;

	public static PW_PassWordService getInstance(){
		if(_instance==null){
			_instance = new PW_PassWordService();
		}
		return _instance;
	}
	
	/**
	 * 根据账号重设密码接口
	 *
	 */
	public void resetPasswordAct(String nickName, String oldPW, String newPW, String reNewPW) {
		// The outcome arrives later as a toast; nothing is returned and no callback is taken.
		startResetPw(nickName, oldPW, newPW, reNewPW);
	}
	
	/**
	 * 重设密码回调接口
	 */
	public void forgetPasswordAct(String username, String mailer, String code, String password, String repassword, PW_ForgetPWInterface pwInterface) {
		// pwInterface may be null only if an earlier call already stored a listener.
		startForgetPw(username, mailer, code, password, repassword, pwInterface);
	}
	
	/**
	 * 获取邮箱验证码接口
	 * @param mailer		接收验证码的邮箱
	 */
	public void sendCodeAct(String mailer) {
		// The result is shown only as a toast.
		startSmsAct(mailer);
	}

	/**
	 * 根据账号重设密码接口
	 */
	private void startResetPw(String username, String oldPW, String newPW, String reNewPW) {
		OkHttpClient mOkHttpClient = new OkHttpClient();
		// The server expects its own field names: nickName goes out as "username" and oldPW as
		// "old_password".
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("old_password", oldPW);
		params.put("new_password", newPW);
		params.put("repassword", reNewPW);
		RequestBody formBody = PW_Util.getRequestBody(params);
		// The path is appended directly to mainUrl, so mainUrl needs a trailing slash for the path
		// to come out right.
		final Request request = new Request.Builder().url(PW_MainService.getInstance().mainUrl  + "account/resetPswd").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		// enqueue returns at once, and both callbacks below run on an OkHttp background thread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure shows the same toast as a rejected reset.
				PW_MainService.getInstance().showToastMessage(R.string.pw_pass_resetfail);
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read outside the try, so an IOException here leaves onResponse
				// without any toast.
				String result = response.body().string();
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A missing or non-numeric "err" throws JSONException and lands in the catch
					// below.
					int err = jsonObject.getInt("err");
					if(err==200){
						// If "c" is missing or not an object, the JSONException goes to the catch,
						// so even err 200 then shows the failure toast.
						PW_UserInfo pw_userInfo = new Gson().fromJson(jsonObject.getJSONObject("c").toString(), PW_UserInfo.class);
						PW_MainService.getInstance().showToastMessage(R.string.pw_pass_resetsuc);
					}else{
						// Every err other than 200, for example 400, shows the generic failure
						// toast, and the server's own message is not shown.
						PW_MainService.getInstance().showToastMessage(R.string.pw_pass_resetfail);
					}
				} catch (JSONException e) {
					// A malformed reply is printed and shown as a failed reset.
					e.printStackTrace();
					PW_MainService.getInstance().showToastMessage(R.string.pw_pass_resetfail);
				}
			}
		});
	}

	
	/**
	 * 重设密码回调接口
	 * @param username			玩家昵称
	 * @param mailer			接收验证码的邮箱
	 * @param code				验证码
	 * @param password			设置密码
	 * @param repassword		确认密码
	 */
	private void startForgetPw(final String username, final String mailer, String code, final String password, final String repassword, PW_ForgetPWInterface pwInterface) {
		// A null argument keeps the previous listener, which the callbacks below reach through the
		// field.
		if (pwInterface != null) {
			this.pwInterface = pwInterface;
		}
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("mailer", mailer);
		params.put("password", password);
		params.put("repassword", repassword);
		params.put("code", code);
		RequestBody formBody = PW_Util.getRequestBody(params);
		// Username, mailbox, new password, its repeat and the emailed code all go in one form
		// post.
		final Request request = new Request.Builder().url(PW_MainService.getInstance().mainUrl  + "account/MailerForgetPass").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Reports through the stored field, not the argument, so the listener is whichever
				// one is stored when the reply arrives.
				PW_PassWordService.this.pwInterface.resetPWFailure();
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// Reading the body sits inside this try, but only JSONException is caught, so
					// an IOException still escapes onResponse.
					String result = response.body().string();
					PW_Util.printMsg("PW_PassWordService", "result : --------- " + result);
					JSONObject jsonObject = new JSONObject(result);
					int err = jsonObject.getInt("err");
					if(err==200){
						// resetPWSuccess runs only after "c" parses and the toast is shown; a
						// parse error here reports resetPWFailure instead.
						PW_UserInfo pw_userInfo = new Gson().fromJson(jsonObject.getJSONObject("c").toString(), PW_UserInfo.class);
						// 回调
						PW_MainService.getInstance().showToastMessage(R.string.pw_pass_resetsuc);
						PW_PassWordService.this.pwInterface.resetPWSuccess();
					}else{
						// 重设密码失败
						PW_PassWordService.this.pwInterface.resetPWFailure();
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON or lacks "err" counts as a failed reset.
					e.printStackTrace();
					PW_PassWordService.this.pwInterface.resetPWFailure();
				}
			}
		});
	}
	
	/**
	 * 获取邮箱验证码接口
	 * 
	 * @param mailer		接收验证码的邮箱
	 */
	private void startSmsAct(final String mailer) {
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		params.put("mailer", mailer);
		RequestBody formBody = PW_Util.getRequestBody(params);
		// Posts to the same code endpoint as PW_RegisterService.smsCodeAction.
		final Request request = new Request.Builder().url(PW_MainService.getInstance().mainUrl  + "account/getMailerCode").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				PW_MainService.getInstance().showToastMessage(R.string.pw_verif_mailfail);
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// This try catches every Exception, including IOException from reading the body,
				// which the other two methods do not.
				try {
					String result = response.body().string();
					JSONObject jsonObject = new JSONObject(result);
					int err = jsonObject.getInt("err");
					if(err==200){
						// 请求验证码成功
						PW_MainService.getInstance().showToastMessage(R.string.pw_send_verifsuc);
					}else{
						// 请求验证码失败，显示提示语
						String msg = jsonObject.getString("msg");
						// On failure the server's msg is shown as is. Any exception, including a
						// missing msg, shows the generic failure toast.
						PW_MainService.getInstance().showToastMessage(msg);
					}
				} catch (Exception e) {
					PW_MainService.getInstance().showToastMessage(R.string.pw_verif_mailfail);
				}
			}
		});
	}
}
