/*
 * Handles a server reply that carries tokens and agreement links. On success it saves the access
 * and refresh tokens through SdkCache and copies the privacy and user agreement URLs onto the
 * shared GKManager. onError only logs the message, and a non-success reply changes nothing.
 */
package com.lantalix.gksdk.network;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.lantalix.gksdk.GKManager;

public class AgreementCallback implements ApiClient.ApiCallback {
    public final Application application;

    public AgreementCallback(ApiClient apiClient, Application application) {
        this.application = application;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        if (response.isSuccess()) {
            String accessToken = (String) response.data.get("access_token");
            String refreshToken = (String) response.data.get("refresh_token");
            SdkCache.saveTokens(application, accessToken, refreshToken);
            String privacyAgreement = (String) response.data.get("privacy_agreement");
            String userAgreement = (String) response.data.get("user_agreement");
            // An empty or missing link leaves the URL that GKManager already holds in place.
            if (!TextUtils.isEmpty(privacyAgreement)) {
                GKManager.share().privacyAgreementUrl = privacyAgreement;
            }
            if (!TextUtils.isEmpty(userAgreement)) {
                GKManager.share().userAgreementUrl = userAgreement;
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
        Log.e("gksdk", errorMessage);
    }
}
