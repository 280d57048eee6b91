/*
 * Runs the game's whole SDK session as one Robolectric test. It builds the host activity, waits
 * for the PW service to load its payment types, then calls the SDKSelvoDex statics in order with
 * callback ids 1 to 7. Each Lua-facing step passes when an entry for its id shows up in the
 * bridge's recorded calls. Screens the SDK starts are not created by Robolectric itself, so open()
 * takes the next started intent and builds that activity.
 */
package com.selvodex.example;

import static com.selvodex.sdk.SdkTestBase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lantalix.gksdk.GKLoginActivity;
import com.lantalix.gksdk.GKManager;
import com.lantalix.gksdk.R;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.sdk.SDKSelvoDex;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's part: under Robolectric, StandInApplication has started the stand-in servers and MyApplication; this
 * builds the host's AppActivity and calls the SDKSelvoDex statics as Lua would. The Lua bridge stand-in prints each
 * call that comes back ("Lua <id> <- <value>").
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void playTheGame() {
        // setup() takes the activity through create, start and resume, as a launch on a device
        // would.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The steps below only run once PW_MainService holds payment types; null means its start
        // has not finished.
        waitUntil(() -> PW_MainService.getInstance().paymentType != null);
        System.out.println("SDK started; PW payment types " + PW_MainService.getInstance().paymentType);

        step("login(1), then the player taps Guest");
        // The number is the callback id; waitForLua(1) below looks for the bridge entry sent back
        // under it.
        SDKSelvoDex.login(1);
        ((GKLoginActivity) open()).findViewById(R.id.gk_login_guest).performClick();
        waitForLua(1);

        step("setServerId(\"1\", \"Server 1\") and submitRoleData(2: role login)");
        SDKSelvoDex.setServerId("1", "Server 1");
        SDKSelvoDex.submitRoleData("2", "1", "Server 1", "1001", "Hero", "5", "", "", "", "");

        step("pay(2, ...): the store stand-in answers unpaid, so the order ends cancelled and Lua hears nothing");
        SDKSelvoDex.pay(2, "cp-order-1", "", "gem_60", "60 gems", "60 gems", "0.99", "tok;1001;5;Hero");
        // The pay screen's class is chosen by the SDK, so it is only typed as an Activity here.
        android.app.Activity payScreen = open();
        waitUntil(payScreen::isFinishing);
        // The closing screen alone does not show that GKManager has dropped the order, so both
        // conditions are awaited.
        waitUntil(() -> GKManager.share().currentOrder == null);
        System.out.println("  order cancelled");

        step("shareWX(3, link)");
        SDKSelvoDex.shareWX(3, "https://example.com/game", "Come play", "A game", "");
        waitForLua(3);

        step("playAD(4)");
        SDKSelvoDex.playAD(4);
        waitForLua(4);

        step("scanQrCode(5)");
        // Set before scanQrCode so the value is in place when the scan runs.
        game.scannedText = "invite:1001";
        SDKSelvoDex.scanQrCode(5);
        waitForLua(5);

        step("joinChatGroup(\"123456\")");
        SDKSelvoDex.joinChatGroup("123456");
        // getNextStartedActivity removes the intent from the queue, so this line also keeps it
        // from being taken by a later open().
        System.out.println("  started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        step("reqQuitGame(6)");
        SDKSelvoDex.reqQuitGame(6);
        waitForLua(6);

        step("logout(7)");
        SDKSelvoDex.logout(7);
        // Logout is checked through the quitUserFromSDK entry, not through id 7 as the other steps
        // are.
        waitUntil(() -> Cocos2dxLuaJavaBridge.calls.contains("quitUserFromSDK <- "));
    }

    private static void step(String text) {
        System.out.println("Game calls " + text);
    }

    private static void waitForLua(int id) {
        // The prefix includes the space and arrow, so id 1 matches "1 <- x" but not "10 <- x".
        waitUntil(() -> Cocos2dxLuaJavaBridge.calls.stream().anyMatch(call -> call.startsWith(id + " <- ")));
    }

    /** Creates the screen the SDK started, as the device would. */
    private static android.app.Activity open() {
        // A one-element array, because a lambda can only capture effectively final locals and this
        // one must be assigned inside it.
        Intent[] next = new Intent[1];
        // getNextStartedActivity returns null while no activity has been started, so the condition
        // stays false until one is.
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            // The class comes from the intent's component, and the intent is passed on so the new
            // screen sees its extras.
            return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), next[0]).setup().get();
        } catch (ClassNotFoundException e) {
            // The checked exception is rethrown unchecked so the test fails at this point.
            throw new IllegalStateException(e);
        }
    }
}
