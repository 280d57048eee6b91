/*
 * Shows the last-used account from "pw_sdk_info" and, after delayTime (1200 ms), logs in again
 * with the stored login type. A Timer task posts STARTLOGIN to mTimerHandler, which runs
 * autoLoginAction at most once. replaceAccount stops the timer, clears the stored auto_login flag
 * and posts CANCEL_TIME, which closes this screen and calls PW_MainService.login(). Login results
 * come back through PW_LoginInterface: success closes the screen, and failure shows a toast, calls
 * PW_MainService.login() and closes.
 */
package com.selvodex.pwsdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.base.PW_BaseActivity;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.wait.PW_LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class PW_LoginAutoActivity extends PW_BaseActivity implements  PW_LoginInterface{

	private String loginType;
	private String userName;
	private String wxCode;
	private String thirdToken;
	private String thirdUid;
	private String passWord;
	private TextView userNameEdit;
	/**
	 * Both start true in onCreate. Whichever message is handled first clears canLogin, and
	 * STARTLOGIN also clears canCancel, so only one of auto-login and cancel goes ahead.
	 */
	private boolean canLogin;
	private boolean canCancel;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Values of Message.what for the two actions handled by mTimerHandler.
	 */
	private final int CANCEL_TIME = 0;
	private final int STARTLOGIN = 1;
	private int delayTime = 1200;
	/**
	 * Created when the activity is constructed on the main thread, so messages posted from the
	 * Timer thread are handled on the main thread.
	 */
	final Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == STARTLOGIN){
				if(canLogin){
					canLogin = false;
					canCancel = false;
					autoLoginAction();
				}
			}else if(msg.what == CANCEL_TIME){
				if(canCancel){
					canLogin = false;
					finish();
					PW_MainService.getInstance().login();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_login_auto_layout);
		SharedPreferences preferences = getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
		userName = preferences.getString("last_login_username","" );
		wxCode = preferences.getString("last_login_weixin_code","" );
		passWord = preferences.getString("last_login_password","" );
		// For "wechat", a fixed label is shown and the stored WeChat code replaces userName, so
		// that code is what loginAction receives. Facebook and Google show fixed labels, and any
		// other type leaves the label unset.
		loginType = preferences.getString("last_login_type","normal" );
		thirdUid = preferences.getString("last_login_third_id","" );
		thirdToken =preferences.getString("last_login_third_token","" );
		userNameEdit = (TextView) findViewById(R.id.pw_auto_login_username_edit);
		if(loginType.equals("normal")){
			userNameEdit.setText(userName);
		}else if(loginType.equals("wechat")){
			userNameEdit.setText(R.string.pw_wechat_user);
			userName = wxCode;
		}else if(loginType.equals("facebook")){
			userNameEdit.setText("Facebook User");
		}else if(loginType.equals("google")){
			userNameEdit.setText("Google User");
		}
		canLogin = true;
		canCancel = true;
		// Created before startTime, which schedules its task on this timer.
		mTimer = new Timer();
		startTime();
	}

	public void replaceAccount(View view){
		stopTime();
		SharedPreferences.Editor editor = getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE).edit();
		editor.putBoolean("auto_login", false);
		// commit writes auto_login=false synchronously, before the cancel message is posted.
		editor.commit();
		Message msg = mTimerHandler.obtainMessage();
		msg.what = CANCEL_TIME;
		mTimerHandler.sendMessage(msg);
	}

	private void startTime(){
		// Any earlier task is cancelled first, and the new task is scheduled only while canLogin
		// is true.
		if(mTimerTask != null){
			try{
				mTimerTask.cancel();
				mTimerTask = null;
			}catch (Exception e){
			}
		}
		mTimerTask = new TimerTask(){
			@Override
			public void run() {
				Message msg = mTimerHandler.obtainMessage();
				msg.what = STARTLOGIN;
				mTimerHandler.sendMessage(msg);
			}
		};
		if(canLogin){
			mTimer.schedule(mTimerTask, delayTime);
		}
	}

	private void stopTime() {
		if (null != mTimerTask) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if(null != mTimer){
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	//取消掉Activity关闭时的默认动画
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	private void autoLoginAction(){
		// The loading dialog is shown on the main thread, and the login call runs on a new thread.
		// Facebook uses the current access token's user id and token, Google uses the last
		// signed-in account's id and ID token, and other types send the stored name and password.
		PW_LoadingDialog.show(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(loginType.equals("facebook")){
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					thirdUid = accessToken.getUserId();
					thirdToken = accessToken.getToken();
					PW_LoginService.getInstance().loginThirdAction(loginType,thirdUid,thirdToken,PW_LoginAutoActivity.this);
				}else if(loginType.equals("google")){
					GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(PW_LoginAutoActivity.this);
					thirdUid = googleSignInAccount.getId();
					thirdToken = googleSignInAccount.getIdToken();
					PW_LoginService.getInstance().loginThirdAction(loginType,thirdUid,thirdToken,PW_LoginAutoActivity.this);
				}
				else{
					PW_LoginService.getInstance().loginAction(loginType,userName,passWord,PW_LoginAutoActivity.this);
				}
			}
		}).start();
	}

	@Override
	public void loginSuccess(PW_UserInfo user) {
		PW_LoadingDialog.dismiss();
		finish();
	}

	@Override
	public void loginFail(String msg) {
		// Failure falls back to the main login flow through PW_MainService.login() before this
		// screen closes.
		PW_LoadingDialog.dismiss();
		PW_MainService.getInstance().showToastMessage(msg);
		PW_MainService.getInstance().login();
		finish();
	}
}
