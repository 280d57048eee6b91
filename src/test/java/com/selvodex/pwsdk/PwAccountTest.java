/*
 * Drives the PW account flows the way a game does: each test starts the game, asks
 * PW_MainService.loginSDK for a login, then clicks through the PW screens or calls the PW services
 * directly while the pw server answers. The listeners below append strings to the shared events
 * list, and next() removes them in arrival order, so each assertion consumes one event and an
 * empty list proves nothing else was reported. Toasts and mail codes are awaited with waitUntil
 * because the services answer off the test thread. A code can be read from pw.codeFor only after a
 * send request for that address.
 */
package com.selvodex.pwsdk;

import static com.selvodex.standin.StandInApplication.gk;
import static com.selvodex.standin.StandInApplication.pw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.bind.PW_TouristBindActivity;
import com.selvodex.pwsdk.bind.PW_TouristBindInterface;
import com.selvodex.pwsdk.forget.PW_ForgetPasswordActivity;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_LoginAutoActivity;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_LogoutInterface;
import com.selvodex.pwsdk.realname.PW_RealNameInterface;
import com.selvodex.pwsdk.register.PW_RegisterActivity;
import com.selvodex.pwsdk.service.PW_LoginService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_PassWordService;
import com.selvodex.pwsdk.service.PW_RealNameService;
import com.selvodex.pwsdk.service.PW_TouristBindService;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.sdk.SdkTestBase;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The PW account jobs, as a game drives them: PW_MainService.loginSDK and the PW screens and services. */
public class PwAccountTest extends SdkTestBase {
    /**
     * The account address for the register, tourist-bind and reset flows; bindTourist gives it the
     * password "password1".
     */
    private static final String MAIL = "kim@example.com";

    /** What the game's and the test's listeners were told, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records "login" plus the user id, so assertLoggedIn can compare it with the user
     * PW_MainService holds afterwards.
     */
    private final PW_LoginInterface login = new PW_LoginInterface() {
        public void loginSuccess(PW_UserInfo user) {
            events.add("login " + user.user_id);
        }

        public void loginFail(String msg) {
            events.add("fail " + msg);
        }
    };
    /**
     * Passed as the game's logout listener to every loginSDK call here, so a logout reaches it
     * even when logoutSDK gets null.
     */
    private final PW_LogoutInterface logout = () -> events.add("logout");
    /**
     * Listener for PW_TouristBindService.startBind; a refused bind reaches neither method, which
     * touristBindService test checks.
     */
    private final PW_TouristBindInterface bound = new PW_TouristBindInterface() {
        public void confirmBind() {
            events.add("bound");
        }

        public void cancelBind() {
            events.add("bind cancelled");
        }
    };

    /**
     * With pw.openRegister at 0 the register button only toasts pw_reg_lock; the empty fields are
     * then checked in order, account before password, and neither refusal sends a request or tells
     * a listener anything.
     */
    @Test
    public void loginScreenChecksItsFieldsAndLogsInWithFacebookAndGoogle() {
        pw.openRegister = 0;
        startGame();
        PW_LoginActivity screen = loginScreen();
        // Both fields are empty here, so the account check answers first.
        screen.findViewById(R.id.regBtn).performClick();
        toast(R.string.pw_input_account);
        setText(screen, R.id.pw_login_username, MAIL);
        screen.findViewById(R.id.regBtn).performClick();
        toast(R.string.pw_input_pass);
        assertNull(ShadowDialog.getLatestDialog()); // no login request
        screen.findViewById(R.id.pw_login_registerBtn).performClick();
        toast(R.string.pw_reg_lock);
        // The locked register button starts no screen at all.
        assertNull(shadowOf(app).getNextStartedActivity());
        // None of the refused clicks reached the login or logout listener.
        assertTrue(events.isEmpty());

        screen.findViewById(R.id.pw_facebook_login_btn).performClick();
        assertLoggedIn();
        // relogin logs out first, so loginSDK opens the login screen again rather than logging the
        // last account in by itself.
        screen = relogin();
        screen.findViewById(R.id.pw_google_login_btn).performClick();
        // Google sign-in starts an activity for a result; handing RESULT_OK back to the login
        // screen completes the login.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertLoggedIn();
    }

