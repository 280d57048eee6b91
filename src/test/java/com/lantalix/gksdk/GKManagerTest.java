/*
 * Robolectric tests that drive GKManager through its public calls and its screens. They then check
 * the callbacks, stored preferences, started intents and recorded analytics events. Most tests
 * start the game activity and log in a guest first, since deleting, binding and logging out act on
 * the logged-in user. Callback results land in a Result as plain strings, and await polls until
 * the first one arrives, so comparing the whole list also checks that nothing else came in by
 * then. recordRequests rewires the shared ApiClient so the request paths of a flow can be compared
 * in order.
 */
package com.lantalix.gksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantalix.gksdk.network.ApiClient;
import com.lantalix.gksdk.network.SdkCache;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.sdk.SdkTestBase;
import com.selvodex.standin.StandInApplication;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;

public class GKManagerTest extends SdkTestBase {
    /** Records what the GK callbacks receive: "ok", "ok <orderId>" or "failed <message>". */
    static class Result implements GKManager.GKManagerPayCallback, GKManager.GKManagerGuestBindCallback,
            GKManager.GKManagerLogoutCallback {
        /**
         * Synchronized because callbacks can arrive on network threads while the test thread polls
         * and reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void onSuccess() {
            calls.add("ok");
        }

        public void onSuccess(String orderId) {
            calls.add("ok " + orderId);
        }

        public void onFailed(String message) {
            calls.add("failed " + message);
        }
    }

    /**
     * Returns once at least one call is recorded; later calls are not waited for.
     */
    private Result await(Result result) {
        waitUntil(() -> !result.calls.isEmpty());
        return result;
    }

    /**
     * The one-element array lets the callback hand the user back to this method; a failed login
     * fails the test with the server's content.
     */
    private GKUserInfo loginGuest(AppActivity host) {
        GKUserInfo[] user = new GKUserInfo[1];
        GKManager.share().login(host, new GKManager.GKManagerLoginCallback() {
            public void onSuccess(GKUserInfo userInfo) {
                user[0] = userInfo;
            }

            public void onFailed(String code, String content) {
                fail(content);
            }
        });
        // The guest button on the login screen starts the guest login that completes the callback
        // above.
        launch(GKLoginActivity.class).findViewById(R.id.gk_login_guest).performClick();
        waitUntil(() -> user[0] != null);
        return user[0];
    }

    /** The paths of the GK requests sent from now on, recorded as each call is made. */
    private static List<String> recordRequests() {
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        // newBuilder keeps the current client's settings and only adds the listener; the rebuilt
        // client stays in ApiClient for the rest of the test.
        ApiClient.instance.client = ApiClient.instance.client.newBuilder().eventListener(new EventListener() {
            @Override
            public void callStart(Call call) {
                // callStart fires for each call, so a request sent again after a token refresh is
                // recorded a second time.
                paths.add(call.request().url().encodedPath());
            }
        }).build();
        return paths;
    }

    /**
     * Every field is filled so googlePay's parameter check passes; a test blanks one field to make
     * it fail.
     */
    private static GKOrderInfo order() {
        GKOrderInfo order = new GKOrderInfo();
        order.product_id = "gems";
        order.product_order_no = "cp-1";
        order.subject = "Gems";
        order.total = "4.99";
        order.game_area = "1";
        order.game_level = "3";
        order.game_role_id = "r1";
        order.game_role_name = "Hero";
        order.quantity = "1";
        return order;
    }

    /**
     * After deleteUser the user is logged out, the stored user info is gone, and both stored
     * tokens differ from the deleted user's.
     */
    @Test
    public void deleteUserForgetsTheUserAndStoresNewTokens() {
        AppActivity host = startGame();
        GKUserInfo user = loginGuest(host);
        Result result = new Result();
        GKManager.share().deleteUser(host, result);
        assertEquals(Arrays.asList("ok"), await(result).calls);
        SharedPreferences prefs = SdkCache.getPrefs(app);
        assertFalse(GKManager.share().isLogin());
        assertFalse(prefs.contains("gk_user_info"));
        // The old token is the default, so a removed key also fails this check: the key must exist
        // and hold a new value.
        assertNotEquals(user.accessToken, prefs.getString("gk_access_token", user.accessToken));
        assertNotEquals(user.refreshToken, prefs.getString("gk_refresh_token", user.refreshToken));
    }

    /**
     * bind reuses the login screen: the Facebook button there finishes the bind, closes the screen
     * and sends bind_success to three analytics services.
     */
    @Test
    public void bindOnTheLoginScreenBindsTheGuestAndLogsBindSuccess() {
        AppActivity host = startGame();
        loginGuest(host);
        Result result = new Result();
        GKManager.share().bind(host, result);
        GKLoginActivity screen = launch(GKLoginActivity.class);
        screen.findViewById(R.id.gk_login_facebook).performClick();
        assertEquals(Arrays.asList("ok"), await(result).calls);
        assertTrue(screen.isFinishing());
        assertTrue(AppEventsLogger.events.contains("bind_success"));
        assertTrue(FirebaseAnalytics.events.contains("bind_success"));
        assertTrue(AppsFlyerLib.events.contains("bind_success"));
    }

    @Test
    public void bindEmailSucceedsOnlyWhenTheConfirmationMatches() {
        loginGuest(startGame());
        Result differing = new Result();
        GKManager.share().bind("hero@example.com", "secret1", "secret2", differing);
        // Mismatched passwords fail with this message, and the matching pair then succeeds.
        assertEquals(Arrays.asList("failed 结果解析绑定失败！"), await(differing).calls);
        Result matching = new Result();
        GKManager.share().bind("hero@example.com", "secret1", "secret1", matching);
        assertEquals(Arrays.asList("ok"), await(matching).calls);
    }

    @Test
    public void sharesReachFacebookWhatsappAndTwitter() {
        AppActivity host = startGame();
        GKManager.share().facebookShare(host, "https://example.com/game", null);
        // The Facebook share starts no intent; it shows only as a log entry with tag "1" and
        // message "s".
        assertTrue(ShadowLog.getLogsForTag("1").stream().anyMatch(log -> "s".equals(log.msg)));

        GKManager.share().whatsappShare(host, "Come play", "https://example.com/game", null);
        Intent whatsapp = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // Without a bitmap only the text is sent; the URL is not part of EXTRA_TEXT.
        assertEquals("Come play", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // With storage permission granted, WhatsApp installed and a bitmap given, the share goes
        // through one chooser and nothing else starts.
        GKManager.share().whatsappShare(host, "Come play", "", android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        GKManager.share().twitterShare(host, "Come play", "https://example.com/game", null);
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The Twitter text joins text and URL with one space.
        assertEquals("Come play https://example.com/game", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With expired tokens the first logout is refused; the client refreshes through /sys/refresh
     * and sends the logout again, ending logged out.
     */
    @Test
    public void expiredTokenIsRefreshedAndTheRequestSentAgainOrFailed() {
        AppActivity host = startGame();
        loginGuest(host);
        StandInApplication.gk.expireAccessTokens();
        List<String> sent = recordRequests();
        Result result = new Result();
        GKManager.share().logout(host, result);
        assertEquals(Arrays.asList("ok"), await(result).calls);
        assertEquals(Arrays.asList("/user/logout", "/sys/refresh", "/user/logout"), sent);
        assertFalse(GKManager.share().isLogin());

        // A failed refresh, by network, by a refused token or with no token stored, fails the parked request.
        StandInApplication.gk.expireAccessTokens();
        // Kept so the working client can be put back after the offline case.
        okhttp3.OkHttpClient online = ApiClient.instance.client;
        // Only the refresh path fails; every other request goes through.
        ApiClient.instance.client = online.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().equals("/sys/refresh")) {
                throw new java.io.IOException("offline");
            }
            return chain.proceed(chain.request());
        }).build();
        Result offline = new Result();
        GKManager.share().logout(host, offline);
        // The failure text joins a code and the exception text with a colon.
        assertEquals(Arrays.asList("failed 40020:java.io.IOException: offline"), await(offline).calls);
        ApiClient.instance.client = online;
        SharedPreferences prefs = SdkCache.getPrefs(app);
        // A refresh token the server does not know is refused with its own code.
        prefs.edit().putString("gk_refresh_token", "unknown").commit();
        Result refused = new Result();
        GKManager.share().logout(host, refused);
        assertEquals(Arrays.asList("failed 10004:unknown refresh token"), await(refused).calls);
        // With no refresh token stored, the expired-token error itself becomes the result.
        prefs.edit().remove("gk_refresh_token").commit();
        Result none = new Result();
        GKManager.share().logout(host, none);
        assertEquals(Arrays.asList("failed 10005:access token expired"), await(none).calls);
        // No request is left waiting for a refresh after the three failures.
        assertTrue(ApiClient.instance.pendingRequests.isEmpty());
    }

    /**
     * Writes the first launch date as year-month-day, with Calendar's zero-based month and no zero
     * padding.
     */
    private void firstLaunchDaysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        SdkCache.getPrefs(app).edit().putString("gk_first_launch_date",
                day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DATE)).apply();
    }

