// Stand-in for Google Sign-In's GoogleSignIn: signs in a local account (id stable per install, fresh
// id token) and remembers it until sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class GoogleSignIn {
    // The client whose sign-in the next result belongs to: the last one made or started.
    static GoogleSignInClient client;
    static GoogleSignInAccount lastAccount;

    public static void reset() {
        client = null;
        lastAccount = null;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        client = new GoogleSignInClient(context);
        return client;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.failed(new ApiException(12501, "canceled"));
        }
        if (client == null) {
            return Task.failed(new ApiException(12500, "no sign-in client"));
        }
        SharedPreferences prefs = client.context.getSharedPreferences("google_signin", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        lastAccount = new GoogleSignInAccount(id, UUID.randomUUID().toString());
        return Task.completed(lastAccount);
    }
}