    /**
     * The tourist button leads to the bind screen, and the tourist login is reported only after a
     * mail, its code and a password were confirmed there.
     */
    @Test
    public void touristLoginSucceedsOnlyAfterTheBindScreenBoundAMail() {
        startGame();
        loginScreen().findViewById(R.id.pw_bind_Btn).performClick();
        PW_TouristBindActivity bind = launch(PW_TouristBindActivity.class);
        // While the bind screen is open the game has heard neither success nor failure.
        assertTrue(events.isEmpty());
        setText(bind, R.id.pw_tourist_bind_email, MAIL);
        bind.findViewById(R.id.pw_tourist_bind_code_btn).performClick();
        toast(R.string.pw_send_verifsuc);
        // The send toast above is awaited first, so the server already holds the code for MAIL.
        setText(bind, R.id.pw_tourist_bind_code, pw.codeFor(MAIL));
        setText(bind, R.id.pw_tourist_bind_password, "password1");
        bind.findViewById(R.id.pw_tourist_bind_confirm_btn).performClick();
        assertLoggedIn();
        // A successful bind closes the bind screen.
        assertTrue(bind.isFinishing());
    }

    /**
     * After one Facebook login, a second loginSDK opens the auto-login screen, which logs the same
     * account in; pressing replace on that screen leads on to the ordinary login screen.
     */
    @Test
    public void autoLoginLogsTheLastAccountInAgainUnlessTheAccountIsReplaced() {
        startGame();
        loginScreen().findViewById(R.id.pw_facebook_login_btn).performClick();
        assertLoggedIn();
        PW_MainService.getInstance().loginSDK(login, logout);
        launch(PW_LoginAutoActivity.class); // logs in by itself after 1.2 s
        assertLoggedIn();

        PW_MainService.getInstance().loginSDK(login, logout);
        launch(PW_LoginAutoActivity.class).findViewById(R.id.pw_auto_login_replace_btn).performClick();
        launch(PW_LoginActivity.class);
    }

    /**
     * Registers MAIL with "password1", then changes it to "password9" through the service and
     * shows that the login screen's remembered old password is now refused.
     */
    @Test
    public void registerScreenLogsTheNewAccountInAndResetPasswordActChangesItsPassword() {
        startGame();
        loginScreen().findViewById(R.id.pw_login_registerBtn).performClick();
        PW_RegisterActivity register = launch(PW_RegisterActivity.class);
        setText(register, R.id.pw_register_email, MAIL);
        register.findViewById(R.id.pw_register_code_btn).performClick();
        toast(R.string.pw_send_verifsuc);
        setText(register, R.id.pw_register_code, pw.codeFor(MAIL));
        setText(register, R.id.pw_register_password, "password1");
        register.findViewById(R.id.pw_register_btn).performClick();
        assertLoggedIn();

        // The arguments are the mail, the old password and the new password twice.
        PW_PassWordService.getInstance().resetPasswordAct(MAIL, "password1", "password9", "password9");
        toast(R.string.pw_pass_resetsuc);
        PW_LoginActivity screen = relogin(); // shows the last account and password
        screen.findViewById(R.id.regBtn).performClick();
        // The failure toast is the pw_login_fail2 text followed by the server's message.
        toast(app.getString(R.string.pw_login_fail2) + "wrong password");
        setText(screen, R.id.pw_login_password, "password9");
        screen.findViewById(R.id.regBtn).performClick();
        assertLoggedIn();
    }

