/*
 * Singleton that holds the SDK's shared state: the host context, game ids, server flags and the
 * logged-in user. initSDK stores the ids and starts a retried initialize request whose result sets
 * the feature flags and starts the pay service. login() waits for that request, then picks the
 * auto-login or normal login activity from saved preferences. loginSuccess reports to the game's
 * callback once per login, and logout is handed to PW_LogoutService, which calls logoutSuccess
 * back. Several methods cast the stored context to Activity, so initSDK must get an Activity and
 * must run before login, toasts or the marquee.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.bind.PW_TouristBindInterface;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_LoginAutoActivity;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_LogoutInterface;
import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.util.PW_CheckPermissionUtil;
import com.selvodex.pwsdk.util.PW_DeviceUtils;
import com.selvodex.pwsdk.util.PW_InitInfo;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PW_MainService {
    private static PW_MainService _instance;

    /**
     * Static and set only by initSDK; it stays null before then, which getString handles and the
     * toast and activity methods do not.
     */
    private static Context _context;

    private PW_UserInfo pwUserInfo;

    public static final String LANGUAGE = "pw_sdk_language";
    public static final String SP_NAME = "pw_sdk_info";

    public String mainUrl = " https://sdkserver-sea.example/";
    public final String userCenterMainUrl="http://sdkserver-sea.example/Public/sdk_account?";
    /**
     * Set by loginSuccess and cleared by login() and both logout methods; PW_LogoutService reads
     * it to tell whether a new login finished during a logout.
     */
    public boolean loginGameSuccess = false;
    private boolean initFinish = false;
    private boolean needShowLoginActivity = false; //当初始化没完成的时候，准备启动登录页面，需要等初始化完成后才能打开登录界面
    private boolean openRegister = false; //是否开放注册功能
    public boolean isCanTouristLogin = false;
    public List<String> paymentType;
    private PW_LoginInterface loginCallback;
    private PW_LogoutInterface logoutCallback;

    private boolean openGoogleLogin = false;
    private boolean openFbLogin = false;
    private String showMarquee = "";//跑马灯公告
    //当前bind_phone的值(当调用loginSuccess的时候判断是否需要绑定手机 1=打开绑定界面)
    public int bind_phone = 0;

    private PW_CheckPermissionUtil pw_checkPermissionUtil;

    private String googleId="";

    private boolean debug=false;

    private String advertisingId="";

    private String marqueeUrl; //公告跳转地址
    private boolean isMarqueeUrl; //是否配置了公告地址

    public static PW_MainService getInstance() {
        if (_instance == null) {
            _instance = new PW_MainService();
        }
        return _instance;
    }

    /**
     * Fetches the Google ad id on its own background thread; googleId stays "" when the lookup
     * returns empty or throws. This value is separate from advertisingId, which startInitData
     * fetches.
     */
    public void applicationInit(Application application){
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String pwAdId = PW_DeviceUtils.getGoogleAdId(application);
                    if(!TextUtils.isEmpty(pwAdId)){
                        PW_Util.printMsg("获取到GoogleID:"+pwAdId);
                        PW_MainService.this.googleId=pwAdId;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /*初始化SDK*/
    public void initSDK(final Context context, int game_id, int game_pack_id, String client_screct) {
        _context = context;

        this.game_id = game_id;
        this.game_pack_id = game_pack_id;
        this.client_screct = client_screct;

        // Resetting here gives each initSDK call a fresh retry budget.
        failedTimes = 0;
        startInitData();

        //初始化FB
        PW_FacebookService.getInstance().initFacebook();
    }

    /**
     * Counts initialize attempts since the last reset by initSDK, loginSDK or destroy.
     */
    private int failedTimes;

    private void startInitData() {
        // The counter goes up before each attempt, so attempts run while it is 0 to 6: seven in
        // all. The eighth call sees 7 > 6, shows the failure toast and, only if a login was
        // waiting, reports loginFail.
        if (failedTimes > 6) {
            showToastMessage(R.string.pw_init_fail);
            if (needShowLoginActivity) {
                needShowLoginActivity = false;
                if (loginCallback != null) {
                    loginCallback.loginFail(getString(R.string.pw_init_fail));
                }
            }
            return;
        }

        failedTimes++;
        // The ad id lookup and the 200 ms pause run on a new thread, not the caller's, before the
        // request is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                advertisingId = PW_Util.getAdvertisingId(_context); //获取GoogleAdvertisingId
                PW_Util.printMsg("IDFA: " + advertisingId);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestInitData();
            }

        }).start();

    }

    private void requestInitData() {
        PW_Util.printMsg("PW_MainService", "SDK请求初始化数据");
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, Object> reqMap = null;
        Request request = new Request.Builder()
                .url(mainUrl + "api/initialize")
                .post(PW_Util.getRequestBody(reqMap))
                .build();

        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PW_Util.printMsg("PW_MainService", "初始化onFailure");
                // A network failure retries through startInitData, so it uses up one attempt from
                // the same counter.
                startInitData();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();

                    PW_Util.printMsg(result);
                    JSONObject jsonObject = new JSONObject(result);
                    int err = jsonObject.getInt("err");
                    // Any err other than 200 counts as a failed attempt and retries, within the
                    // same 7-attempt limit.
                    if (err == 200) {
                        PW_Util.printMsg("PW_MainService", "SDK初始化成功");
                        // The server's "c" object is mapped by Gson onto PW_InitInfo; each open_*
                        // number is read as true when it is not 0.
                        PW_InitInfo initInfo = new Gson().fromJson(jsonObject.getJSONObject("c").toString(), PW_InitInfo.class);
                        openRegister = initInfo.open_register==0?false:true;
                        isCanTouristLogin = initInfo.open_tourist_login==0?false:true;
                        showMarquee = initInfo.marquee;
                        // The marquee is switched on only when the marquee text is non-empty;
                        // openMarquee checks this flag.
                        PW_MarqueeService.getInstance().enableMarquee = !TextUtils.isEmpty(showMarquee);
                        marqueeUrl = initInfo.marquee_url;
                        openFbLogin = initInfo.open_fb_login==0?false:true;
                        openGoogleLogin = initInfo.open_gg_login==0?false:true;
                        isMarqueeUrl = !TextUtils.isEmpty(marqueeUrl);

                        openRegister = initInfo.open_register==0?false:true;

                        paymentType = initInfo.payment_type;


                        // initFinish must be true before the pending login() below, or login()
                        // would mark itself pending again and start another init.
                        initFinish = true;
                        //初始化支付服务
                        PW_PayService.getInstance().init();

                        // A login() call made before init finished set this flag; it now runs on
                        // the OkHttp callback thread, which is why login() starts its activities
                        // through runOnUiThread.
                        if (needShowLoginActivity) {
                            needShowLoginActivity = false;
                            login();
                        }

                    } else {
                        startInitData();
                    }
                } catch (Exception e) {
                    PW_Util.printMsg("PW_MainService", "初始化出错了！！！");
                    startInitData();
                }
            }
        });
    }

    private int game_id;
    private int game_pack_id;
    private String client_screct;

    public int getGame_id() {
        return game_id;
    }

    public int getGame_pack_id() {
        return game_pack_id;
    }

    public String getClient_screct() {
        return client_screct;
    }

    /**
     * Callbacks are stored before login() so results from either path reach them; the counter
     * reset gives a fresh retry budget if init has not finished.
     */
    public void loginSDK(PW_LoginInterface loginCallback, PW_LogoutInterface logoutCallback) {
        this.logoutCallback = logoutCallback;
        this.loginCallback = loginCallback;
        failedTimes = 0;
        login();
    }

    //启动登录界面
    public void login() {
        // Each call made before init finishes starts another attempt chain that shares the same
        // counter; only one pending login is remembered.
        if (!initFinish) { //初始化未完成
            needShowLoginActivity = true;
            startInitData();
            return;
        }

        // Per-login state is cleared so loginSuccess will accept this login's result and
        // bind_phone starts at 0 until the login flow sets it.
        loginGameSuccess = false;
        pwUserInfo = null;
        bind_phone =0;

        SharedPreferences sp = getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        boolean autoLogin = sp.getBoolean("auto_login", false); //是否开启自动登录
        String last_login_username = sp.getString("last_login_username", ""); //上一次登录用户名
        String last_weixin_code = sp.getString("last_login_weixin_code", ""); //上一次微信登录code
        String last_login_account_type = sp.getString("last_login_type", ""); //上一次账号的登录类型，facebook，wechat，google 或者 normal
        // The auto-login page opens only when the saved type matches saved proof. For example,
        // auto_login true with type "normal" and a saved username opens it; type "facebook"
        // without a stored token falls through to the normal page.
        if (autoLogin) { //开启自动登录 记录了上次登录的用户名 或者 是微信登录走自动登录页面
            canLoginStatusCallback =true;
            if ((!TextUtils.isEmpty(last_login_username) && last_login_account_type.equals("normal")) ||
                    (!TextUtils.isEmpty(last_weixin_code) && last_login_account_type.equals("wechat"))) {
                //上一次登录为账号登录和微信登录需要自动登录
                openAutoLoginActivity();
                return;
            }else if (last_login_account_type.equals("facebook")) {
                if (PW_FacebookService.getInstance().isHasFbToken()) { //保存有了Facebook Token 启动自动登录
                    openAutoLoginActivity();
                    return;
                }
            }else if (last_login_account_type.equals("google")) { //上一次登录的方式为Google
                //判断上一次登录是否还保持
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
                if(account!=null){
                    openAutoLoginActivity();
                    return;
                }
            }
        }

        // On the normal page path this is false, so loginSuccess returns at once unless other code
        // sets the public field back to true. Auto-login paths leave it true.
        canLoginStatusCallback =false;
        //开启登录页面
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(_context, PW_LoginActivity.class);
                _context.startActivity(intent);
            }
        };
        // getActivity casts the context, so this needs initSDK to have been given an Activity.
        getActivity().runOnUiThread(runnable);

    }

    /*启动自动登录界面*/
    private void openAutoLoginActivity() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(_context, PW_LoginAutoActivity.class);
                _context.startActivity(intent);
            }
        };
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Gate read by loginSuccess; login() sets it true for auto login and false for the normal
     * login page.
     */
    public boolean canLoginStatusCallback = true; //是否能登录状态回调(只能执行一次)
    /*登录成功*/
    public void loginSuccess() {
        if(!canLoginStatusCallback){
            return;
        }
        // Together with the line below, this makes loginSuccess report at most once until login()
        // or a logout clears the flag.
        if(this.loginGameSuccess){
            return;
        }

        this.loginGameSuccess = true;

        //判断是否绑定手机
        if(bind_phone==1){
            PW_TouristBindService.getInstance().startOpenActivity(_context, new PW_TouristBindInterface() {
                @Override
                public void confirmBind() {
                    if (loginCallback != null) {
                        loginCallback.loginSuccess(pwUserInfo);
                    }
                }

                @Override
                public void cancelBind() {
                    //点击取消绑定
                    if (loginCallback != null) {
                        loginCallback.loginSuccess(pwUserInfo);
                    }
                }
            });
        }else{
            //返回登录成功
            if (loginCallback != null) {
                loginCallback.loginSuccess(pwUserInfo);
            }
        }


    }

    /**
     * The flag is cleared before the request so PW_LogoutService can detect a login that finishes
     * during it.
     */
    public void logout() {
        loginGameSuccess = false;
        PW_LogoutService.getInstance().logoutAction();
    }

    /**
     * A null argument keeps the callback set earlier by loginSDK; otherwise it replaces it for
     * this and later logouts.
     */
    public void logoutSDK(PW_LogoutInterface logoutInterface) {
        if (logoutInterface != null) {
            this.logoutCallback = logoutInterface;
        }
        loginGameSuccess = false;
        PW_LogoutService.getInstance().logoutAction();
    }

    /**
     * Called by PW_LogoutService only after the server answers err 200 and no new login has
     * finished.
     */
    public void logoutSuccess() {
        if (logoutCallback != null) {
            logoutCallback.logoutSuccess();
        }
    }

    public void pay(String cpOrderId,String roleId,String roleName
            ,int roleLevel
            ,String serverId,String productId,String rechargeId
            ,String productName,String notifyUrl){
        PW_PayService.getInstance().pay(cpOrderId,roleId,roleName,roleLevel
        ,serverId,productId,rechargeId,productName,notifyUrl);
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Reads an application meta-data entry from the manifest; a missing key or a package lookup
     * failure gives "".
     */
    public String getMetaDataByKey(String key) {

        String packageName = _context.getPackageName(); // 获取包名
        try {
            // 获取应用的相关信息
            ApplicationInfo appInfo = _context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            String value = metaData.getString(key);
            if (value != null) {
                return value;
            } else return "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getString(int id) {
        if (_context == null) {
            // Before initSDK there are no resources to read, so the id's decimal text is returned
            // instead of the string.
            return "" + id;
        }
        return _context.getResources().getString(id);
    }

    /**
     * Posting to the UI thread lets background code, such as the init callbacks, call this.
     */
    public void showToastMessage(final String message) {
        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToastMessage(final int id) {
        final String message = _context.getResources().getString(id);
        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToastMessage(final int id, String addend) {
        // The addend is appended to the resource text as is, with no separator added.
        final String message = _context.getResources().getString(id) + addend;
        ((Activity) _context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //上传用户信息
    public void upperUserInfo(int server_id, String server_name, int user_level,
                              int user_vip_level, long user_balance, String role_name) {

        PW_UserInfoService.getInstance().upUserInfo(server_id, server_name,
                user_level, user_vip_level, user_balance, role_name);

    }

    public boolean isOpenRegister() {
        return openRegister;
    }

    public String getShowMarquee() {
        return showMarquee;
    }

    public boolean judgeMarqueeUrl(){
        return isMarqueeUrl;
    }

    public String getMarqueeUrl(){
        return marqueeUrl;
    }

    //获取设备唯一序列号 AndroidID
    public String getDeviceUUID() {
        // The id is cached in its own preferences file, so after the first call every call returns
        // the same value without reading ANDROID_ID again.
        SharedPreferences sp = _context.getSharedPreferences("pw_device_id.xml", Context.MODE_PRIVATE);
        String device_id = sp.getString("device_id", null);
        if (TextUtils.isEmpty(device_id)) {
            final String BUILD_ID_TEST = "9774d56d682e549c";//测试Android设备编号
            TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            String androidId;
            androidId = Settings.Secure.getString(_context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            device_id = androidId;
            PW_Util.printMsg("AndroidID:" + device_id);
            //一些山寨机或者虚拟机的androidid固定是9774d56d682e549c
            if (BUILD_ID_TEST.equals(androidId)) {
                device_id = UUID.randomUUID().toString();
            }
            // commit writes synchronously, so the id is saved before it is returned.
            sp.edit().putString("device_id", device_id).commit();
        }
        return device_id;
    }

    /**
     * Gives the digest as lowercase hex, two characters per byte, 32 in all; null or empty text
     * gives "".
     */
    public static String md5(String text){
        if(TextUtils.isEmpty(text)){
            return "";
        }
        try {
            String result ="";
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            byte[] digest = algorithm.digest(text.getBytes());
            for(byte b:digest){
                // Masking with 0xFF reads the byte as unsigned: byte -1 becomes 255 and "ff"; a
                // value such as 10 gives "a", which is padded to "0a".
                String hexString =Integer.toHexString(b&0xFF);
                if(hexString.length()==1){
                    hexString = "0"+hexString;
                }
                result +=hexString;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    //微信分享
    public void shareWeiXin(String title,String description,String shareUrl,PW_ShareInterface shareCallback){
        // Sharing is gated on the server's openFbLogin flag; when it is false, a toast shows and
        // nothing is shared.
        if(!openFbLogin){
            showToastMessage(R.string.pw_share_lock);
            return;
        }
        PW_WeiXinService.getInstance().shareWeiXin(title,description,shareUrl,shareCallback);
    }

    //用来处理FB Activity结果回调
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        PW_FacebookService.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    //用来作为支付结果 回调支付界面
    public void setPayCallback(PW_PayInterface payCallback) {
        PW_PayService.getInstance().setPayCallback(payCallback);
    }

    public PW_UserInfo getPwUserInfo() {
        return pwUserInfo;
    }

    public void setPwUserInfo(PW_UserInfo pwUserInfo) {
        this.pwUserInfo = pwUserInfo;
    }

    /**
     * Throws ClassCastException if initSDK was given a context that is not an Activity.
     */
    public Activity getActivity(){
        return (Activity)_context;
    }

    /**
     * With initFinish false, the next login() runs the initialize request again; callbacks and the
     * server flags keep their values until then.
     */
    public void destroy(){
        initFinish = false;//此处置FALSE是可以重新登陆的
        needShowLoginActivity = false;
        failedTimes =0;
        pwUserInfo = null;

        PW_WeiXinService.getInstance().destroy();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isOpenFbLogin() {
        return openFbLogin;
    }

    public boolean isOpenGoogleLogin() {
        return openGoogleLogin;
    }

    public String getGoogleId() {
        return googleId;
    }

    /**
     * Returns the id fetched in startInitData; it stays "" until the first init attempt's thread
     * has run.
     */
    public String getIDFA(){
        return advertisingId;
    }
}
