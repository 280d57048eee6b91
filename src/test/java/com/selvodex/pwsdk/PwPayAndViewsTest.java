/*
 * Covers the PW game calls other than the account screens: pay, role upload, share, marquee, float
 * menus and utilities. Most tests start the game, log in with Facebook through login(), then call
 * PW_MainService or build a view, and check the screen opened, the URL loaded, what the pw server
 * recorded, or the listener events. The pay, share and login listeners append to events, which
 * next() drains in order. touch() dispatches a MotionEvent and idles the main looper, so view
 * handlers have run before each assertion.
 */
package com.selvodex.pwsdk;

import static com.selvodex.standin.StandInApplication.pw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.floatview.PW_FloatControlView;
import com.selvodex.pwsdk.floatview.PW_FloatView;
import com.selvodex.pwsdk.floatview.PW_FloatViewMax;
import com.selvodex.pwsdk.floatview.userinfo.PW_LoginExitActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.pay.PW_GooglePayActivity;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.pay.PW_PayWebActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_MarqueeService;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.sdk.SdkTestBase;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The PW game calls besides the account screens: pay, role upload, share, marquee, float menus, utilities. */
public class PwPayAndViewsTest extends SdkTestBase {
    /** What the game's listeners were told, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records only "login"; the user itself is read from getPwUserInfo in login().
     */
    private final PW_LoginInterface login = new PW_LoginInterface() {
        public void loginSuccess(PW_UserInfo user) {
            events.add("login");
        }

        public void loginFail(String msg) {
            events.add("fail " + msg);
        }
    };
    /**
     * Both callbacks report the game's order id, so events show which order ended and how.
     */
    private final PW_PayInterface payCallback = new PW_PayInterface() {
        public void cancelPay(String cpOrderId) {
            events.add("cancel " + cpOrderId);
        }

        public void checkPay(String cpOrderId) {
            events.add("check " + cpOrderId);
        }
    };
    /**
     * Records the share result; a refused share reaches neither method.
     */
    private final PW_ShareInterface share = new PW_ShareInterface() {
        public void shareSuccess() {
            events.add("shared");
        }

        public void shareFail() {
            events.add("share failed");
        }
    };

    /**
     * An unpaid purchase cancels the order; a paid one the server accepts is consumed and checked;
     * a second paid purchase for an order already paid is refused by the server, cancelled and not
     * consumed.
     */
    @Test
    public void googlePayCancelsWhenUnpaidOrRefusedAndChecksAfterTheServerTookThePurchase() {
        startGame();
        login();
        PW_MainService.getInstance().setPayCallback(payCallback);
        pay("cp-1");
        launch(PW_GooglePayActivity.class);
        assertEquals("cancel cp-1", next());

        // Makes the next purchase come back paid.
        BillingClient.setNextPurchasePaid(true);
        pay("cp-2");
        launch(PW_GooglePayActivity.class);
        assertEquals("check cp-2", next());
        // Exactly one purchase token was consumed, the one for cp-2.
        assertEquals(1, BillingClient.consumedTokens.size());

        BillingClient.setNextPurchasePaid(true); // the server refuses a second purchase for the paid order
        // Built directly rather than through pay, so the screen works on the last order, cp-2.
        Robolectric.buildActivity(PW_GooglePayActivity.class).setup();
        assertEquals("cancel cp-2", next());
        // The refused purchase left the consumed count at one.
        assertEquals(1, BillingClient.consumedTokens.size());
    }

    /**
     * With "web" among the payment types, pay opens the web pay page loaded with the order's
     * fields as query parameters; closing it checks the order and finishes the page.
     */
    @Test
    public void webPayOpensThePayPageWithTheOrderAndChecksOnClose() {
        pw.paymentType = Arrays.asList("google", "web");
        startGame();
        PW_UserInfo user = login();
        PW_MainService main = PW_MainService.getInstance();
        main.setPayCallback(payCallback);
        pay("cp-1");
        PW_PayWebActivity page = launch(PW_PayWebActivity.class);
        // The parameters follow pay()'s arguments in order, then the game ids, the client secret
        // and the user's token; the space in "60 Gems" is encoded as "+".
        assertEquals(pw.url() + "/?cp_order_id=cp-1&role_id=r7&role_name=Hero&role_level=25&server_id=s1&product_id=gem_60"
                        + "&recharge_id=60&product_name=60+Gems&notify_url=http://cp.example/notify&game_id=" + main.getGame_id()
                        + "&game_pack_id=" + main.getGame_pack_id() + "&client_screct=CLIENT_SECRET_PLACEHOLDER&token=" + user.token,
                shadowOf((WebView) page.findViewById(R.id.pw_pay_webview)).getLastLoadedUrl());
        page.findViewById(R.id.pw_pay_web_close_btn).performClick();
        assertEquals("check cp-1", next());
        assertTrue(page.isFinishing());

        // A role name containing "&" would split the query unless encoded; parsing the loaded URL
        // must give the whole name back.
        main.pay("cp-2", "r7", "Kim & Lee", 25, "s1", "gem_60", "60", "60 Gems", "http://cp.example/notify");
        WebView web = launch(PW_PayWebActivity.class).findViewById(R.id.pw_pay_webview);
        assertEquals("Kim & Lee", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("role_name"));
    }

