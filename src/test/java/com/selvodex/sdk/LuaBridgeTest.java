package com.selvodex.sdk;

import static org.junit.Assert.assertEquals;

import com.lantalix.gksdk.GKLoginActivity;
import com.lantalix.gksdk.GKManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;

public class LuaBridgeTest extends SdkTestBase {
    @Test
    public void guestLoginHandsOpenIdAndGameTokenToLua() {
        startGame();
        SDKSelvoDex.login(5);
        launch(GKLoginActivity.class).findViewById(com.lantalix.gksdk.R.id.gk_login_guest).performClick();
        waitUntil(() -> !Cocos2dxLuaJavaBridge.calls.isEmpty());
        assertEquals("5 <- " + GKManager.share().userInfo.openId + ";" + GKManager.share().userInfo.gameToken + ";;",
                Cocos2dxLuaJavaBridge.calls.get(0));
    }
}
