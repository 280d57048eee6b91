/*
 * Runs the tourist bind form. Send-code needs a mail, and bind needs a mail, a code and a
 * password. The bind goes to PW_TouristBindService with a local listener. On confirmation that
 * listener closes the screen on the main thread and forwards the result to the callback the
 * service holds. The cancel button closes the screen and forwards cancel to that same callback.
 * The base class refuses Back.
 */
package com.selvodex.pwsdk.bind;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.base.PW_BaseActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_PassWordService;
import com.selvodex.pwsdk.service.PW_TouristBindService;

/**
 * Binds the tourist account to a mail and password. Confirm (after a successful bind) and cancel
 * both close the screen and report to the listener given to
 * PW_TouristBindService.startOpenActivity.
 */
public class PW_TouristBindActivity extends PW_BaseActivity implements View.OnClickListener {

	private EditText emailEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private Button sendCodeBtn;
	private Button confirmBtn;
	private Button cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_tourist_bind_layout);
		emailEdit = (EditText) findViewById(R.id.pw_tourist_bind_email);
		codeEdit = (EditText) findViewById(R.id.pw_tourist_bind_code);
		passwordEdit = (EditText) findViewById(R.id.pw_tourist_bind_password);
		sendCodeBtn = (Button) findViewById(R.id.pw_tourist_bind_code_btn);
		confirmBtn = (Button) findViewById(R.id.pw_tourist_bind_confirm_btn);
		cancelBtn = (Button) findViewById(R.id.pw_tourist_bind_cancel_btn);
		sendCodeBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id, since this activity is the click listener for all three buttons.
		int vId = v.getId();
		if (vId == R.id.pw_tourist_bind_code_btn) {
			sendCode();
		} else if (vId == R.id.pw_tourist_bind_confirm_btn) {
			startBind();
		} else if (vId == R.id.pw_tourist_bind_cancel_btn) {
			finish();
			// The screen is finished before the callback runs, so the caller gets control back
			// with this screen already closing.
			PW_TouristBindService.getInstance().getCallback().cancelBind();
		}
	}

	private void sendCode() {
		// The mail is trimmed, so a mail made only of spaces counts as empty and gets the toast.
		String mail = emailEdit.getText().toString().trim();
		if (TextUtils.isEmpty(mail)) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_input_vaildmail);
			return;
		}
		PW_PassWordService.getInstance().sendCodeAct(mail);
	}

	private void startBind() {
		String mail = emailEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		// The password is not trimmed, so leading and trailing spaces are part of it.
		String password = passwordEdit.getText().toString();
		// The checks run in the order mail, code, password; the first empty one shows its toast
		// and stops the bind.
		if (TextUtils.isEmpty(mail)) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_input_vaildmail);
			return;
		}
		if (TextUtils.isEmpty(code)) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_input_correctverif);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			PW_MainService.getInstance().showToastMessage(R.string.pw_input_pass);
			return;
		}
		// A failed bind is toasted by the service and leaves the screen open.
		PW_TouristBindService.getInstance().startBind(password, mail, code, new PW_TouristBindInterface() {
			@Override
			public void confirmBind() {
				// Only finish is posted to the main thread; the forward below runs on the caller's
				// thread and does not wait for it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
				PW_TouristBindService.getInstance().getCallback().confirmBind();
			}

			@Override
			public void cancelBind() {
			}
		});
	}
}
