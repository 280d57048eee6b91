/*
 * A password reset screen. The user enters an account, requests an SMS code, and types the code
 * and a new password twice. Requesting a code starts a 60-second cooldown whose deadline is stored
 * in shared preferences, so it survives leaving the screen. A background ticker refreshes the
 * countdown label every 200 ms. The reset request runs on a worker thread through
 * PW_PassWordService; on success the screen closes and a login starts.
 */
package com.selvodex.pwsdk.forget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.base.PW_BaseActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_PassWordService;

public class PW_ForgetPasswordActivity extends PW_BaseActivity implements View.OnClickListener{
	private ImageButton phoneCancelBtn,codeCancelBtn,pw1CancelBtn,pw2CancelBtn,closeBtn,confirmBtn,eyesShowBtn;
	private EditText phoneEdit,codeEdit,newPass1Edit,newPass2Edit;
	private TextView smsBtn;
	/**
	 * Epoch-millisecond deadline before which the SMS button stays disabled; persisted under
	 * next_sms_time1 and in saved state.
	 */
	private Long nextSmsTime1 = null;
	/**
	 * showPw true means the first password field is currently masked, so the next eye tap reveals
	 * it.
	 */
	private Boolean clickClose = false,showPw = true;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message except 99 refreshes the label; the ticker always sends 0.
			if (msg.what != 99) {
				refreshSmsLabel();
				return;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_forget_password_layout);
		addBtnInfo();
		eyesShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));
		// A missing key gives deadline 0, which is in the past, so the button starts enabled.
		SharedPreferences prefs = getSharedPreferences("pw_sdk_info1", Context.MODE_PRIVATE);
		nextSmsTime1 = prefs.getLong("next_sms_time1",0);
		refreshSmsLabel();
		// Posts a refresh every 200 ms so the countdown label tracks the clock, until the screen is
		// destroyed.
		new Thread(new Runnable() {
			@Override
			public void run() {
			// The loop ends at the first check after the activity is destroyed, so at most one
			// more tick may be posted afterwards.
			while(!isDestroyed()){
				try {
					Thread.sleep(200);
					handler.sendEmptyMessage(0);
					} catch (InterruptedException e) {
					e.printStackTrace();
					}
				}
			} }).start();
		}
	
private void addBtnInfo(){
	phoneEdit = (EditText) this.findViewById(R.id.pw_forgetpw_phone);
	codeEdit = (EditText) this.findViewById(R.id.pw_forgetpw_code);
	newPass1Edit = (EditText) this.findViewById(R.id.pw_forgetpw_newpw1);
	newPass2Edit = (EditText) this.findViewById(R.id.pw_forgetpw_newpw2);
	eyesShowBtn = (ImageButton) this.findViewById(R.id.pw_forget_password_show);				//隐藏输入密码
	closeBtn = (ImageButton) this.findViewById(R.id.pw_forgetpw_closeBtn);                      //关闭按钮
	confirmBtn = (ImageButton) this.findViewById(R.id.pw_forgetpw_btn);						  //确定按钮
	phoneCancelBtn = (ImageButton) this.findViewById(R.id.phone_cancel_btn);					  //用户名清理按钮
	codeCancelBtn = (ImageButton) this.findViewById(R.id.code_cancel_btn);
	pw1CancelBtn = (ImageButton) this.findViewById(R.id.password_cancel_btn);
	pw2CancelBtn = (ImageButton) this.findViewById(R.id.pw_cancel_btn);
	smsBtn = (TextView) this.findViewById(R.id.pw_forgetPw_code_btn);

	eyesShowBtn.setOnClickListener(this);
	closeBtn.setOnClickListener(this);
	confirmBtn.setOnClickListener(this);
	phoneCancelBtn.setOnClickListener(this);
	codeCancelBtn.setOnClickListener(this);
	pw1CancelBtn.setOnClickListener(this);
	pw2CancelBtn.setOnClickListener(this);
	smsBtn.setOnClickListener(this);
}

/**
 * The clear buttons and the eye toggle return early; the SMS and confirm branches start their own
 * work.
 */
public void onClick(View btn) {
	int btnId = btn.getId();
	if (btnId == R.id.pw_forgetpw_closeBtn) {
		closeActivity();
		return;
	} else if (btnId == R.id.phone_cancel_btn) {
		runOnUiThread(new Runnable() {
			public void run() {
				phoneEdit.setText("");
			}
		});
		return;
	} else if (btnId == R.id.code_cancel_btn) {
		runOnUiThread(new Runnable() {
			public void run() {
				codeEdit.setText("");
			}
		});
		return;
	} else if (btnId == R.id.password_cancel_btn) {
		runOnUiThread(new Runnable() {
			public void run() {
				newPass1Edit.setText("");
			}
		});
		return;
	} else if (btnId == R.id.pw_cancel_btn) {
		runOnUiThread(new Runnable() {
			public void run() {
				newPass2Edit.setText("");
			}
		});
		return;
	} else if (btnId == R.id.pw_forgetPw_code_btn) {
		startSendSms();
	} else if (btnId == R.id.pw_forget_password_show) {  //密码是否显示
		runOnUiThread(new Runnable() {
			public void run() {
				refreshShowPassWord();
			}
		});
		return;
	} else if (btnId == R.id.pw_forgetpw_btn) {     //确认按钮
		sendPasswordReq();
	}
}

