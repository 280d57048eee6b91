package com.lantalix.gksdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import com.lantalix.gksdk.network.ApiClient;
import com.lantalix.gksdk.network.BaseActivity;
import com.lantalix.gksdk.network.BindAccountCallback;
import com.lantalix.gksdk.network.LoginResultCallback;
import com.lantalix.gksdk.network.SdkHolder;
import com.lantalix.gksdk.network.TwitterLoginClickListener;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The login screen: guest, Facebook, Google and Twitter. With the extra "bind" true, a Facebook
 * or Google sign-in is bound to the current guest instead of logging in.
 */
public class GKLoginActivity extends BaseActivity {
    public static final int GOOGLE_SIGN_IN = 9001;
    public static final int TWITTER_LOGIN = 9002;

    public boolean bindMode;
    public CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindMode = getIntent().getBooleanExtra("bind", false);
        setUpScreen();
    }

    /**
     * Shows the login buttons. GKLoginHandleActivity replaces this with its own login.
     */
    protected void setUpScreen() {
        setContentView(R.layout.gk_login_layout);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                snsLogin("facebook", token.getUserId(), token.getToken());
            }

            @Override
            public void onCancel() {
                snsFailed("facebook", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                snsFailed("facebook", error.getMessage());
            }
        });

        View guest = findViewById(R.id.gk_login_guest);
        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login("", new JSONObject());
            }
        });
        findViewById(R.id.gk_login_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(GKLoginActivity.this, Arrays.asList("public_profile"));
            }
        });
        findViewById(R.id.gk_login_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.gk_google_client_id))
                        .build();
                startActivityForResult(GoogleSignIn.getClient(GKLoginActivity.this, options).getSignInIntent(), GOOGLE_SIGN_IN);
            }
        });
        View twitter = findViewById(R.id.gk_login_twitter);
        twitter.setOnClickListener(new TwitterLoginClickListener(SdkHolder.instance, this));
        // Binding applies to an SNS account, so the guest and Twitter buttons are not offered.
        if (bindMode) {
            guest.setVisibility(View.GONE);
            twitter.setVisibility(View.GONE);
        }

        // The urls are read on tap, since the /sys/init reply may replace them after start.
        findViewById(R.id.gk_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(GKManager.share().userAgreementUrl);
            }
        });
        findViewById(R.id.gk_privacy_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(GKManager.share().privacyAgreementUrl);
            }
        });
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                snsLogin("google", account.getId(), account.getIdToken());
            } catch (ApiException e) {
                snsFailed("google", e.getMessage());
            }
        } else if (requestCode == TWITTER_LOGIN) {
            // The Twitter login ran on GKLoginHandleActivity; this screen closes once it succeeded.
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Logs in with a signed-in SNS account or, in bind mode, binds it to the current guest (the
     * sign-in stand-ins give no display name, so the id is sent as the nickname).
     */
    protected void snsLogin(String type, String snsId, String snsToken) {
        if (bindMode) {
            ApiClient.instance.bindGuest(snsId, type, snsId, new BindAccountCallback(this, type));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("sns_id", snsId);
            body.put("sns_token", snsToken);
        } catch (Exception e) {
            Log.e("gksdk", e.toString());
        }
        login(type, body);
    }

    protected void snsFailed(String type, String message) {
        if (bindMode) {
            GKManager.share().bindCallback.onFailed(message);
        } else {
            GKManager.share().loginCallback.onFailed(type, message);
        }
    }

    /**
     * Posts /user/login with body plus the type. An empty type is a guest login.
     */
    protected void login(String type, JSONObject body) {
        showProgressDialog();
        try {
            body.put("type", type);
        } catch (Exception e) {
            Log.e("gksdk", e.toString());
        }
        ApiClient.instance.postForm(ApiClient.instance.baseUrl + "/user/login", body, new LoginResultCallback(this, type));
    }
}
