package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Intent;

import com.selvodex.pwsdk.login.PW_ShareInterface;

/**
 * Shares text to WeChat through an Android send intent addressed to WeChat's package.
 */
public class PW_WeiXinService {
    private static PW_WeiXinService _instance;

    private PW_ShareInterface shareCallback;

    public static PW_WeiXinService getInstance() {
        if (_instance == null) {
            _instance = new PW_WeiXinService();
        }
        return _instance;
    }

    /**
     * Fails when WeChat is not installed; otherwise success is reported as soon as WeChat's share
     * screen is started.
     */
    public void shareWeiXin(String title, String description, String url, PW_ShareInterface shareCallback) {
        this.shareCallback = shareCallback;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.tencent.mm");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, description + " " + url);
        Activity activity = PW_MainService.getInstance().getActivity();
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            this.shareCallback.shareFail();
            return;
        }
        activity.startActivity(intent);
        this.shareCallback.shareSuccess();
    }

    public void destroy() {
        shareCallback = null;
    }
}
