// Stand-in for the Facebook SDK's ShareDialog: reports success at once for a link with a url or
// photos that all have a bitmap, and an error for anything else.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC
    }

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /**
     * True for these two types whatever the device, unlike the Facebook SDK, which checks it can
     * show them.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.equals(contentType) || SharePhotoContent.class.equals(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /**
     * No dialog appears; the callback is told before this returns.
     */
    public void show(ShareContent content, Mode mode) {
        if (callback == null) {
            return;
        }
        if (isComplete(content)) {
            callback.onSuccess(new Sharer.Result());
        } else {
            callback.onError(new FacebookException("nothing to share"));
        }
    }

    private static boolean isComplete(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            return ((ShareLinkContent) content).getContentUrl() != null;
        }
        if (content instanceof SharePhotoContent) {
            SharePhotoContent photos = (SharePhotoContent) content;
            if (photos.getPhotos().isEmpty()) {
                return false;
            }
            for (SharePhoto photo : photos.getPhotos()) {
                if (photo.getBitmap() == null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
