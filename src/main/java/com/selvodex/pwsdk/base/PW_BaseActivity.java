package com.selvodex.pwsdk.base;

import android.app.Activity;

/**
 * Base of the PW screens.
 */
public class PW_BaseActivity extends Activity {
}
