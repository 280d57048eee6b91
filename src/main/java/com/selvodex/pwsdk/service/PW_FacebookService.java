package com.selvodex.pwsdk.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_ShareInterface;

import java.util.Arrays;
import java.util.Map;

/**
 * Facebook login, share and app events. Results of the Facebook screens come back through
 * onActivityResult into the one CallbackManager made by initFacebook.
 */
public class PW_FacebookService {
    private static PW_FacebookService _instance;

    private CallbackManager callbackManager;

    public static PW_FacebookService getInstance() {
        if (_instance == null) {
            _instance = new PW_FacebookService();
        }
        return _instance;
    }

    public void initFacebook() {
        callbackManager = CallbackManager.Factory.create();
    }

    /* True while a Facebook token is kept and not expired. */
    public boolean isHasFbToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * On success the Facebook user id and token log in to the SDK server, reporting to the login
     * screen. An error is reported as a login failure; a cancel leaves the screen as it is.
     */
    public void login(final PW_LoginActivity activity) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                PW_LoginService.getInstance().loginThirdAction("facebook", accessToken.getUserId(), accessToken.getToken(), activity);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                activity.loginFail(" [Facebook] " + error.getMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /* Shares the link under "Url". */
    public void share(Map<String, String> map, PW_ShareInterface shareCallback) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(map.get("Url")))
                .build();
        createShareDialog(shareCallback).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /* Shares the image file under "path"; a file that does not decode fails at once. */
    public void shareImage(Map<String, String> map, PW_ShareInterface shareCallback) {
        Bitmap bitmap = BitmapFactory.decodeFile(map.get("path"));
        if (bitmap == null) {
            shareCallback.shareFail();
            return;
        }
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        createShareDialog(shareCallback).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    private ShareDialog createShareDialog(final PW_ShareInterface shareCallback) {
        ShareDialog shareDialog = new ShareDialog(PW_MainService.getInstance().getActivity());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                shareCallback.shareSuccess();
            }

            @Override
            public void onCancel() {
                shareCallback.shareFail();
            }

            @Override
            public void onError(FacebookException error) {
                shareCallback.shareFail();
            }
        });
        return shareDialog;
    }

    public void logEvent(String eventName) {
        AppEventsLogger.newLogger(PW_MainService.getInstance().getContext()).logEvent(eventName);
    }
}