    /**
     * Checks the retention events sent to four analytics services across resumed sessions of one
     * game activity.
     */
    @Test
    public void nextDayLaunchSendsRetentionEventsOnce() {
        firstLaunchDaysAgo(2); // a first return two days later never counts
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        // Waits for PW_MainService's paymentType to be set, so the assert runs after that part of
        // start-up.
        waitUntil(() -> PW_MainService.getInstance().paymentType != null);
        assertFalse(AppEventsLogger.events.contains("retained"));
        game.pause().stop();

        firstLaunchDaysAgo(1);
        game.restart().resume(); // next-day session: sends
        game.pause().stop();
        game.restart().resume(); // a later session: does not send again
        // Adjust gets the event by this token; the other three get it by the name retained.
        assertEquals(1, Collections.frequency(Adjust.events, "mem8j2"));
        assertEquals(1, Collections.frequency(AppEventsLogger.events, "retained"));
        assertEquals(1, Collections.frequency(AppsFlyerLib.events, "retained"));
        assertEquals(1, Collections.frequency(FirebaseAnalytics.events, "retained"));
    }

    /**
     * A fresh guest is logged in and marked new; the five log calls each send one Facebook
     * standard event, in call order.
     */
    @Test
    public void loginStateAndFacebookLogEvents() {
        AppActivity host = startGame();
        GKManager gk = GKManager.share();
        assertFalse(gk.isLogin());
        GKUserInfo user = loginGuest(host);
        assertTrue(gk.isLogin());
        assertSame(user, gk.getLoginUserInfo());
        assertEquals(user.uid, gk.getUserId());
        assertTrue(gk.getIsNewUser());

        // Clears events from start-up and login, so only the five calls below are compared.
        AppEventsLogger.reset();
        gk.logAchieveLevelEvent(host, "3");
        gk.logUnlockAchievementEvent(host, "First win", "badge");
        gk.logCompleteTutorialEvent(host, "tutorial", "t1", true);
        gk.logInitiateCheckoutEvent(host, "{}", "gems", "product", 1, true, "USD", 4.99);
        gk.logPurchase(host, 4.99, "USD", new Bundle());
        assertEquals(Arrays.asList(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT,
                AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,
                AppEventsConstants.EVENT_NAME_PURCHASED), AppEventsLogger.events);
    }

