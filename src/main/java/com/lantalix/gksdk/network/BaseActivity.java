/*
 * Keeps one ProgressDialog per activity, created on the first show and reused after that.
 */
package com.lantalix.gksdk.network;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * An activity with one progress dialog.
 */
public class BaseActivity extends Activity {
    public ProgressDialog progressDialog;

    public void showProgressDialog() {
        // Created lazily, so later calls show the same dialog again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // When the dialog was never shown or is already hidden, this does nothing, so any reply
        // path can call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