    /**
     * The confirm button checks mail, code, password format and password match in that order; each
     * step below fixes only the input the last toast named, so each toast proves the earlier
     * checks passed. Then the reset is sent to an unreachable host, to a non-JSON page and to the
     * real server.
     */
    @Test
    public void forgetPasswordScreenChecksInputsInOrderAndResetsWithTheMailCode() {
        startGame();
        bindTourist();
        loginScreen().findViewById(R.id.pw_forgetTv1).performClick();
        PW_ForgetPasswordActivity forget = launch(PW_ForgetPasswordActivity.class);
        View confirm = forget.findViewById(R.id.pw_forgetpw_btn);
        // "k@x" fails the mail check, which is why the other wrong inputs are not reported yet.
        setText(forget, R.id.pw_forgetpw_phone, "k@x");
        setText(forget, R.id.pw_forgetpw_code, "123");
        setText(forget, R.id.pw_forgetpw_newpw1, "pass");
        setText(forget, R.id.pw_forgetpw_newpw2, "word");
        confirm.performClick();
        toast(R.string.pw_input_vaildmail);
        setText(forget, R.id.pw_forgetpw_phone, MAIL);
        confirm.performClick();
        toast(R.string.pw_input_correctverif);
        // A 4-character code passes the code check where "123" failed; the password "pass" then
        // fails the format check.
        setText(forget, R.id.pw_forgetpw_code, "1234");
        confirm.performClick();
        toast(R.string.pw_pass_errorformat);
        // "password2" passes the format check, so only the mismatch with "word" remains.
        setText(forget, R.id.pw_forgetpw_newpw1, "password2");
        confirm.performClick();
        toast(R.string.pw_pass_notsame);
        forget.findViewById(R.id.pw_forget_password_show).performClick();
        EditText newPassword = forget.findViewById(R.id.pw_forgetpw_newpw1);
        // Masking with TYPE_MASK_CLASS compares only the class part of the input type, leaving
        // variation and flag bits out.
        assertEquals(InputType.TYPE_CLASS_TEXT, newPassword.getInputType() & InputType.TYPE_MASK_CLASS);

        TextView codeButton = forget.findViewById(R.id.pw_forgetPw_code_btn);
        codeButton.performClick();
        assertFalse(codeButton.isEnabled());
        // The countdown label reads 60s or 59s depending on whether the first tick already ran;
        // the assertion message shows the actual text.
        assertTrue(codeButton.getText().toString(), codeButton.getText().toString().matches("(59|60)s"));
        // The code request is asynchronous; the code exists on the server only once it has been
        // handled.
        waitUntil(() -> pw.codeFor(MAIL) != null);
        setText(forget, R.id.pw_forgetpw_code, pw.codeFor(MAIL));
        setText(forget, R.id.pw_forgetpw_newpw2, "password2");
        PW_MainService main = PW_MainService.getInstance();
        // Kept so the real server can be restored after the two failing attempts.
        String url = main.mainUrl;
        main.mainUrl = "http://127.0.0.1:1/"; // nothing listens there
        confirm.performClick();
        toast(R.string.pw_pass_resetfail);
        // Clears the previous resetfail toast, since toast() waits on the latest toast text and
        // would otherwise pass at once on the old one.
        ShadowToast.reset();
        main.mainUrl = gk.url() + "/agreement/"; // answers a web page, not JSON
        confirm.performClick();
        toast(R.string.pw_pass_resetfail);
        main.mainUrl = url;
        confirm.performClick();
        toast(R.string.pw_pass_resetsuc);
        // A successful reset leads on to the login screen.
        launch(PW_LoginActivity.class);

        // Threads running forget-screen code before a second screen is opened; the count must fall
        // back to this once that screen is destroyed.
        long threads = forgetScreenThreads();
        Robolectric.buildActivity(PW_ForgetPasswordActivity.class).setup().destroy(); // opened and closed again
        waitUntil(() -> forgetScreenThreads() <= threads);
    }

    /**
     * The tourist account bound to MAIL is reached by a normal MAIL login, and a second bind of
     * the same device with another mail is refused by toast without telling the bind listener.
     */
    @Test
    public void touristBindServiceBindsTheDeviceAccountOnce() {
        startGame();
        String tourist = bindTourist();
        PW_LoginService.getInstance().loginAction("normal", MAIL, "password1", login);
        // bindTourist returned the tourist's "login <id>" event, so equal strings mean the mail
        // login reached the same user id.
        assertEquals(tourist, next());

        String other = "lee@example.com";
        // A fresh, valid code for the other address, so the refusal can only come from the account
        // being bound already.
        PW_PassWordService.getInstance().sendCodeAct(other);
        waitUntil(() -> pw.codeFor(other) != null);
        PW_TouristBindService.getInstance().startBind("password2", other, pw.codeFor(other), bound);
        toast("this tourist account is already bound");
        assertTrue(events.isEmpty());
    }

    /**
     * Logs in through the Google third-party call, then sends two identity checks: an 18-character
     * id card number is accepted and a 4-character one is refused with the server's message.
     */
    @Test
    public void realNameAuthenticationReportsSuccessOrTheServersRefusal() {
        startGame();
        PW_LoginService.getInstance().loginThirdAction("google", "g-1", "id-token", login);
        // Drops the login event so next() below sees only the identity-check results.
        next();
        PW_RealNameInterface check = new PW_RealNameInterface() {
            public void sendSuccess() {
                events.add("verified");
            }

            public void sendFailure(String msg) {
                events.add("refused " + msg);
            }
        };
        PW_RealNameService.getInstance().authenticationAct("Li Lei", "11010119900307123X", check);
        assertEquals("verified", next());
        PW_RealNameService.getInstance().authenticationAct("Li Lei", "1234", check);
        assertEquals("refused the id card number must have 15 or 18 characters", next());
    }