    /**
     * The three refusals show the check order: a null order, then a missing field, then an order
     * already in progress, with no screen started.
     */
    @Test
    public void googlePayRefusesInOrderWithoutStartingThePayScreen() {
        AppActivity host = startGame();
        // A current order is set first, yet the first two calls still fail on their own checks
        // before this one is looked at.
        GKManager.share().currentOrder = order();
        GKOrderInfo lacking = order();
        lacking.game_role_name = "";
        Result result = new Result();
        GKManager.share().googlePay(host, null, result);
        GKManager.share().googlePay(host, lacking, result);
        GKManager.share().googlePay(host, order(), result);
        assertEquals(Arrays.asList("failed no order", "failed lack params", "failed current order not null"), result.calls);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Without a login the server rejects the order; its message goes to the callback, the pay
     * screen finishes and the current order is cleared.
     */
    @Test
    public void payOrderRejectedByTheServerFailsWithItsMessage() {
        AppActivity host = startGame();
        Result result = new Result();
        GKManager.share().googlePay(host, order(), result);
        GKPayHandleActivity screen = launch(GKPayHandleActivity.class);
        assertEquals(Arrays.asList("failed login required"), await(result).calls);
        assertTrue(screen.isFinishing());
        assertNull(GKManager.share().currentOrder);
    }

    /**
     * The callback and order are set directly, and a purchase is pushed to the listener as Google
     * Play would report it. An order reference the server does not know fails the payment, and the
     * purchase is neither consumed nor acknowledged.
     */
    @Test
    public void rejectedReceiptFailsAndIsNotConsumed() throws Exception {
        loginGuest(startGame());
        GKManager gk = GKManager.share();
        Result result = new Result();
        gk.payCallback = result;
        gk.currentOrder = order();
        gk.currentOrder.extras_params = "GK0";
        gk.purchaseUpdateListener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(
                        "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"tok\",\"purchaseState\":0}", "")));
        assertEquals(Arrays.asList("failed unknown order"), await(result).calls);
        assertTrue(BillingClient.consumedTokens.isEmpty());
        assertTrue(BillingClient.acknowledgedTokens.isEmpty());
    }

    /**
     * Only email and password are filled; submitting shows the empty-field toast and sends no
     * request.
     */
    @Test
    public void bindScreenRefusesAnEmptyFieldAndSendsNothing() {
        GKBindAccountActivity screen = Robolectric.buildActivity(GKBindAccountActivity.class).setup().get();
        // Recording starts after the screen is created, so only requests caused by the submit
        // would be counted.
        List<String> sent = recordRequests();
        ((EditText) screen.findViewById(R.id.gk_bind_email)).setText("hero@example.com");
        ((EditText) screen.findViewById(R.id.gk_bind_password)).setText("secret1");
        screen.findViewById(R.id.gk_bind_submit).performClick();
        assertEquals(screen.getString(R.string.gk_bind_empty_field), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }
}
