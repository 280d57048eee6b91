/*
 * Presents the SDK login screen, with account and password, guest (device UUID), Facebook and
 * Google sign-in, and prefills the fields from the "pw_sdk_info" preferences. Each click sets
 * loginType and then calls startLogin. For account and guest logins, startLogin checks the input
 * and calls PW_LoginService.loginAction. For Facebook and Google it only starts the provider flow,
 * and the Google result comes back through onActivityResult into loginThirdAction. As a
 * PW_LoginInterface, the activity hears back through loginSuccess, which closes the screen, or
 * loginFail, which shows a toast and keeps it open. The back key is swallowed, so the screen is
 * left only by logging in or by opening register or forgot-password.
 */
package com.selvodex.pwsdk.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.base.PW_BaseActivity;
import com.selvodex.pwsdk.forget.PW_ForgetPasswordActivity;
import com.selvodex.pwsdk.register.PW_RegisterActivity;
import com.selvodex.pwsdk.service.PW_FacebookService;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;

public class PW_LoginActivity extends PW_BaseActivity implements View.OnClickListener , PW_LoginInterface {

	private static final String TAG = "PW_LoginActivity" ;

	/**
	 * Overwritten from the stored last login in onCreate, then in startLogin from the input fields
	 * or the device UUID.
	 */
	public String username = "";
	public String password = "";
	/**
	 * Selects the branch in startLogin. onClick sets it to "normal", "tourist", "facebook" or
	 * "google" just before each call.
	 */
	public String loginType = "normal";

