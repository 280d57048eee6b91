package com.lantalix.gksdk;

import android.util.Log;

import com.twitter.sdk.android.core.TwitterSignIn;

import org.json.JSONObject;

/**
 * Performs the login named by the extra "type" with only the progress dialog shown: "auto" logs
 * the cached user in again, "twitter" signs in through Twitter first.
 */
public class GKLoginHandleActivity extends GKLoginActivity {

    @Override
    protected void setUpScreen() {
        String type = getIntent().getStringExtra("type");
        if ("auto".equals(type)) {
            GKUserInfo userInfo = GKManager.share().userInfo;
            JSONObject body = new JSONObject();
            try {
                body.put("open_id", userInfo.openId);
                body.put("game_token", userInfo.gameToken);
            } catch (Exception e) {
                Log.e("gksdk", e.toString());
            }
            login(userInfo.loginType, body);
        } else if ("twitter".equals(type)) {
            TwitterSignIn.Session session = TwitterSignIn.signIn(this);
            snsLogin("twitter", session.getUserId(), session.getToken());
        }
    }

    /**
     * This screen has nothing to show, so it closes once its login has an answer, failed ones too.
     */
    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
        finish();
    }
}
