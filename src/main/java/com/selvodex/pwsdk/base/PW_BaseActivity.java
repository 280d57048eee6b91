package com.selvodex.pwsdk.base;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

/**
 * Base of the PW screens. Back is refused, as on the login screens: each screen ends through its
 * own buttons, which give the game its answer.
 */
public class PW_BaseActivity extends Activity {
	/**
	 * Immersive full screen: the status and navigation bars are hidden.
	 */
	protected static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_FULLSCREEN
			|View.SYSTEM_UI_FLAG_IMMERSIVE;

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
