/*
 * Finishes an account-binding request that was started from the login activity. On success it
 * closes the activity, notifies GKManager's bindCallback and sends a "bind_success" event through
 * GKManager's firebase, fb and af tracking methods, carrying the SNS name and the returned uid. A
 * non-success reply or an error is passed to bindCallback.onFailed.
 */
package com.lantalix.gksdk.network;

import android.os.Bundle;
import android.text.TextUtils;

import com.lantalix.gksdk.GKLoginActivity;
import com.lantalix.gksdk.GKManager;

import java.util.HashMap;

public class BindAccountCallback implements ApiClient.ApiCallback {
    public final GKLoginActivity activity;
    public final String sns;

    public BindAccountCallback(GKLoginActivity activity, String sns) {
        this.activity = activity;
        this.sns = sns;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        if (response.isSuccess()) {
            activity.finish();
            // bindCallback is used here and in both failure paths without a null check, so it must
            // be set before a bind request is sent.
            GKManager.share().bindCallback.onSuccess();
            HashMap<String, Object> props = new HashMap<>();
            Bundle params = new Bundle();
            props.put("SNS", sns);
            props.put("sdk_uid", response.data.get("uid"));
            // An empty or null sns is sent as "visitor" in the Bundle, while the map for
            // afTrackEvent keeps the raw value.
            params.putString("SNS", TextUtils.isEmpty(sns) ? "visitor" : sns);
            params.putString("sdk_uid", (String) response.data.get("uid"));
            GKManager.share().firebaseTrackEvent(activity, "bind_success", params);
            GKManager.share().fbTrackEvent(activity, "bind_success", params);
            GKManager.share().afTrackEvent(activity, "bind_success", props);
        } else {
            GKManager.share().bindCallback.onFailed(response.message);
        }
    }

    @Override
    public void onError(String errorMessage) {
        GKManager.share().bindCallback.onFailed(errorMessage);
    }
}
