package com.selvodex.pwsdk.base;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Base of the PW screens. Back is refused, as on the login screens: each screen ends through its
 * own buttons, which give the game its answer.
 */
public class PW_BaseActivity extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
}
