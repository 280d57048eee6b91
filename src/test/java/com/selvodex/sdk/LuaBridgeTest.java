/*
 * Exercises the static SDKSelvoDex calls the Lua side makes, each taking a Lua callback id;
 * answers come back as strings in Cocos2dxLuaJavaBridge.calls of the form "id <- payload". Tests
 * start the game, drive GK login, pay, restore, share, ad, QR scan and role-data jobs, then check
 * the Lua calls, the stored GK session, billing tokens and the events recorded by Adjust,
 * Facebook, AppsFlyer and Firebase. luaCall waits for a given number of calls and fails on any
 * extra one, so each test counts every Lua call it triggers.
 */
package com.selvodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantalix.gksdk.GKBindAccountActivity;
import com.lantalix.gksdk.GKLoginActivity;
import com.lantalix.gksdk.GKLoginHandleActivity;
import com.lantalix.gksdk.GKManager;
import com.lantalix.gksdk.GKPayHandleActivity;
import com.lantalix.gksdk.GKUserInfo;
import com.lantalix.gksdk.R;
import com.lantalix.gksdk.network.SdkCache;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.standin.PwServer;
import com.selvodex.standin.StandInApplication;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.PermissionActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The Lua bridge jobs: each runs from the host's AppActivity through the SDKSelvoDex statics. */
public class LuaBridgeTest extends SdkTestBase {
    /**
     * The Lua calls in order, read directly by luaCall and the size checks.
     */
    private static final List<String> lua = Cocos2dxLuaJavaBridge.calls;
    /**
     * The order's ext field with four ";"-separated parts, used for the orders made after login.
     */
    private static final String EXT = "tok;1001;25;Hero";

    /** Waits for Lua's n-th call: login callback id with the logged-in GK user's open id and game token. */
    private static void assertLoggedIn(int id, int n) {
        String call = luaCall(n);
        GKUserInfo user = GKManager.share().userInfo;
        // The payload is open id and game token followed by two empty fields.
        assertEquals(id + " <- " + user.openId + ";" + user.gameToken + ";;", call);
    }

    /** Idles until Lua has had exactly n calls and returns the last. */
    private static String luaCall(int n) {
        waitUntil(() -> lua.size() >= n);
        // Idles the main looper so calls posted there land before the count is checked; a surplus
        // call then fails the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The failure message lists every call received.
        assertEquals(lua.toString(), n, lua.size());
        return lua.get(n - 1);
    }

    private static String events() {
        // Joins the four trackers' lists in a fixed order, each printed as "[a, b]", so one string
        // compares them all.
        return "adjust" + Adjust.events + " fb" + AppEventsLogger.events + " af" + AppsFlyerLib.events
                + " firebase" + FirebaseAnalytics.events;
    }

    private GKLoginActivity loginScreen(int id) {
        // Starts a GK login whose result goes to Lua callback id, then opens the GK login screen.
        SDKSelvoDex.login(id);
        return launch(GKLoginActivity.class);
    }

    private void pay(int id, String orderNo, String productId, String ext) {
        // Arguments: callback id, order number, "tok", product id, name, description, price and
        // ext.
        SDKSelvoDex.pay(id, orderNo, "tok", productId, "Gems", "100 gems", "4.99", ext);
    }

    /**
     * Start reads the PW settings from the pw server and stores the GK session: agreement URLs
     * from the gk server, a refresh token in SdkCache, login switches, marquee text and URL, and
     * payment types.
     */
    @Test
    public void startStoresGkSessionAndReadsPwSettings() {
        PwServer server = StandInApplication.pw;
        server.openTouristLogin = 0;
        server.openGgLogin = 0;
        server.marquee = "Double gems today";
        server.marqueeUrl = "https://example.com/news";
        server.paymentType = Arrays.asList("google", "web");
        startGame();
        String gk = StandInApplication.gk.url();
        assertEquals(gk + "/agreement/user", GKManager.share().userAgreementUrl);
        assertEquals(gk + "/agreement/privacy", GKManager.share().privacyAgreementUrl);
        assertFalse(SdkCache.getPrefs(app).getString("gk_refresh_token", "").isEmpty());
        PW_MainService pw = PW_MainService.getInstance();
        assertTrue(pw.isOpenRegister() && pw.isOpenFbLogin());
        // isCanTouristLogin is a field, read directly rather than through a method.
        assertFalse(pw.isCanTouristLogin || pw.isOpenGoogleLogin());
        assertEquals("Double gems today", pw.getShowMarquee());
        // With a marquee URL set, judgeMarqueeUrl reports true.
        assertTrue(pw.judgeMarqueeUrl());
        assertEquals("https://example.com/news", pw.getMarqueeUrl());
        assertEquals(Arrays.asList("google", "web"), pw.paymentType);
    }

