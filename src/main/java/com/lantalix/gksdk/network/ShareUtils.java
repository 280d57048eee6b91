/*
 * Gives debug logging, creates image directories, saves bitmaps as JPEG files, and dispatches
 * shares to Facebook, WhatsApp or Twitter chosen by a platform string. Before WhatsApp and Twitter
 * get an image, share calls getCachePath and then saveBitmap to write it to disk and builds a Uri
 * from the file's path. Facebook gets the bitmap or link directly. Any other platform string does
 * nothing.
 */
package com.lantalix.gksdk.network;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.lantalix.gksdk.GKManager;
import com.lantalix.gksdk.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ShareUtils {
    /**
     * Logs only while GKManager's debugMode is on.
     */
    public static void logDebug(String tag, String msg) {
        if (GKManager.share().debugMode) {
            Log.d(tag, msg);
        }
    }

    /**
     * 返回应用的图片保存目录，不存在时创建
     *
     * @param context 上下文
     * @param dirName 文件夹名称
     * @return 返回：外部存储/包名/dirName/ 或 缓存目录/dirName/
     */
    public static String getCachePath(Context context, String dirName) {
        // Starts as a relative path, package name then dirName, and gets a root prefix in the
        // first branch.
        String cachePath = context.getPackageName() + File.separator + dirName + File.separator;
        // The external branch runs when storage is mounted or built in. From Android R on, the
        // root is the public Pictures directory. For package com.example.game and dirName
        // "pictures", the result is that directory followed by "/com.example.game/pictures/".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !Environment.isExternalStorageRemovable()) {
            //外部存储可用
            //保存到公共目录
            cachePath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : Environment.getExternalStorageDirectory().getAbsolutePath()) + File.separator + cachePath;

        } else {
            //外部存储不可用
            cachePath = context.getCacheDir().getPath() + File.separator + dirName + File.separator;
        }

        File file = new File(cachePath);
        if (!file.exists()) {
            // The result of mkdirs is not checked, and the path is returned either way.
            file.mkdirs();
        }
        return cachePath;
    }


    /**
     * @param activity 当前acticity 组件
     * @param platform 分享平台：facebook、whatsapp 或 twitter
     * @param text     分享文本
     * @param url      分享地址连接
     * @param bitmap   分享的图片
     */
    public static void share(Activity activity, final String platform, String text, String url, Bitmap bitmap) {
        // For Facebook, a non-empty url wins over the bitmap, and text is not used.
        if ("facebook".equals(platform)) {
            final ShareDialog shareDialog = new ShareDialog(activity);
            CallbackManager callbackManager = CallbackManager.Factory.create();
            // These callbacks only log the outcome, and nothing is reported back to the caller.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.e("1", "s");
                }

                @Override
                public void onCancel() {
                    Log.e("1", "c");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("1", error.toString());
                }
            });
            ShareContent shareContent = null;
            if (!TextUtils.isEmpty(url)) {
                shareContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
            } else if (null != bitmap) {
                SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
                shareContent = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
            }
            // Nothing is shown when there is neither url nor bitmap, or when the dialog cannot
            // present that content class.
            if (null != shareContent && ShareDialog.canShow(shareContent.getClass())) {
                shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
            }
        } else if ("whatsapp".equals(platform)) {
            Intent share = new Intent(Intent.ACTION_SEND);
            // Text wins over url. If both are empty, no type or package is set at this point.
            if (!TextUtils.isEmpty(text)) {
                share.setType("text/plain");
                share.setPackage("com.whatsapp");
                share.putExtra(Intent.EXTRA_TEXT, text);
            } else if (!TextUtils.isEmpty(url)) {
                share.setType("text/plain");
                share.setPackage("com.whatsapp");
                share.putExtra(Intent.EXTRA_TEXT, url);
            }
            if (null != bitmap) {
                // Without storage permission, this asks for it with request code 1 and returns
                // without sharing, so the caller has to call share again after the grant.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }

                // Overrides any text type set above, while the text extra stays on the intent.
                share.setType("image/jpeg");
                //缓存目录
                String cachePath = ShareUtils.getCachePath(activity, "pictures");
                // The file name is the current time in milliseconds plus ".jpeg", so each share
                // writes a new file.
                File imgFile = ShareUtils.saveBitmap(bitmap, cachePath, System.currentTimeMillis() + ".jpeg");
                //分享图片
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgFile.toString()));

                // Presence is tested by whether getPackageInfo finds the package.
                boolean whatsappInstalled = false;
                PackageManager pm = activity.getPackageManager();
                try {
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    whatsappInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                    whatsappInstalled = false;
                }

                if (whatsappInstalled) {
                    //WhatsApp is installed, proceed with sharing
                    share.setPackage("com.whatsapp");
                    // Opens a chooser and returns, so the direct start below is skipped.
                    activity.startActivity(Intent.createChooser(share, "Share Image"));
                    return;
                } else {
                    //WhatsApp is not installed, show error message
                    Toast.makeText(activity, activity.getString(R.string.gk_share_whatsapp_not_installed), Toast.LENGTH_SHORT).show();
                }
            }
            // Text, and an image without WhatsApp, go here. If no app handles the intent, the
            // exception is swallowed and nothing is shown.
            try {
                activity.startActivity(share);
            } catch (ActivityNotFoundException ignored) {
            }
        } else if ("twitter".equals(platform)) {
            // Text, image and url are each optional. A url that fails to parse is dropped and the
            // composer still opens.
            TweetComposer.Builder builder = new TweetComposer.Builder(activity);
            if (!TextUtils.isEmpty(text)) {
                builder.text(text);
            }
            if (null != bitmap) {
                //缓存目录
                String cachePath = ShareUtils.getCachePath(activity, "pictures");
                File imgFile = ShareUtils.saveBitmap(bitmap, cachePath, System.currentTimeMillis() + ".jpeg");
                builder.image(Uri.parse(imgFile.toString()));
            }
            if (!TextUtils.isEmpty(url)) {
                try {
                    builder.url(new URL(url));
                } catch (Exception ignored) {
                }
            }
            builder.show();
        }
    }

    /**
     * 保存图片到指定地址
     *
     * @param path     缓存文件夹路径
     * @param fileName 文件名称
     * @return 保存的图片文件
     */
    public static File saveBitmap(Bitmap bitmap, String path, String fileName) {
        // An existing file of the same name is deleted first. The bitmap is written as JPEG at
        // quality 70.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File outFile = new File(path, fileName);
        if (outFile.exists()) {
            outFile.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();

        } catch (FileNotFoundException e) {
            // Write errors are only printed, and the File is returned anyway, even if it holds
            // nothing.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outFile;
    }
}