    /**
     * A logout whose reply arrives after a new login must not clear that login: holding the pw
     * monitor keeps the logout reply back until loginSuccess has run. A later logoutSDK then
     * reports logout and clears the user.
     */
    @Test
    public void logoutReportsLogoutSuccessUnlessANewLoginCameBeforeItsReply() {
        startGame();
        loginScreen().findViewById(R.id.pw_facebook_login_btn).performClick();
        assertLoggedIn();
        PW_MainService main = PW_MainService.getInstance();
        main.setDebug(true);
        synchronized (pw) { // the server answers nothing until the new login is done
            main.logout();
            main.loginSuccess(); // what PW_LoginService calls on a login reply
        }
        // The new login is reported while the logout request is still unanswered.
        assertLoggedIn();
        waitUntil(() -> !ShadowLog.getLogsForTag("PW_LogoutService").isEmpty()); // the late reply was read
        // The late logout reply left the new login's user in place and reported no logout to the
        // game.
        assertNotNull(main.getPwUserInfo());
        assertTrue(events.isEmpty());

        main.logoutSDK(logout);
        assertEquals("logout", next());
        assertNull(main.getPwUserInfo());
    }

    /**
     * Seven broken init replies make the init fail: the counter drops to 0, and paymentType stays
     * null, which shows no further attempt got a good reply. A loginSDK waiting on a failing init,
     * or on a server path that only answers err 404, reports pw_init_fail to the login listener.
     */
    @Test
    public void initGivesUpAfterSevenAttemptsAndFailsALoginWaitingOnIt() {
        pw.brokenInitReplies = 7;
        Robolectric.buildActivity(AppActivity.class).setup();
        toast(R.string.pw_init_fail);
        // Each init attempt used up one broken reply.
        assertEquals(0, pw.brokenInitReplies);
        assertNull(PW_MainService.getInstance().paymentType);

        pw.brokenInitReplies = 7;
        // Another seven broken replies, so the init this login waits on fails again.
        PW_MainService.getInstance().loginSDK(login, logout);
        assertEquals("fail " + app.getString(R.string.pw_init_fail), next());

        PW_MainService.getInstance().mainUrl = pw.url() + "/v0/"; // every reply there is err 404
        PW_MainService.getInstance().loginSDK(login, logout);
        assertEquals("fail " + app.getString(R.string.pw_init_fail), next());
    }

    private PW_LoginActivity loginScreen() {
        // The login request leads to the PW login screen, which launch then opens.
        PW_MainService.getInstance().loginSDK(login, logout);
        return launch(PW_LoginActivity.class);
    }

    /** Logs out (which ends auto-login) and opens the login screen again. */
    private PW_LoginActivity relogin() {
        // The "logout" event still arrives because the listener given to loginSDK is the one that
        // reports it.
        PW_MainService.getInstance().logoutSDK(null);
        assertEquals("logout", next());
        return loginScreen();
    }

    /** The device's tourist logs in, then PW_TouristBindService.startBind gives it MAIL and "password1". */
    private String bindTourist() {
        // A tourist logs in with the device UUID as account and an empty password.
        PW_LoginService.getInstance().loginAction("tourist", PW_MainService.getInstance().getDeviceUUID(), "", login);
        // The tourist's "login <id>" event, returned so callers can compare later logins with it.
        String tourist = next();
        PW_PassWordService.getInstance().sendCodeAct(MAIL);
        waitUntil(() -> pw.codeFor(MAIL) != null);
        PW_TouristBindService.getInstance().startBind("password1", MAIL, pw.codeFor(MAIL), bound);
        assertEquals("bound", next());
        shadowOf(app).clearNextStartedActivities(); // the bind screen the tourist login opened
        return tourist;
    }

    /** How many threads run code of the forget screen, its countdown ticker among them. */
    private static long forgetScreenThreads() {
        // Counts threads with any stack frame whose class name starts with the activity's name, so
        // its inner and anonymous classes count as well.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(PW_ForgetPasswordActivity.class.getName()))).count();
    }

    /**
     * Waits for at least one event and removes the oldest, keeping events in the order the
     * listeners reported them.
     */
    private String next() {
        waitUntil(() -> !events.isEmpty());
        return events.remove(0);
    }

    /**
     * The event must name the user PW_MainService holds now, so a login for another user fails
     * here.
     */
    private void assertLoggedIn() {
        String event = next();
        assertEquals("login " + PW_MainService.getInstance().getPwUserInfo().user_id, event);
    }

    /**
     * Assumes the view with that id is an EditText; another view type makes the cast throw.
     */
    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Resolves the string resource and waits for a toast with exactly that text.
     */
    private void toast(int id) {
        toast(app.getString(id));
    }

    /**
     * Waits on the latest toast only; an identical earlier toast still showing satisfies it at
     * once.
     */
    private static void toast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
