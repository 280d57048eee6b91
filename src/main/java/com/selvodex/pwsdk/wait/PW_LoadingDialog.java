package com.selvodex.pwsdk.wait;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * One loading spinner at a time. show must run on the main thread; dismiss may run on any thread
 * (Dialog.dismiss posts itself to the dialog's thread).
 */
public class PW_LoadingDialog {
	private static Dialog dialog;

	public static void show(Context context) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(new ProgressBar(context));
		dialog.show();
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
