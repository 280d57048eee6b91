/*
 * A full-screen logout confirmation. The exit button logs out through PW_MainService, and any
 * other button just closes the screen. Back is swallowed, and the screen closes without a
 * transition animation.
 */
package com.selvodex.pwsdk.floatview.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;

public class PW_LoginExitActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_login_exit_layout);
	}
	
	public void btnOnClickAction(View view){
		if(view.getId() == R.id.pw_login_exit_btn){
			PW_MainService.getInstance().logout();
			finish();
		}else{
			finish();
		}
	}
	
	public void finish(){
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on both down and up, so only the on-screen buttons leave this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
