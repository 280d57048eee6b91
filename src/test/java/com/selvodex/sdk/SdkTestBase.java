package com.selvodex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantalix.gksdk.GKManager;
import com.lantalix.gksdk.network.ApiClient;
import com.lantalix.gksdk.network.SdkCache;
import com.selvodex.standin.StandInApplication;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.PermissionActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Runs each test in a fresh game: StandInApplication (robolectric.properties) has started the stand-in servers and
 * MyApplication. The SDK's singletons live in static fields that outlive a test, so they are cleared after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;

    @Before
    public void waitForGkInit() {
        app = RuntimeEnvironment.getApplication();
        // The empty default makes a missing key count as not ready, so a test begins only once a
        // non-empty token has been saved.
        waitUntil(() -> !SdkCache.getPrefs(app).getString("gk_access_token", "").isEmpty());
    }

    /** Builds the host's activity, which starts PW, and waits for the PW init reply. */
    protected AppActivity startGame() {
        AppActivity host = Robolectric.buildActivity(AppActivity.class).setup().get();
        // paymentType stays null until the init reply is handled, so a non-null value marks PW
        // init as done.
        waitUntil(() -> com.selvodex.pwsdk.service.PW_MainService.getInstance().paymentType != null);
        return host;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time. The condition is checked after every idle, so one
        // that already holds returns with no sleep. Expiry fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main looper first, since the SDK and the stubs deliver
            // their results there.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short pause lets work on other threads progress before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Creates the next activity the app started, which must be of the given class. */
    protected <T extends Activity> T launch(Class<T> type) {
        // A one-element array lets the lambda keep the intent it found, because a lambda can
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        // Each call takes one intent off Robolectric's queue of started activities, so each launch
        // consumes exactly one start.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The message is the intent itself, so a failure shows which activity was started instead.
        assertTrue(next[0].toString(), next[0].getComponent().getClassName().equals(type.getName()));
        // The intent is passed on so the new activity sees the extras the app put in it.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    @After
    public void resetStatics() throws Exception {
        // Stopped here because each test's StandInApplication starts them anew.
        StandInApplication.gk.stop();
        StandInApplication.pw.stop();
        GKManager manager = GKManager.share();
        manager.userInfo = null;
        manager.currentOrder = null;
        manager.payCallback = null;
        manager.payActivity = null;
        manager.loginCallback = null;
        manager.bindCallback = null;
        manager.billingClient = null;
        manager.billingConnecting = false;
        manager.activityCount = 0;
        manager.idfa = "";
        manager.roleId = "";
        // Replaced rather than set to null, so code reading ApiClient.instance in the next test
        // still finds a client.
        ApiClient.instance = new ApiClient();
        // SdkCache keeps prefs and the token in statics; clearing them keeps one test's values
        // from reaching the next.
        SdkCache.prefsCache.clear();
        SdkCache.accessToken = null;
        // Names are relative to com.selvodex. A name that no longer resolves makes Class.forName
        // throw ClassNotFoundException and fails the teardown.
        for (String name : new String[]{"sdk.SDKSelvoDex", "pwsdk.service.PW_MainService", "pwsdk.service.PW_LoginService",
                "pwsdk.service.PW_LogoutService", "pwsdk.service.PW_PayService", "pwsdk.service.PW_RegisterService",
                "pwsdk.service.PW_TouristBindService", "pwsdk.service.PW_PassWordService", "pwsdk.service.PW_RealNameService",
                "pwsdk.service.PW_MarqueeService", "pwsdk.service.PW_FacebookService", "pwsdk.service.PW_UserInfoService",
                "pwsdk.service.PW_WeiXinService", "pwsdk.floatview.PW_FloatControlView", "pwsdk.wait.PW_LoadingDialog"}) {
            clearStatics(Class.forName("com.selvodex." + name));
        }
        PermissionActivity.enableMultiWindow = false;
        // Stub reset methods clear recorded calls and one-shot flags, such as BillingClient's
        // token lists, history and next-purchase-paid switch.
        Cocos2dxLuaJavaBridge.reset();
        BillingClient.reset();
        LoginManager.reset();
        GoogleSignIn.reset();
        Adjust.reset();
        AppEventsLogger.reset();
        AppsFlyerLib.reset();
        FirebaseAnalytics.reset();
    }

    /**
     * Resets only static non-final fields declared in the class itself, leaving inherited and
     * nested-class fields unchanged. boolean and int fields get false and 0; every other type gets
     * null.
     */
    private static void clearStatics(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                // Needed so reflection can write private fields.
                field.setAccessible(true);
                Class<?> kind = field.getType();
                field.set(null, kind == boolean.class ? false : kind == int.class ? 0 : null);
            }
        }
    }
}
