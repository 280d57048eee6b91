/*
 * Lets a guest enter an email, a password and its confirmation, and asks GKManager to bind them.
 * Submitting checks only that no field is empty; every other check is left to bind. A successful
 * bind and the skip button both go through completeLogin, which closes the screen and hands
 * GKManager's current user to the stored login callback. Back is swallowed, so the buttons are the
 * only way out.
 */
package com.lantalix.gksdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Offers to bind the guest to an email and password. Binding or skipping ends the guest login
 * that opened it.
 */
public class GKBindAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gk_bind_account_layout);
        final EditText email = (EditText) findViewById(R.id.gk_bind_email);
        final EditText password = (EditText) findViewById(R.id.gk_bind_password);
        final EditText confirmation = (EditText) findViewById(R.id.gk_bind_confirmation);

        findViewById(R.id.gk_bind_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailText = email.getText().toString();
                String passwordText = password.getText().toString();
                String confirmationText = confirmation.getText().toString();
                // The first empty field stops the submit with a toast and no request; whether the
                // password and confirmation match is left to bind.
                if (TextUtils.isEmpty(emailText) || TextUtils.isEmpty(passwordText) || TextUtils.isEmpty(confirmationText)) {
                    Toast.makeText(GKBindAccountActivity.this, R.string.gk_bind_empty_field, Toast.LENGTH_SHORT).show();
                    return;
                }
                GKManager.share().bind(emailText, passwordText, confirmationText, new GKManager.GKManagerGuestBindCallback() {
                    @Override
                    public void onSuccess() {
                        completeLogin();
                    }

                    @Override
                    public void onFailed(String message) {
                        // A failed bind only toasts, so the form stays open for another try.
                        Toast.makeText(GKBindAccountActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        findViewById(R.id.gk_bind_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeLogin();
            }
        });
    }

    /**
     * loginCallback and userInfo are read from GKManager at call time, so they must already be set
     * by the login that opened this screen.
     */
    public void completeLogin() {
        finish();
        GKManager.share().loginCallback.onSuccess(GKManager.share().userInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up, so neither reaches Activity's default
        // handling, which would close the screen.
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