	private TextView forgetPW;
	private ImageButton touristBtn;
	private ImageButton loginBtn;
	private ImageButton registerBtn;
	private ImageButton usernameCancel;
	private ImageButton passwordCancel;
	private ImageButton facebookLoginBtn;
	private ImageButton googleLoginBtn;
	private ImageButton passwordIsShowBtn;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private RelativeLayout googleLoginView;
	private RelativeLayout facebookLoginView;
	/**
	 * Built only by initGoogle, which onCreate calls only when Google login is enabled. The Google
	 * branch of startLogin depends on it.
	 */
	private GoogleSignInClient mGoogleSignInClient;
	private GoogleSignInAccount googleSignInAccount;
	private static final int ALERT_WINDOW_PERMISSION_CODE = 100;
	/**
	 * Request code that lets onActivityResult tell the Google sign-in result from other results.
	 */
	private static final int RC_SIGN_IN = 999;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * True while the password is masked and the button shows the "show" icon. The pw_showPw_btn
	 * handler flips it.
	 */
	private Boolean showPw =true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_login_layout);
		forgetPW = (TextView) findViewById(R.id.pw_forgetTv1);
		touristBtn = (ImageButton) findViewById(R.id.pw_bind_Btn);
		loginBtn = (ImageButton) findViewById(R.id.regBtn);
		registerBtn = (ImageButton) findViewById(R.id.pw_login_registerBtn);
		usernameCancel = (ImageButton) findViewById(R.id.pw_username_cancel);
		facebookLoginBtn = (ImageButton) findViewById(R.id.pw_facebook_login_btn);
		googleLoginBtn = (ImageButton) findViewById(R.id.pw_google_login_btn);
		userNameEdit = (EditText) findViewById(R.id.pw_login_username);
		passwordEdit = (EditText) findViewById(R.id.pw_login_password);
		passwordIsShowBtn = (ImageButton) findViewById(R.id.pw_showPw_btn);
		passwordCancel = (ImageButton) findViewById(R.id.pw_password_cancel);
		googleLoginView =(RelativeLayout) findViewById(R.id.pw_google_login_view);
		facebookLoginView =(RelativeLayout) findViewById(R.id.pw_facebook_login_view);
		touristBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		usernameCancel.setOnClickListener(this);
		passwordIsShowBtn.setOnClickListener(this);
		passwordCancel.setOnClickListener(this);
		facebookLoginBtn.setOnClickListener(this);
		forgetPW.setOnClickListener(this);
		googleLoginBtn.setOnClickListener(this);

		// Starting icon matches the initial showPw value of true.
		passwordIsShowBtn.setImageDrawable(getResources().getDrawable( R.drawable.pw_password_show));

		SharedPreferences preferences = getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
		username = preferences.getString("last_login_username","" );
		password = preferences.getString("last_login_password","" );
		// The stored password is filled in only together with a non-empty stored username.
		if(!TextUtils.isEmpty(username)){
			userNameEdit.setText(username);
			passwordEdit.setText(password);
		}

		if(!PW_MainService.getInstance().isOpenFbLogin() ){
			facebookLoginView.setVisibility(View.GONE);
		}else {
			facebookLoginView.setVisibility(View.VISIBLE);
		}
		// The Google client is built only when the Google panel is shown.
		if(!PW_MainService.getInstance().isOpenGoogleLogin() ){
			googleLoginView.setVisibility(View.GONE);
		}else {
			initGoogle();
			googleLoginView.setVisibility(View.VISIBLE);
		}

	}


	private void initGoogle(){
		// Read from the "google_server_client_id" metadata key. Because requestIdToken uses it,
		// getIdToken in onActivityResult returns a token issued for that server client.
		String server_client_id = PW_MainService.getInstance().getMetaDataByKey("google_server_client_id");
		PW_Util.printMsg("Google Client ID: "+server_client_id);
		GoogleSignInOptions gso = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(server_client_id)
				.requestEmail()
				.build();
		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RC_SIGN_IN results are parsed as Google sign-in. getResult throws ApiException on
		// failure or cancellation, and that ends up in loginFail with a " [Google] " prefix.
		if (requestCode == RC_SIGN_IN) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);
				googleSignInAccount = account;
				// Signed in successfully, pass the Google account to the SDK login.
				String idToken = account.getIdToken();
				String googleId = account.getId();
				PW_Util.printMsg(TAG,googleId);
				// Passes the provider name, the Google account id and the ID token, with this
				// activity receiving the outcome.
				PW_LoginService.getInstance().loginThirdAction("google",googleId,idToken,this);
			} catch (ApiException e) {
				// The ApiException status code indicates the detailed failure reason.
				// Please refer to the GoogleSignInStatusCodes class reference for more information.
				loginFail(" [Google] " + e.getMessage());
			}
		}
		// Runs for every result, including RC_SIGN_IN. This lets the Facebook flow started in
		// startLogin finish inside the Facebook service.
		PW_FacebookService.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	private void registToWx() {

	}

	private void sendReqToWx() {
	}

	//进行登录操作
	private void startLogin() {
		// The keyboard is hidden before anything else, so it is also hidden when validation below
		// rejects the input.
		hideKeyboard();
		// Set on every attempt, including attempts that validation then stops.
		PW_MainService.getInstance().canLoginStatusCallback = true;
		// For "normal", an empty username or password shows a toast and returns before the service
		// is called. "tourist" uses the device UUID with an empty password. For "facebook" and
		// "google" the method returns early, since credentials arrive later through callbacks.
		if(loginType.equals("normal")){
			username = userNameEdit.getText().toString();
			password  = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(username)){
				PW_MainService.getInstance().showToastMessage(R.string.pw_input_account);
				return;
			}
			if (TextUtils.isEmpty(password)){
				PW_MainService.getInstance().showToastMessage(R.string.pw_input_pass);
				return;
			}
		}else if(loginType.equals("tourist")){
			username = PW_MainService.getInstance().getDeviceUUID();
			password = "";
		}else if (loginType.equals("facebook")){
			PW_FacebookService.getInstance().login(this);
			return;
		}
		else if(loginType.equals("google")){
			// Replaced by the freshly signed-in account in onActivityResult when sign-in succeeds.
			googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
			Intent signInIntent = mGoogleSignInClient.getSignInIntent();
			startActivityForResult(signInIntent, RC_SIGN_IN);
			return;
		}
		// The activity is passed for both trailing parameters.
		PW_LoginService.getInstance().loginAction(loginType,username,password,this,this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed on both down and up, so it cannot dismiss the login screen.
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

	//隐藏键盘
	private void hideKeyboard(){
		// Does nothing when no view has focus, or when the focused view has no window token.
		View view = getCurrentFocus();
		if (view == null) {
			return;
		}
		if (view.getWindowToken() != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	//取消掉Activity关闭时的默认动画
	@Override
	public void finish() {
		// Zero animation ids remove the default close transition.
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	//进行按钮点击响应处理
	@Override
	public void onClick(View v) {
		// Dispatch is by view id. pw_bind_Btn starts a guest login and regBtn starts an account
		// login.
		int vId = v.getId();
		if(vId == R.id.pw_bind_Btn){
			loginType = "tourist";
			startLogin();
		}else if(vId ==R.id.regBtn){
			loginType = "normal";
			startLogin();
		}else if(vId== R.id.pw_facebook_login_btn){
			// The enable flag is checked again at click time. When it is off, a toast is shown and
			// loginType is left unchanged.
			if(!PW_MainService.getInstance().isOpenFbLogin()){
				PW_MainService.getInstance().showToastMessage(R.string.pw_login_quicklock);
				return;
			}
			loginType =  "facebook";
			startLogin();
		}else if(vId==R.id.pw_google_login_btn){
			if(!PW_MainService.getInstance().isOpenGoogleLogin()){
				PW_MainService.getInstance().showToastMessage(R.string.pw_login_quicklock);
				return;
			}
			loginType = "google";
			startLogin();
		}else if(vId ==R.id.pw_login_registerBtn){
			// Register and forgot-password each open their own activity and finish this one.
			if(!PW_MainService.getInstance().isOpenRegister()){
				PW_MainService.getInstance().showToastMessage(R.string.pw_reg_lock);
				return;
			}
			startActivity(new Intent(this,PW_RegisterActivity.class));
			finish();
		}else if(vId == R.id.pw_username_cancel){
			// The clear buttons empty only their own field.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					userNameEdit.setText("");
				}
			});
		}else if(vId== R.id.pw_password_cancel){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					passwordEdit.setText("");
				}
			});
		}else if(vId == R.id.pw_showPw_btn){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When masked, the visible-password input type and the open-eye icon are
					// applied. When visible, the password variation and the show icon come back.
					if (showPw){
						passwordIsShowBtn.setImageDrawable(getResources().getDrawable(R.drawable.pw_eye_open));
						passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						showPw = false;
					}else {
						passwordIsShowBtn.setImageDrawable( getResources().getDrawable(R.drawable.pw_password_show));
						passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						showPw = true;
					}
				}
			});
		}else if(vId==R.id.pw_forgetTv1){
			startActivity(new Intent(this, PW_ForgetPasswordActivity.class));
			finish();
		}
	}

	@Override
	public void loginSuccess(PW_UserInfo userInfo) {
		// Posted through runOnUiThread, so finish runs on the UI thread whichever thread the
		// service reports on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	@Override
	public void loginFail(String msg) {
		// The toast formats pw_login_fail2 with the message, and the message is also logged. The
		// screen stays open for another try.
		PW_MainService.getInstance().showToastMessage(R.string.pw_login_fail2, msg);
		PW_Util.printMsg(msg);
	}

}