/**
 * Switches only the first new-password field between visible and masked input, swapping the eye
 * icon and flipping showPw.
 */
private void refreshShowPassWord(){
	this.runOnUiThread(new Runnable() {
		public void run() {
			if(showPw){
				eyesShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_eye_open));
				newPass1Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				showPw = false;
			}else{
				eyesShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_password_show));
				newPass1Edit.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
				showPw = true;
			}
			
		} }); 
}
	
	private void refreshSmsLabel() {
		long current = System.currentTimeMillis();
		if (nextSmsTime1 <= current) {
			smsBtn.setEnabled(true);
			smsBtn.setText(R.string.pw_verif_get);
		} else {
			// Integer division truncates: a deadline 45,500 ms ahead shows "45s". Once the
			// deadline equals or passes the current time, the button is enabled again.
			int leftTime = (int) ((nextSmsTime1 - current) / 1000);
			smsBtn.setText(leftTime + "s");
			smsBtn.setEnabled(false);
		}
	}

	/**
	 * commit writes the deadline synchronously, so reopening the screen right away still sees the
	 * cooldown.
	 */
	private void sendSmsSuccess() {
		smsBtn.setEnabled(false);
		long target = System.currentTimeMillis() + 60 * 1000;
		@SuppressWarnings("deprecation")
		SharedPreferences prefs = getSharedPreferences(
				"pw_sdk_info1", 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("next_sms_time1", target);
		editor.commit();
		nextSmsTime1 = target;
		refreshSmsLabel();
	}

	private void startSendSms() {
		final String phoneStr = phoneEdit.getText().toString().trim();
		// Fewer than four characters after trimming is rejected with a toast, and no cooldown
		// starts.
		if (phoneStr.length() < 4) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_input_vaildmail);
			return;
		}
		// The cooldown starts before the request is sent, whatever the service later returns.
		sendSmsSuccess();
		new Thread(new Runnable() {
			public void run() {
				PW_PassWordService.getInstance().sendCodeAct(phoneStr);
			}	
		}).start();
	}
	
	/**
	 * The checks run in order: account at least 4 characters, code at least 4, new password at
	 * least 8, then both passwords equal. The first failure shows its toast and stops. All fields
	 * are trimmed, so surrounding spaces do not count.
	 */
	private void sendPasswordReq(){
		final String userId = phoneEdit.getText().toString().trim();
		final String smsCode = codeEdit.getText().toString().trim();
		final String newPw1 = newPass1Edit.getText().toString().trim();
		final String newPw2 = newPass2Edit.getText().toString().trim();
		if (userId.length() < 4) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_input_vaildmail);
			return;
		}
		
		if (smsCode.length() < 4) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_input_correctverif);
			return;
		}
		
		if (newPw1.length() < 8) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_pass_errorformat );
			return;
		}
		
		if (!newPw1.equals(newPw2)) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_pass_notsame );
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The trimmed account string is passed as both of the first two arguments.
				PW_PassWordService.getInstance().forgetPasswordAct(userId, userId, smsCode, newPw1, newPw2, new PW_ForgetPWInterface(){
					public void resetPWSuccess() {
						// Success reuses the close path, which also starts a login.
						closeActivity();
					}
					public void resetPWFailure() {
							PW_MainService.getInstance().showToastMessage(R.string.pw_pass_resetfail );
					}
				});
			}
		}).start();
	}
	
	/**
	 * The keyboard is hidden before finish, while the focused view still has a window. Login then
	 * runs on a worker thread.
	 */
	private void closeActivity(){
		hideKeyboard();
		finish();
		clickClose = true;
		new Thread(new Runnable() {
			public void run() {
				PW_MainService.getInstance().login();
			}
		}).start();
	}
	
	private void hideKeyboard(){
		View view = getCurrentFocus();
		if (view == null)
			return;
		if (view.getWindowToken() != null) {
		    InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed on down and up, so this screen closes only through the close button or
		// a successful reset.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	public void overridePendingTransition (int enterAnim, int exitAnim){
		super.overridePendingTransition(enterAnim, exitAnim);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		// The saved-state key differs from the preferences key; the restore below reads the same
		// saved-state key, and getLong yields 0 when it is absent.
		outState.putLong("next_send_time1", nextSmsTime1);

		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		nextSmsTime1 = savedInstanceState.getLong("next_send_time1");
		
		super.onRestoreInstanceState(savedInstanceState);
	}
}