    /**
     * upperUserInfo sends the role to the server, which stores every value as a string under the
     * logged-in user id.
     */
    @Test
    public void upperUserInfoReportsTheRoleOfTheLoggedInUser() {
        startGame();
        PW_UserInfo user = login();
        // Arguments: server id 3, server name, level 25, VIP level 2, balance 1000, role name.
        PW_MainService.getInstance().upperUserInfo(3, "Server 3", 25, 2, 1000L, "Hero");
        waitUntil(() -> pw.roleOf(user.user_id) != null);
        assertEquals(Map.of("server_id", "3", "server_name", "Server 3", "user_level", "25", "user_vip_level", "2",
                "user_balance", "1000", "role_name", "Hero"), pw.roleOf(user.user_id));
    }

    /**
     * With Facebook login off, shareWeiXin only toasts pw_share_lock. After destroy, the next
     * loginSDK reads the settings again, sees Facebook login on, and a share then fails on this
     * device.
     */
    @Test
    public void shareWeiXinIsRefusedWhileFbLoginIsOffAndALoginAfterDestroyReadsTheSettingsAgain() {
        pw.openFbLogin = 0;
        startGame();
        PW_MainService main = PW_MainService.getInstance();
        main.shareWeiXin("Title", "Come and play", "http://game.example", share);
        waitUntil(() -> app.getString(R.string.pw_share_lock).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(events.isEmpty());

        pw.openFbLogin = 1;
        // Drops the settings read at start, so the next loginSDK reads openFbLogin again.
        main.destroy();
        main.loginSDK(login, null);
        launch(PW_LoginActivity.class);
        main.shareWeiXin("Title", "Come and play", "http://game.example", share);
        assertEquals("share failed", next()); // no WeChat on this device
    }

    /**
     * initMarquee adds a hidden line holding the server's marquee text; openMarquee shows it, a
     * click opens the marquee URL and closeMarquee hides it again.
     */
    @Test
    public void marqueeShowsTheServerTextWhichOpensItsUrlUntilClosed() {
        pw.marquee = "Double XP tonight";
        pw.marqueeUrl = "http://news.example/1";
        AppActivity host = startGame();
        PW_MarqueeService marquee = PW_MarqueeService.getInstance();
        marquee.initMarquee(host);
        ViewGroup content = host.findViewById(android.R.id.content);
        // The marquee view is the last child added to the content view, and its first child is the
        // text line.
        TextView line = (TextView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        assertEquals(View.GONE, line.getVisibility());
        marquee.openMarquee();
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals("Double XP tonight", line.getText().toString());
        line.performClick();
        assertEquals("http://news.example/1", shadowOf(app).getNextStartedActivity().getDataString());
        marquee.closeMarquee();
        assertEquals(View.GONE, line.getVisibility());
    }

    /**
     * A drag released at x 250 snaps the float view to the right edge and one released at x 100 to
     * the left; taps toggle its menu, and the exit item hides the menu and opens the exit screen.
     */
    @Test
    public void floatViewSnapsToTheNearerEdgeTogglesItsMenuAndOpensTheExitScreen() {
        AppActivity host = startGame();
        PW_FloatView floatView = new PW_FloatView(host);
        floatView.show();
        View logo = floatView.findViewById(R.id.pw_float_view);
        View menu = floatView.findViewById(R.id.pw_ll_menu);
        // Read once and checked after each drag, so the float view must move by changing this same
        // object.
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) floatView.getLayoutParams();
        // Down at x 20, move to x 250, up there: the release point decides the edge.
        touch(logo, MotionEvent.ACTION_DOWN, 20, 200);
        touch(logo, MotionEvent.ACTION_MOVE, 250, 300);
        touch(logo, MotionEvent.ACTION_UP, 250, 300);
        assertEquals(host.getResources().getDisplayMetrics().widthPixels, window.x);
        touch(logo, MotionEvent.ACTION_DOWN, 250, 300);
        touch(logo, MotionEvent.ACTION_MOVE, 100, 400);
        touch(logo, MotionEvent.ACTION_UP, 100, 400);
        assertEquals(0, window.x);

        tap(logo);
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(logo);
        assertEquals(View.GONE, menu.getVisibility());
        // Opens the menu again so the exit item can be clicked.
        tap(logo);
        floatView.findViewById(R.id.pw_account_exit).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        launch(PW_LoginExitActivity.class);
        floatView.destroy();
    }

    /**
     * The content float icon opens its menu on tap and closes it after about three idle seconds,
     * and shows again after hide and show. PW_FloatViewMax does the same, opens the user center
     * URL for the logged-in user, and its back button leads to the exit screen, which logs out.
     */
    @Test
    public void contentFloatMenusShowOnTapOpenTheUserCenterAndLogOutThroughTheExitScreen() {
        AppActivity host = startGame();
        PW_UserInfo user = login();
        PW_FloatControlView.showView(host);
        View icon = host.findViewById(R.id.pw_new_float_view);
        View iconMenu = host.findViewById(R.id.pw_float_ll_menu);
        tap(icon);
        assertEquals(View.VISIBLE, iconMenu.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100)); // the idle icon closes its menu
        assertEquals(View.GONE, iconMenu.getVisibility());
        // Hiding and showing again must leave the icon visible.
        PW_FloatControlView.hideView();
        PW_FloatControlView.showView(host);
        assertEquals(View.VISIBLE, icon.getVisibility());

        PW_FloatViewMax max = new PW_FloatViewMax(host);
        host.addContentView(max, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View menu = max.findViewById(R.id.pw_float_ll_menu);
        tap(max.findViewById(R.id.pw_new_float_view));
        assertEquals(View.VISIBLE, menu.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.GONE, menu.getVisibility());
        max.findViewById(R.id.pw_float_peopleBtn).performClick();
        // The user center URL carries the user's game pack id, a fixed server id and the user id.
        assertEquals("http://sdkserver-sea.example/Public/sdk_account?game_pack_id=" + user.game_pack_id
                + "&server_id=123456&user_id=" + user.user_id, shadowOf(app).getNextStartedActivity().getDataString());
        max.findViewById(R.id.pw_float_backBtn).performClick();
        // The exit button reports logout to the listener that login() gave loginSDK.
        launch(PW_LoginExitActivity.class).findViewById(R.id.pw_login_exit_btn).performClick();
        assertEquals("logout", next());
    }

    /**
     * The device UUID is read once and kept, so a later change of ANDROID_ID does not alter it;
     * md5 gives 32 lowercase hex digits.
     */
    @Test
    public void deviceUuidIsKeptOnceReadAndMd5IsLowerCaseHex() {
        startGame();
        PW_MainService main = PW_MainService.getInstance();
        String udid = main.getDeviceUUID();
        assertEquals("5f3a9c21d0e4b7a6", udid);
        // Changes ANDROID_ID after the first read; the kept value must still come back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals(udid, main.getDeviceUUID());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PW_MainService.md5("abc"));
    }

    /** The game logs in through the login screen with Facebook. */
    private PW_UserInfo login() {
        // The logout lambda records "logout" for the exit-screen test.
        PW_MainService.getInstance().loginSDK(login, () -> events.add("logout"));
        launch(PW_LoginActivity.class).findViewById(R.id.pw_facebook_login_btn).performClick();
        assertEquals("login", next());
        return PW_MainService.getInstance().getPwUserInfo();
    }

    private static void pay(String cpOrderId) {
        // Fixed order fields: role r7 "Hero" at level 25 on server s1, product gem_60 with
        // recharge id 60, and a notify URL; the web pay test expects these in the page URL.
        PW_MainService.getInstance().pay(cpOrderId, "r7", "Hero", 25, "s1", "gem_60", "60", "60 Gems", "http://cp.example/notify");
    }

    private String next() {
        waitUntil(() -> !events.isEmpty());
        return events.remove(0);
    }

    /**
     * Down and up at the same point with no move in between, so the view takes it as a tap, not a
     * drag.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private static void touch(View view, int action, float x, float y) {
        // Event and down times are 0 and meta state is 0; only action and position matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // Runs what the view posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
