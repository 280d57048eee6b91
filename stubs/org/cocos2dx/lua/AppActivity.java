// Stand-in for the Cocos2d-x game's AppActivity: starts the SDK, and plays a reward ad or scans a QR
// code by answering at once.
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.sdk.SDKSelvoDex;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends PermissionActivity {
    public String scannedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        SDKSelvoDex.getInstance().init(this);
    }

    public void playRewardVideoAd() {
        SDKSelvoDex.getInstance().playADSuccess();
    }

    public void qrCodeAction() {
        SDKSelvoDex.getInstance().scanQrCodeActionCallback(scannedText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PW_MainService.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
