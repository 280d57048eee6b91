/*
 * Handles sign-up by mailbox. smsCodeAction asks "account/getMailerCode" to email a code to the
 * address, and registerAction posts the address, password and code to "account/registerMailer".
 * Both refuse with the pw_reg_lock toast while PW_MainService.isOpenRegister() is false. They also
 * share one isRegistering flag, so a call made while either request is pending returns silently.
 * Each call stores its listener before the busy check, so a call turned away as busy still
 * replaces the listener that the pending request will report to.
 */
package com.selvodex.pwsdk.service;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.register.PW_RegisterInterface;
import com.selvodex.pwsdk.register.PW_SmsCodeInterface;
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

//注册接口
//验证码接口
public class PW_RegisterService{
	
	private static PW_RegisterService _instance = null;
	
	/**
	 * Copied from PW_MainService only when the instance is created.
	 */
	private String mainUrl = "";
	/**
	 * Holds the address sent as "mailer", kept for getPhone.
	 */
	private String phone;
	private String password;
	private String code;
	/**
	 * True from the moment a request is sent until either of its callbacks runs; it blocks both
	 * actions.
	 */
	private boolean isRegistering;
	private PW_RegisterInterface pwRegisterInterface;
	private PW_SmsCodeInterface pwSmsCodeInterface;
	
	public static PW_RegisterService getInstance(){
		if(_instance==null){
			_instance = new PW_RegisterService();
			_instance.mainUrl = PW_MainService.getInstance().mainUrl;
		}
		return _instance;
	}
	
	/**
	 * 注册接口
	 * @param phone
	 * @param code
	 * @param pwd
	 * @param pwRegisterInterface
	 */
	public void registerAction( String phone, String code, String pwd, PW_RegisterInterface pwRegisterInterface){
		// Replaced even when the checks below then return early.
		this.pwRegisterInterface = pwRegisterInterface;
		if (isRegistering) {
			return;
		}
		if (!PW_MainService.getInstance().isOpenRegister()) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_reg_lock);
			return;
		}
		this.phone = phone;
		this.password = pwd;
		this.code = code;
		// Set only after both checks pass, so a lock toast leaves the flag false.
		isRegistering = true;
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		params.put("mailer", phone);
		params.put("password", pwd);
		params.put("code", code);
		RequestBody formBody = PW_Util.getRequestBody(params, true);
		final Request request = new Request.Builder().url(mainUrl  + "account/registerMailer").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				PW_Util.printMsg("PW_RegisterService", "注册失败");
				isRegistering = false;
				PW_RegisterService.this.pwRegisterInterface.registerFail(PW_MainService.getInstance().getString(R.string.pw_reg_fail));
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Cleared before the listener runs, so the listener can start another request
				// right away.
				isRegistering = false;
				try {
					String result = response.body().string();
					PW_Util.printMsg("PW_RegisterService", "::" + result);
					JSONObject jsonObject = new JSONObject(result);
					int err = jsonObject.getInt("err");
					if (err == 200) {
						// Logs the completed-registration Facebook event only on success, before
						// the listener is told.
						PW_FacebookService.getInstance().logEvent("fb_mobile_complete_registration");
						PW_RegisterService.this.pwRegisterInterface.registerSuccess();
					}else{
						// A missing "msg" throws, which falls to the catch and reports the generic
						// pw_reg_fail text.
						String msg = jsonObject.getString("msg");
						PW_RegisterService.this.pwRegisterInterface.registerFail(msg);
					}
				} catch (Exception e) {
					PW_RegisterService.this.pwRegisterInterface.registerFail(PW_MainService.getInstance().getString(R.string.pw_reg_fail));
				}
			}
		});
	}
	
	/**
	 * 发送验证码
	 * @param phone
	 * @param pwSmsCodeInterface
	 */
	public void smsCodeAction( String phone, PW_SmsCodeInterface pwSmsCodeInterface){
		this.pwSmsCodeInterface = pwSmsCodeInterface;
		if (isRegistering) {
			return;
		}
		if (!PW_MainService.getInstance().isOpenRegister()) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_reg_lock);
			return;
		}
		// Only phone is updated; password and code keep their values from the last registration.
		this.phone = phone;
		isRegistering = true;
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		params.put("mailer", phone);
		RequestBody formBody = PW_Util.getRequestBody(params, true);
		final Request request = new Request.Builder().url(mainUrl  + "account/getMailerCode").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				isRegistering = false;
				PW_RegisterService.this.pwSmsCodeInterface.fail(PW_MainService.getInstance().getString(R.string.pw_verif_mailfail));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Cleared before any listener call, as in registerAction.
				isRegistering = false;
				try {
					String result = response.body().string();
					PW_Util.printMsg("PW_RegisterService", "::" + result);
					JSONObject jsonObject = new JSONObject(result);
					int err = jsonObject.getInt("err");
					if (err == 200) {
						// On success the next registerAction call is not blocked, since the flag
						// is already cleared.
						PW_RegisterService.this.pwSmsCodeInterface.success();
					}else{
						String msg = jsonObject.getString("msg");
						PW_RegisterService.this.pwSmsCodeInterface.fail(msg);
					}
				} catch (Exception e) {
					PW_RegisterService.this.pwSmsCodeInterface.fail(PW_MainService.getInstance().getString(R.string.pw_verif_mailfail));
				}
			}
		});
	}

	public String getPhone() {
		return phone;
	}

	public String getPassword() {
		return password;
	}
}
