/*
 * Completes a token refresh for ApiClient and settles the requests queued in its pendingRequests
 * list. On success it saves the new tokens, posts each queued request again through postForm and
 * then empties the queue. On a failed reply or an error, each queued callback receives that result
 * before the queue is emptied.
 */
package com.lantalix.gksdk.network;

import java.util.Map;

import org.json.JSONObject;

public class TokenRefreshCallback implements ApiClient.ApiCallback {
    public final ApiClient apiClient;

    public TokenRefreshCallback(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // A non-success reply leaves the stored tokens untouched and hands itself to each queued request.
        if (response.isSuccess()) {
            String accessToken = (String) response.data.get("access_token");
            String refreshToken = (String) response.data.get("refresh_token");
            SdkCache.saveTokens(apiClient.app, accessToken, refreshToken);
            // Resend the requests that were queued while the token was refreshed
            for (Map<String, Object> request : apiClient.pendingRequests) {
                // Each queued entry is a map with the keys url, body and callback, which are cast
                // back to their types here.
                apiClient.postForm(
                        (String) request.get("url"),
                        (JSONObject) request.get("body"),
                        (ApiClient.ApiCallback) request.get("callback")
                );
            }
            // The queue is cleared after the loop instead of inside it, so the list is not changed
            // while it is being iterated.
            apiClient.pendingRequests.clear();
        } else {
            // The failed ApiResponse is handed to onSuccess, so each callback's own isSuccess
            // check turns it into a failure.
            for (Map<String, Object> request : apiClient.pendingRequests) {
                ((ApiClient.ApiCallback) request.get("callback")).onSuccess(response);
            }
            apiClient.pendingRequests.clear();
        }
    }

    @Override
    public void onError(String errorMessage) {
        // 刷新 token 失败时，排队的请求都收到这个错误
        for (Map<String, Object> request : apiClient.pendingRequests) {
            ((ApiClient.ApiCallback) request.get("callback")).onError(errorMessage);
        }
        apiClient.pendingRequests.clear();
    }
}
