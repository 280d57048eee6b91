// Stand-in for a Twitter sign-in client: signs in a local account (user id stable per install, fresh
// token) at once.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class TwitterSignIn {
    public static Session signIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("twitter_signin", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).apply();
        }
        return new Session(userId, UUID.randomUUID().toString());
    }

    public static class Session {
        private final String userId;
        private final String token;

        Session(String userId, String token) {
            this.userId = userId;
            this.token = token;
        }

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }
    }
}