    /**
     * A guest login answers Lua id 5 with the new user and records registration events with every
     * tracker.
     */
    @Test
    public void guestLoginHandsOpenIdAndGameTokenToLua() {
        startGame();
        loginScreen(5).findViewById(R.id.gk_login_guest).performClick();
        assertLoggedIn(5, 1);
        assertTrue(PermissionActivity.enableMultiWindow);
        assertEquals("adjust[reg001, reguv1] fb[sign_up] af[af_complete_registration] firebase[sign_up]", events());
    }

    /**
     * A cached user the server rejects: the login toasts the server's message and records
     * login_failed everywhere, and Lua is never called.
     */
    @Test
    public void failedLoginToastsAndTracksWithoutCallingLua() {
        startGame();
        GKUserInfo unknown = new GKUserInfo();
        unknown.openId = "open1";
        unknown.gameToken = "revoked";
        unknown.loginType = "";
        GKManager.share().userInfo = unknown;
        SDKSelvoDex.login(5);
        launch(GKLoginHandleActivity.class);
        waitUntil(() -> "wrong open_id or game_token".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("adjust[wv1ezs] fb[login_failed] af[login_failed] firebase[login_failed]", events());
        assertTrue(lua.isEmpty());
    }

    /**
     * Facebook, Google and Twitter logins each answer their Lua id and set loginType. Each logout
     * between them makes a Lua call of its own, which is why the login calls land at 1, 3 and 5.
     */
    @Test
    public void facebookGoogleAndTwitterLoginsReachTheLuaCallback() {
        startGame();
        loginScreen(1).findViewById(R.id.gk_login_facebook).performClick();
        assertLoggedIn(1, 1);
        assertEquals("facebook", GKManager.share().userInfo.loginType);
        SDKSelvoDex.logout(0);
        luaCall(2);
        GKLoginActivity screen = loginScreen(2);
        screen.findViewById(R.id.gk_login_google).performClick();
        // Google sign-in is started as an activity; handing RESULT_OK back to the login screen
        // completes it.
        Intent signIn = shadowOf(app).getNextStartedActivity();
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertLoggedIn(2, 3);
        assertEquals("google", GKManager.share().userInfo.loginType);
        SDKSelvoDex.logout(0);
        luaCall(4);
        screen = loginScreen(3);
        screen.findViewById(R.id.gk_login_twitter).performClick();
        GKLoginHandleActivity twitter = launch(GKLoginHandleActivity.class);
        assertLoggedIn(3, 5);
        assertEquals("twitter", GKManager.share().userInfo.loginType);
        // Passing the Twitter screen's result back makes the login screen finish.
        shadowOf(screen).receiveResult(twitter.getIntent(), shadowOf(twitter).getResultCode(), null);
        assertTrue(screen.isFinishing());
    }

    /**
     * A second login with a cached user logs in without a screen and answers Lua with the same
     * payload; only the id differs.
     */
    @Test
    public void cachedUserLogsInAgainThroughAutoLogin() {
        startGame();
        loginScreen(1).findViewById(R.id.gk_login_facebook).performClick();
        String first = luaCall(1);
        SDKSelvoDex.login(2);
        launch(GKLoginHandleActivity.class);
        // substring(1) drops the one-digit id "1" of the first call, so only the callback id may
        // differ.
        assertEquals("2" + first.substring(1), luaCall(2));
        assertEquals(Arrays.asList("sign_up", "sdk_login"), FirebaseAnalytics.events);
    }

    /**
     * The first guest login answers Lua at once; the next one opens the bind screen and holds the
     * Lua call until an email and matching passwords are submitted; the login after that answers
     * directly again.
     */
    @Test
    public void everySecondGuestLoginBindsAnEmailBeforeCallingLua() {
        startGame();
        loginScreen(1).findViewById(R.id.gk_login_guest).performClick();
        luaCall(1);
        SDKSelvoDex.login(2);
        launch(GKLoginHandleActivity.class);
        GKBindAccountActivity bind = launch(GKBindAccountActivity.class);
        // The Lua call is still held while the bind screen is open.
        assertEquals(1, lua.size());
        ((EditText) bind.findViewById(R.id.gk_bind_email)).setText("hero@example.com");
        ((EditText) bind.findViewById(R.id.gk_bind_password)).setText("secret1");
        ((EditText) bind.findViewById(R.id.gk_bind_confirmation)).setText("secret1");
        bind.findViewById(R.id.gk_bind_submit).performClick();
        assertLoggedIn(2, 2);
        SDKSelvoDex.login(3);
        launch(GKLoginHandleActivity.class);
        assertLoggedIn(3, 3);
    }

    /**
     * Logout answers Lua through quitUserFromSDK with an empty payload rather than the given id,
     * clears the Facebook token and removes the cached user; a new login then opens the login
     * screen.
     */
    @Test
    public void logoutSignsOutForgetsTheUserAndTellsLua() {
        startGame();
        loginScreen(1).findViewById(R.id.gk_login_facebook).performClick();
        luaCall(1);
        SDKSelvoDex.logout(2);
        assertEquals("quitUserFromSDK <- ", luaCall(2));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(SdkCache.getPrefs(app).contains("gk_user_info"));
        loginScreen(3);
    }

    /**
     * A pay before any login opens nothing and records pay_failed. After a guest login, an unpaid
     * purchase finishes the pay screen, clears the order and calls no Lua; a paid one is consumed,
     * acknowledged, tracked as a purchase and answers Lua.
     */
    @Test
    public void payCreatesAnOrderThenBillingEndsCancelledOrPaid() {
        startGame();
        pay(6, "cp-0", "gem100", "tok;;25;Hero");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("adjust[x4ajmw] fb[pay_failed] af[pay_failed] firebase[pay_failed]", events());
        loginScreen(1).findViewById(R.id.gk_login_guest).performClick();
        luaCall(1);
        pay(7, "cp-1", "gem100", EXT);
        GKPayHandleActivity unpaid = launch(GKPayHandleActivity.class);
        waitUntil(unpaid::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GKManager.share().currentOrder);
        BillingClient.setNextPurchasePaid(true);
        pay(8, "cp-2", "gem100", EXT);
        launch(GKPayHandleActivity.class);
        waitUntil(() -> FirebaseAnalytics.events.contains("purchase"));
        // The unpaid order made no Lua call, so this is only the second call after the login.
        assertEquals("8 <- ", luaCall(2));
        assertEquals(1, BillingClient.consumedTokens.size());
        assertEquals(BillingClient.consumedTokens, BillingClient.acknowledgedTokens);
        assertTrue(Adjust.events.containsAll(Arrays.asList("pay001", "payuv1")));
        // The single pay_failed is the one from the pay before login; neither later order added
        // another.
        assertEquals(1, FirebaseAnalytics.events.stream().filter("pay_failed"::equals).count());
        assertNull(GKManager.share().currentOrder);
    }

    /**
     * restorePurchases finds a purchase in billing history, verifies it against the current order
     * and consumes its token.
     */
    @Test
    public void restoreVerifiesAndConsumesAnUnverifiedPurchase() {
        startGame();
        loginScreen(1).findViewById(R.id.gk_login_guest).performClick();
        luaCall(1);
        pay(2, "cp-1", "gem100", EXT);
        GKPayHandleActivity order = launch(GKPayHandleActivity.class);
        waitUntil(order::isFinishing);
        // The record's product matches the order's gem100 and its purchaseState is 0.
        BillingClient.addHistoryRecord(new PurchaseHistoryRecord("{\"orderId\":\"GPA.1\",\"productId\":\"gem100\","
                + "\"quantity\":1,\"purchaseToken\":\"restored\",\"purchaseState\":0}", "sig"));
        GKManager.share().restorePurchases();
        waitUntil(() -> FirebaseAnalytics.events.contains("purchase"));
        assertEquals(Arrays.asList("restored"), BillingClient.consumedTokens);
    }

    /**
     * shareWX shares a link when the image path is empty, or the image file when the link is
     * empty, and answers Lua with an empty payload either time.
     */
    @Test
    public void shareWxSharesALinkOrAnImageOnFacebookThenCallsLua() throws Exception {
        startGame();
        SDKSelvoDex.shareWX(9, "https://example.com/invite", "Join", "Play with me", "");
        assertEquals("9 <- ", luaCall(1));
        File image = new File(app.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4 by 4 PNG written to the cache gives the share a real image file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SDKSelvoDex.shareWX(10, "", "Join", "Play with me", image.getPath());
        assertEquals("10 <- ", luaCall(2));
    }

    /**
     * playAD answers Lua once after a reward video; a second video with no playAD pending makes no
     * further call.
     */
    @Test
    public void playAdCallsLuaOnceAfterTheRewardVideo() {
        AppActivity host = startGame();
        host.playRewardVideoAd();
        SDKSelvoDex.playAD(10);
        assertEquals("10 <- ", luaCall(1));
        host.playRewardVideoAd();
        // Still exactly one Lua call.
        luaCall(1);
    }

    @Test
    public void scanQrCodeHandsTheScannedTextToLua() {
        AppActivity host = startGame();
        // The text the host's scan returns, handed to Lua unchanged as the payload.
        host.scannedText = "https://example.com/qr?code=42";
        SDKSelvoDex.scanQrCode(11);
        assertEquals("11 <- https://example.com/qr?code=42", luaCall(1));
    }

    private static String role(String kind, String level, String param10) {
        // Clears all four trackers so the string returned holds only this call's events.
        Adjust.reset();
        AppEventsLogger.reset();
        AppsFlyerLib.reset();
        FirebaseAnalytics.reset();
        // Only kind, role id, role name, level and param10 are set; the rest are empty.
        SDKSelvoDex.submitRoleData(kind, "", "", "r7", "Hero", level, "", "", "", param10);
        return events();
    }

    @Test
    public void submitRoleDataSendsEachKindsEventsToTheTrackers() {
        startGame();
        // Kind 1 records both create-role and login events; kind 2 the login events alone; kind 3
        // logout.
        assertEquals("adjust[f0h2ma, maonx5, e47rng] fb[createRole, loginRole] af[createRole, af_login]"
                + " firebase[createRole, login]", role("1", "1", ""));
        assertEquals("adjust[maonx5, e47rng] fb[loginRole] af[af_login] firebase[login]", role("2", "1", ""));
        assertEquals("adjust[n6q196] fb[logoutRole] af[logoutRole] firebase[logout]", role("3", "1", ""));
        assertEquals("adjust[dazl4d] fb[fb_mobile_level_achieved] af[af_level_achieved] firebase[level_up]",
                role("4", "4", ""));
        // At level 5, Facebook and AppsFlyer also get an "LV5" event that level 4 did not give.
        assertEquals("adjust[dazl4d] fb[fb_mobile_level_achieved, LV5] af[af_level_achieved, LV5] firebase[level_up]",
                role("4", "5", ""));
        // Kind 5 with the amount in param10 reaches only Facebook and AppsFlyer.
        assertEquals("adjust[] fb[userPurchase] af[af_purchase] firebase[]", role("5", "5", "4.99"));
        assertEquals("adjust[3rbno4] fb[HIGH_VIP] af[HIGH_VIP] firebase[HIGH_VIP]", role("6", "5", "2"));
        // Kind 6 records HIGH_VIP for param10 "2" and nothing for "3".
        assertEquals("adjust[] fb[] af[] firebase[]", role("6", "5", "3"));
        assertEquals("adjust[jipacx] fb[gold_up] af[gold_up] firebase[balance]", role("7", "5", "gold_up"));
        assertEquals("adjust[] fb[] af[af_jump_fb] firebase[]", role("89", "5", ""));
        // Kind 999 records hotfix_complete, with two Adjust events for param10 "a=1&eventId=1004".
        assertEquals("adjust[i0leu0, tlgf1m] fb[hotfix_complete] af[hotfix_complete] firebase[hotfix_complete]",
                role("999", "5", "a=1&eventId=1004"));
    }

    /**
     * joinChatGroup starts an ACTION_VIEW intent for the QQ group URI. With Robolectric's activity
     * check on, that intent has no handler, and the second call starts nothing and does not throw
     * out of joinChatGroup.
     */
    @Test
    public void joinChatGroupOpensTheQqGroup() {
        startGame();
        SDKSelvoDex.joinChatGroup("123456");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=group&uin=123456&version=1", view.getDataString());
        shadowOf(app).checkActivities(true);
        SDKSelvoDex.joinChatGroup("123456");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * reqQuitGame answers Lua with the given id and an empty payload.
     */
    @Test
    public void reqQuitGameCallsLuaBack() {
        startGame();
        SDKSelvoDex.reqQuitGame(14);
        assertEquals("14 <- ", luaCall(1));
    }
}
