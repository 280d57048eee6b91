/*
 * Handles the login reply for GKLoginActivity and closes its progress dialog in every case. On
 * success it sends sign-up or login tracking events depending on is_new_user, stores the login
 * type, builds a GKUserInfo from the reply data, saves the tokens and user info, and finishes the
 * activity with RESULT_OK. Guest logins, which have an empty type, alternate between opening the
 * bind-account screen and reporting success, using the gk_show_bind flag. Other logins report
 * success through GKManager's loginCallback, and failures go to its onFailed together with the
 * login type.
 */
package com.lantalix.gksdk.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lantalix.gksdk.GKBindAccountActivity;
import com.lantalix.gksdk.GKLoginActivity;
import com.lantalix.gksdk.GKManager;
import com.lantalix.gksdk.GKUserInfo;
import com.lantalix.gksdk.R;

import java.util.HashMap;

public class LoginResultCallback implements ApiClient.ApiCallback {
    public final GKLoginActivity activity;
    public final String loginType;

    public LoginResultCallback(GKLoginActivity activity, String type) {
        this.activity = activity;
        loginType = type;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        activity.dismissProgressDialog();
        if (response.isSuccess()) {
            // Gson reads JSON numbers as Double, hence the cast. The field must be present, since
            // unboxing a null fails.
            if (1 == (double) response.data.get("is_new_user")) {
                HashMap<String, Object> props = new HashMap<>();
                Bundle params = new Bundle();
                props.put("SNS", loginType);
                props.put("sdk_uid", response.data.get("uid"));
                // An empty or null loginType is sent as "visitor" in the Bundle, while the map
                // keeps the raw value.
                params.putString("SNS", TextUtils.isEmpty(loginType) ? "visitor" : loginType);
                params.putString("sdk_uid", (String) response.data.get("uid"));
                GKManager.share().firebaseTrackEvent(activity, "sign_up", params);
                // Each adjust event code comes from a string resource, and a sign-up sends two of
                // them with the same properties.
                GKManager.share().adjustTrackEvent(
                        activity,
                        activity.getString(R.string.gk_adjust_register_track_code),
                        props
                );
                GKManager.share().adjustTrackEvent(
                        activity,
                        activity.getString(R.string.gk_adjust_register_uv_track_code),
                        props
                );
                GKManager.share().fbTrackEvent(activity, "sign_up", params);
                GKManager.share().afTrackEvent(activity, "af_complete_registration", props);
            } else {
                HashMap<String, Object> props = new HashMap<>();
                Bundle params = new Bundle();
                props.put("SNS", loginType);
                props.put("sdk_uid", response.data.get("uid"));
                params.putString("SNS", TextUtils.isEmpty(loginType) ? "visitor" : loginType);
                params.putString("sdk_uid", (String) response.data.get("uid"));
                GKManager.share().firebaseTrackEvent(activity, "sdk_login", params);
                // A returning login sends the same set of trackers as a sign-up, but with the
                // login resource codes and the event name "sdk_login".
                GKManager.share().adjustTrackEvent(
                        activity,
                        activity.getString(R.string.gk_adjust_login_track_code),
                        props
                );
                GKManager.share().adjustTrackEvent(
                        activity,
                        activity.getString(R.string.gk_adjust_login_uv_track_code),
                        props
                );
                GKManager.share().fbTrackEvent(activity, "sdk_login", params);
                GKManager.share().afTrackEvent(activity, "sdk_login", props);
            }
            // The login type is stored even when it is empty, so a guest login is also remembered
            // as the last login type.
            SdkCache.getPrefs(activity).edit().putString("gk_last_login_type", loginType).apply();
            GKUserInfo userInfo = new GKUserInfo();
            userInfo.gameToken = (String)response.data.get("game_token");
            userInfo.openId = (String)response.data.get("open_id");
            userInfo.nickname = (String)response.data.get("nickname");
            userInfo.accessToken = (String)response.data.get("access_token");
            userInfo.refreshToken = (String)response.data.get("refresh_token");
            userInfo.uid = (String)response.data.get("uid");
            userInfo.loginType = loginType;
            // Here any nonzero value counts as new, while the branch above tests for exactly 1. A
            // value of 2 would therefore take the login-tracking branch but still set isNewUser to
            // true.
            userInfo.isNewUser = (double)response.data.get("is_new_user") != 0;
            userInfo.isGuest = (double)response.data.get("is_guest") != 0;
            // The tokens are stored in SdkCache as well as inside the user info saved by
            // GKManager.
            SdkCache.saveTokens(activity, userInfo.accessToken, userInfo.refreshToken);
            GKManager.share().saveUserInfo(activity, userInfo);

            // The result is set and the activity finished before loginCallback runs, so the
            // callback sees the login screen already closing.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            boolean isVisitor = TextUtils.isEmpty(loginType);
            boolean showBindAccountPage;
            if (isVisitor) {
                // The flag defaults to false. The first guest login therefore reports success and
                // sets the flag to true, and the next guest login opens the bind screen instead
                // and resets it to false.
                if (SdkCache.getPrefs(activity).getBoolean("gk_show_bind", false)) {
                    Intent intent = new Intent(activity, GKBindAccountActivity.class);
                    activity.startActivity(intent);
                    // On this path loginCallback is not called here, and the bind screen takes
                    // over.
                    showBindAccountPage = false;
                } else {
                    GKManager.share().loginCallback.onSuccess(userInfo);
                    showBindAccountPage = true;
                }
                SdkCache.getPrefs(activity).edit().putBoolean("gk_show_bind", showBindAccountPage).apply();
            } else {
                GKManager.share().loginCallback.onSuccess(userInfo);
            }
        } else {
            // A non-success reply hands the server message, which may be null, to onFailed
            // together with the login type.
            GKManager.share().loginCallback.onFailed(loginType, response.message);
        }

    }

    @Override
    public void onError(String errorMessage) {
        activity.dismissProgressDialog();
        GKManager.share().loginCallback.onFailed(loginType, errorMessage);
    }
}
