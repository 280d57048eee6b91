/*
 * Wraps a delegate callback so that only successful replies reach its onSuccess, and every other
 * outcome arrives as onError.
 */
package com.lantalix.gksdk.network;

public class FormattedResultDispatcher implements ApiClient.ApiCallback {
    public final ApiClient.ApiCallback delegate;

    public FormattedResultDispatcher(ApiClient apiClient, ApiClient.ApiCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        if (response.isSuccess()) {
            delegate.onSuccess(response);
        } else {
            // The error text joins code and message with a colon. For example, code "-1" with
            // message "json error" gives "-1:json error".
            delegate.onError(response.code + ":" + response.message);
        }
    }

    @Override
    public void onError(String errorMessage) {
        delegate.onError(errorMessage);
    }
}
