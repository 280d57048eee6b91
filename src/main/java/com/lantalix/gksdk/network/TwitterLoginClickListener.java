/*
 * When its view is clicked, it starts GKLoginHandleActivity with type "twitter" and asks for a
 * result under GKLoginActivity.TWITTER_LOGIN. The context must be an Activity, because it is cast
 * for startActivityForResult. The SdkHolder argument is not stored.
 */
package com.lantalix.gksdk.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lantalix.gksdk.GKLoginActivity;
import com.lantalix.gksdk.GKLoginHandleActivity;

public class TwitterLoginClickListener implements View.OnClickListener {

    public final Context context;
    public TwitterLoginClickListener(SdkHolder sdkHolder,Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, GKLoginHandleActivity.class);
        intent.putExtra("type","twitter");
        ((Activity) context).startActivityForResult(intent, GKLoginActivity.TWITTER_LOGIN);
    }
}
