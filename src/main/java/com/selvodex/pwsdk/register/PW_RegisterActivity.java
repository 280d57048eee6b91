/*
 * Registers an account by mail. Send-code asks the register service to mail a code and toasts the
 * result. Register sends the mail, code and password, and on success starts a "normal" login with
 * the phone and password the register service kept. This activity is both the login's context and
 * its listener: a successful login closes the screen, and a failed one toasts and leaves it open.
 * Close finishes the screen and starts the main login flow again on a new thread.
 */
package com.selvodex.pwsdk.register;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.base.PW_BaseActivity;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_RegisterService;
import com.selvodex.pwsdk.util.PW_UserInfo;

/**
 * Mail registration: a code is mailed, then mail, code and password register the account, which
 * is then logged in.
 */
public class PW_RegisterActivity extends PW_BaseActivity implements View.OnClickListener, PW_LoginInterface {

	private EditText emailEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private Button sendCodeBtn;
	private Button registerBtn;
	private Button closeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_register_layout);
		emailEdit = (EditText) findViewById(R.id.pw_register_email);
		codeEdit = (EditText) findViewById(R.id.pw_register_code);
		passwordEdit = (EditText) findViewById(R.id.pw_register_password);
		sendCodeBtn = (Button) findViewById(R.id.pw_register_code_btn);
		registerBtn = (Button) findViewById(R.id.pw_register_btn);
		closeBtn = (Button) findViewById(R.id.pw_register_close_btn);
		sendCodeBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.pw_register_code_btn) {
			sendCode();
		} else if (vId == R.id.pw_register_btn) {
			register();
		} else if (vId == R.id.pw_register_close_btn) {
			closeActivity();
		}
	}

	private void sendCode() {
		// There is no local empty check here; whatever the service reports through fail is toasted
		// as it is.
		String mail = emailEdit.getText().toString().trim();
		PW_RegisterService.getInstance().smsCodeAction(mail, new PW_SmsCodeInterface() {
			@Override
			public void success() {
				PW_MainService.getInstance().showToastMessage(R.string.pw_send_verifsuc);
			}

			@Override
			public void fail(String msg) {
				PW_MainService.getInstance().showToastMessage(msg);
			}
		});
	}

	private void register() {
		String mail = emailEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		// The password is passed untrimmed, as on the tourist bind screen.
		String password = passwordEdit.getText().toString();
		PW_RegisterService.getInstance().registerAction(mail, code, password, new PW_RegisterInterface() {
			@Override
			public void registerSuccess() {
				// The reply comes on a network thread; the login shows its loading dialog, so it
				// starts on the main thread as it does from the login screen.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The flag is set on the main thread, right before the login starts.
						PW_MainService.getInstance().canLoginStatusCallback = true;
						PW_RegisterService service = PW_RegisterService.getInstance();
						// The login uses the phone and password the register service holds, not
						// the fields read again, so the values it registered are the ones logged
						// in with.
						PW_LoginService.getInstance().loginAction("normal", service.getPhone(), service.getPassword(),
								PW_RegisterActivity.this, PW_RegisterActivity.this);
					}
				});
			}

			@Override
			public void registerFail(String msg) {
				PW_MainService.getInstance().showToastMessage(msg);
			}
		});
	}

	/**
	 * Back to the login flow, as the forget-password screen does.
	 */
	private void closeActivity() {
		finish();
		// The main login is started on its own thread after finish, so the close does not wait for
		// it.
		new Thread(new Runnable() {
			public void run() {
				PW_MainService.getInstance().login();
			}
		}).start();
	}

	@Override
	public void loginSuccess(PW_UserInfo userInfo) {
		// Finishing is posted to the main thread, since the login may answer from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void loginFail(String msg) {
		// The screen stays open, so the user can retry or close it.
		PW_MainService.getInstance().showToastMessage(R.string.pw_login_fail2, msg);
	}
}
