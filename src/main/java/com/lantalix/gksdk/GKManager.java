/*
 * Acts as the single entry point of an Android game SDK, with all state kept on one eagerly
 * created instance. init wires up crash reporting, Firebase, Facebook, AppsFlyer, Adjust, the
 * backend init request, Google Play Billing and an activity lifecycle observer, and it restores a
 * saved user from preferences. Login, bind and pay store the caller's callback in a public field
 * and then start an SDK activity. Purchases reach verifyPurchase from the billing update listener
 * or from a history query, and verifyPurchase posts the receipt to the backend. init is expected
 * to run first, because it sets the application, ApiClient's app and the billing client that later
 * calls rely on.
 */
package com.lantalix.gksdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import com.lantalix.gksdk.network.AdjustLifecycleCallbacks;
import com.lantalix.gksdk.network.ApiClient;
import com.lantalix.gksdk.network.ApiResponse;
import com.lantalix.gksdk.network.AgreementCallback;
import com.lantalix.gksdk.network.FormattedResultCallback;
import com.lantalix.gksdk.network.PurchaseReceiptCallback;
import com.lantalix.gksdk.network.SdkCache;
import com.lantalix.gksdk.network.ShareUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * share() and the public instance field return the same object, so every field below is in effect
 * global to the SDK.
 */
public class GKManager {
    public static final GKManager instance = new GKManager();

    public static GKManager share() {
        return instance;
    }

    /**
     * Set by init and captured by the lifecycle callbacks, which read SDK preferences through it.
     */
    public Application application;
    public String appId;
    public GKUserInfo userInfo;
    public boolean debugMode = false;
    public String roleId = "";

    /**
     * Counts activities that have started but not yet stopped; only the lifecycle callbacks
     * registered in init change it, and a move from 0 to 1 marks entry to the foreground.
     */
    public int activityCount = 0;

    // Session foreground state hook; the value is only passed through.
    public static boolean setSessionActive(GKManager manager, boolean active) {
        // Returns its argument unchanged; the lifecycle callbacks discard the result, so calling
        // it changes no state.
        return active;
    }

    public void init(final Application application, String appId, String appSecret, boolean debug) {
        // debugMode is stored before the null checks, so it is set even when init throws; the same
        // flag turns on AppsFlyer debug logging and picks the Adjust environment.
        this.debugMode = debug;
        // Both the application and appId must be non-null, and init stops at the first one that is
        // missing; appSecret is not checked.
        if (application == null) {
            throw new IllegalStateException("Application is null! Please check!");
        }
        if (appId == null) {
            throw new IllegalArgumentException("AppId is null! Please check!");
        }
        ShareUtils.logDebug("GKManager", "init");
        this.appId = appId;
        this.application = application;
        CrashReport.initCrashReport(application, application.getString(R.string.gk_bugly_id), false);

        // firebase init
        FirebaseApp.initializeApp(application);
        // The FCM token is fetched asynchronously and only logged; it is neither stored nor sent
        // to the backend here.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("GKManager", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d("GKManager", token);
                    }
                });

        // facebook sdk init
        FacebookSdk.setApplicationId(application.getString(R.string.gk_facebook_id));
        FacebookSdk.sdkInitialize(application);

        // init appsflyer
        String afKey = application.getString(R.string.gk_appsflyer_id);
        if (!TextUtils.isEmpty(afKey)) {
            // The conversion listener only logs each attribute key and value, or the error
            // message; it changes no SDK state.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    for (String attrName : conversionData.keySet())
                        Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    for (String attrName : attributionData.keySet()) {
                        Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
                }
            };

            // The SDK is initialised with the key and listener first, then debug logging is set,
            // then tracking starts for the application.
            AppsFlyerLib.getInstance().init(afKey, conversionListener, application);
            AppsFlyerLib.getInstance().setDebugLog(debug);
            AppsFlyerLib.getInstance().start(application);
        }

        // init adjust
        String adjustKey = application.getString(R.string.gk_adjust_id);
        if (!TextUtils.isEmpty(adjustKey)) {
            // A debug init reports to the Adjust sandbox environment; a release init reports to
            // production.
            String environment = debug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(application, adjustKey, environment);
            Adjust.onCreate(config);
            // Adjust's lifecycle callbacks are registered only in this branch, so no Adjust
            // session tracking is hooked up when the key is empty.
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        }

        // agreement urls
        userAgreementUrl = application.getString(R.string.gk_user_agreement_url);
        privacyAgreementUrl = application.getString(R.string.gk_privacy_agreement_url);

        // init
        ApiClient apiClient = ApiClient.instance;
        apiClient.app = application;
        JSONObject initParams = new JSONObject();
        // The refresh token kept by SdkCache under gk_refresh_token is passed through
        // SdkCache.decode before it is sent.
        String refreshToken = SdkCache.decode(SdkCache.getPrefs(apiClient.app).getString("gk_refresh_token", ""));
        String uuid = UUID.randomUUID().toString();
        // A UUID string is always 36 characters, so the prefix is the first three characters of a
        // random UUID; a stored token "xyz" is sent as those three characters followed by "xyz",
        // and a missing token sends init_tk empty.
        String tokenPrefix = uuid.length() >= 3 ? uuid.substring(0, 3) : "abc";
        // Any exception from building the parameters is only logged, and the request below still
        // goes out with the fields already set.
        try {
            initParams.put("app_secret", appSecret);
            initParams.put("init_tk", TextUtils.isEmpty(refreshToken) ? "" : tokenPrefix + refreshToken);
        } catch (Exception e) {
            Log.e("gksdk", e.toString());
        }
        // The init request is posted to /sys/init, and its reply is handled by AgreementCallback
        // with the client and application.
        apiClient.postForm(apiClient.baseUrl + "/sys/init", initParams, new AgreementCallback(apiClient, application));

        // The flag is raised before connecting so that restorePurchases does nothing until
        // billingStateListener reports setup finished or disconnected.
        billingConnecting = true;
        // Purchase results from the billing flow arrive at purchaseUpdateListener; pending
        // purchases are enabled, and the listener verifies only PURCHASED ones.
        billingClient = BillingClient.newBuilder(application)
                .setListener(purchaseUpdateListener).enablePendingPurchases().build();
        billingClient.startConnection(billingStateListener);

        // local user info
        SharedPreferences prefs = application.getSharedPreferences("gk_default", Context.MODE_PRIVATE);
        String info = prefs.getString("gk_user_info", "");
        if (!TextUtils.isEmpty(info)) {
            userInfo = new Gson().fromJson(info, GKUserInfo.class);
        }

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // The retention check runs only on the first start after no activity was started,
                // that is once per foreground session.
                if (activityCount == 0) {
                    setSessionActive(GKManager.this, true);
                    String first = SdkCache.getPrefs(application).getString("gk_first_launch_date", "");
                    boolean ret = SdkCache.getPrefs(application).getBoolean("gk_retained", false);
                    // On the first session ever, today's key is stored and no retention event is
                    // sent.
                    if (TextUtils.isEmpty(first)) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        // The key is year-month-day with the zero-based Calendar.MONTH and no zero
                        // padding, so January gives month "0"; the yesterday key below must use
                        // exactly this format, because the two are compared as strings.
                        String day = String.valueOf(calendar.get(Calendar.YEAR)) + "-"
                                + String.valueOf(calendar.get(Calendar.MONTH)) + "-"
                                + String.valueOf(calendar.get(Calendar.DATE));
                        SharedPreferences.Editor edit = SdkCache.getPrefs(application).edit()
                                .putString("gk_first_launch_date", day);
                        edit.apply();
                    } else if (!ret) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getDefault());
                        // Calendar rolls the day back across month and year boundaries, so the
                        // first day of a month yields the key for the last day of the previous
                        // month.
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        String day = String.valueOf(calendar.get(Calendar.YEAR)) + "-"
                                + String.valueOf(calendar.get(Calendar.MONTH)) + "-"
                                + String.valueOf(calendar.get(Calendar.DATE));
                        // The match holds only when the app is opened on exactly the next calendar
                        // day after first launch: with first launch on day D, a start on D+1 fires
                        // the events, while a first return on D+2 never matches and gk_retained
                        // stays false.
                        if (day.equals(first)) {
                            // The same retention event goes to all four trackers, with Adjust
                            // identified by its event token and the others by the name "retained".
                            share().adjustTrackEvent(application, "mem8j2", null);
                            share().fbTrackEvent(application, "retained", null);
                            share().afTrackEvent(application, "retained", null);
                            share().firebaseTrackEvent(application, "retained", null);
                            // Setting the flag keeps later sessions from sending the retention
                            // events again.
                            SharedPreferences.Editor edit = SdkCache.getPrefs(application).edit()
                                    .putBoolean("gk_retained", true);
                            edit.apply();
                        }
                    }
                }
                // The count is raised after the check, so the check sees 0 only on the first start
                // of a session.
                activityCount++;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Each stop undoes one start; when the count reaches 0, no started activity
                // remains and the session is marked inactive.
                activityCount--;
                if (activityCount == 0) {
                    setSessionActive(GKManager.this, false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    /**
     * Both callbacks clear billingConnecting, so restorePurchases can run again after a
     * disconnect; only a successful setup triggers an immediate restore.
     */
    public BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            billingConnecting = false;
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult result) {
            billingConnecting = false;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                restorePurchases();
            }
        }
    };

    /**
     * googlePay refuses a new order while this is non-null, the purchase listener clears it on
     * cancel or error, and verifyPurchase sends its extras_params as the order id.
     */
    public GKOrderInfo currentOrder;

    public PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            // On success, each purchase in the PURCHASED state is verified with commit true;
            // purchases in other states, such as pending, are skipped here.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (Objects.nonNull(billingClient)) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            verifyPurchase(GKManager.this, purchase, true);
                        }
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.e("current order null", "1");
                currentOrder = null;
            } else {
                Log.e("current order null", "2");
                currentOrder = null;

                Log.e("gksdk", billingResult.getDebugMessage());
                // For an item that is already owned, the purchase history is queried so that the
                // owned item is sent for verification again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    restorePurchases();
                }
            }
        }
    };

    /**
     * Holds the callback for the bind screen started by bind(Context, callback); each call
     * replaces the previous one.
     */
    public GKManagerGuestBindCallback bindCallback;

    public interface GKManagerGuestBindCallback {
        void onSuccess();

        void onFailed(String message);
    }

    /**
     * Binds the guest account through the API without any UI; a transport error is passed to
     * onFailed as its detail text.
     */
    public void bind(String email, String password, String password_confirmation, GKManagerGuestBindCallback callback) {
        ApiClient.instance.bindGuest(email, password, password_confirmation, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // A bind succeeds only when code is "0" and data holds "res" equal to 1. Gson reads
                // "res" as a Double, so it is compared through Number.
                if (response.code.equals("0") && response.data.containsKey("res")
                        && ((Number) response.data.get("res")).intValue() == 1) {
                    callback.onSuccess();
                } else {
                    callback.onFailed("结果解析绑定失败！");
                }
            }

            @Override
            public void onError(String detail) {
                callback.onFailed(detail);
            }
        });
    }

    /**
     * Starts the login screen in bind mode by setting the "bind" extra to true, after storing the
     * callback in bindCallback.
     */
    public void bind(final Context context, GKManagerGuestBindCallback callback) {
        this.bindCallback = callback;
        Intent intent = new Intent(context, GKLoginActivity.class);
        intent.putExtra("bind", true);
        context.startActivity(intent);
    }

    public GKManagerLoginCallback loginCallback;

    public interface GKManagerLoginCallback {
        void onSuccess(GKUserInfo userInfo);

        void onFailed(String code, String content);
    }

    /**
     * A user restored from preferences goes to the handle activity with type "auto"; otherwise the
     * full login screen opens, and in both cases the result is delivered through loginCallback.
     */
    public void login(final Activity context, GKManagerLoginCallback callback) {
        this.loginCallback = callback;
        Intent intent = this.isLogin() ? new Intent(context, GKLoginHandleActivity.class)
                .putExtra("type", "auto") : new Intent(context, GKLoginActivity.class);
        context.startActivity(intent);
    }

    public interface GKManagerLogoutCallback {
        void onSuccess();

        void onFailed(String message);
    }

    /**
     * Posts /user/delete with no parameters, and FormattedResultCallback turns the reply into an
     * ApiResponse; the callback may be null, and every callback call checks for that.
     */
    public void deleteUser(final Activity context, final GKManagerLogoutCallback callback) {
        ApiClient apiClient = ApiClient.instance;
        ApiClient.ApiCallback resultCallback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                if (result.isSuccess()) {
                    saveUserInfo(context, null);
                    // After success the local user is cleared and the access and refresh tokens
                    // returned in the response data are stored in place of the old ones.
                    SdkCache.saveTokens(context, (String) result.data.get("access_token"), (String) result.data.get("refresh_token"));

                    if (Objects.nonNull(callback)) {
                        callback.onSuccess();
                    }
                } else {
                    if (Objects.nonNull(callback)) {
                        callback.onFailed(result.message);
                    }
                }
            }

            @Override
            public void onError(String detail) {
                if (Objects.nonNull(callback)) {
                    callback.onFailed(detail);
                }
            }

        };
        apiClient.postForm(apiClient.baseUrl + "/user/delete", null, new FormattedResultCallback(apiClient, resultCallback));
    }

    /**
     * Works like deleteUser against /user/logout, but it also signs out of Facebook and Google;
     * local state is cleared only after the server reports success, so a failed logout leaves the
     * user logged in locally.
     */
    public void logout(final Activity context, final GKManagerLogoutCallback callback) {
        ApiClient apiClient = ApiClient.instance;
        ApiClient.ApiCallback resultCallback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                if (result.isSuccess()) {
                    LoginManager.getInstance().logOut();
                    // The Google client is built with default sign-in options only so that signOut
                    // can be called on it.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .build();
                    GoogleSignIn.getClient(context, gso).signOut();
                    saveUserInfo(context, null);
                    SdkCache.saveTokens(context, (String) result.data.get("access_token"), (String) result.data.get("refresh_token"));

                    if (Objects.nonNull(callback)) {
                        callback.onSuccess();
                    }
                } else {
                    Log.e("log out failed", result.message);
                    if (Objects.nonNull(callback)) {
                        callback.onFailed(result.message);
                    }
                }
            }

            @Override
            public void onError(String detail) {
                Log.e("log out failed", detail);
                if (Objects.nonNull(callback)) {
                    callback.onFailed(detail);
                }
            }
        };
        apiClient.postForm(apiClient.baseUrl + "/user/logout", null, new FormattedResultCallback(apiClient, resultCallback));
    }

    /**
     * Keeps the in-memory user and the gk_default preference in step; passing null removes both,
     * which makes isLogin false.
     */
    public void saveUserInfo(Context context, GKUserInfo info) {
        this.userInfo = info;
        if (info == null) {
            context.getSharedPreferences("gk_default", Context.MODE_PRIVATE)
                    .edit().remove("gk_user_info").apply();
        } else {
            context.getSharedPreferences("gk_default", Context.MODE_PRIVATE)
                    .edit().putString("gk_user_info", new Gson().toJson(info)).apply();
        }
    }

    /**
     * Reads userInfo directly, so it requires isLogin() to be true.
     */
    public String getUserId() {
        return userInfo.uid;
    }

    public GKUserInfo getLoginUserInfo() {
        return userInfo;
    }

    /**
     * Like getUserId, this needs a logged-in user, because it reads userInfo without a null check.
     */
    public boolean getIsNewUser() {
        return userInfo.isNewUser;
    }

    /**
     * Login state depends only on whether a user object is held, whether restored at init or saved
     * later.
     */
    public boolean isLogin() {
        return userInfo != null;
    }

    /**
     * payCallback and payActivity are set only when googlePay starts the pay activity, and each
     * call replaces the previous values.
     */
    public GKManagerPayCallback payCallback;

    public Activity payActivity;

    public interface GKManagerPayCallback {
        void onSuccess(String orderId);

        void onFailed(String code);
    }

    /**
     * Checks run in order: a null order fails with "no order", then any empty required field fails
     * with "lack params", then an order already in progress fails with "current order not null".
     */
    public void googlePay(Activity context, GKOrderInfo orderInfo, GKManagerPayCallback callback) {
        if (orderInfo == null) {
            if (Objects.nonNull(callback)) {
                callback.onFailed("no order");
            }
        } else if (TextUtils.isEmpty(orderInfo.product_id) ||
                TextUtils.isEmpty(orderInfo.product_order_no) ||
                TextUtils.isEmpty(orderInfo.subject) ||
                TextUtils.isEmpty(orderInfo.total) ||
                TextUtils.isEmpty(orderInfo.game_area) ||
                TextUtils.isEmpty(orderInfo.game_level) ||
                TextUtils.isEmpty(orderInfo.game_role_id) ||
                TextUtils.isEmpty(orderInfo.game_role_name)) {
            // All eight listed fields must be non-empty; an order with every field set except
            // total fails here, and no activity starts.
            if (Objects.nonNull(callback)) {
                callback.onFailed("lack params");
            }
        } else {
            // When an order is already in progress, the caller fails at once, and restorePurchases
            // sends any purchase Play still holds to verification.
            if (currentOrder != null) {
                if (Objects.nonNull(callback)) {
                    callback.onFailed("current order not null");
                }
                Log.e("gk", "current order not null");
                restorePurchases();
            } else {
                payActivity = context;
                this.payCallback = callback;
                // The order reaches the pay activity as Gson JSON in the "order" extra.
                context.startActivity(new Intent(context, GKPayHandleActivity.class)
                        .putExtra("order", new Gson().toJson(orderInfo)));
            }
        }
    }

    /**
     * Built once in init; restorePurchases and the purchase listener check it for null before
     * using it.
     */
    public BillingClient billingClient;
    public boolean billingConnecting = false;

    public void restorePurchases() {
        // Nothing happens before init has built the client or while a connection started by init
        // or an earlier call is still being set up.
        if (Objects.nonNull(billingClient) && !billingConnecting) {
            if (!billingClient.isReady()) {
                // A reconnect is requested when the client is not ready, and the history query is
                // still issued in the same call.
                billingClient.startConnection(billingStateListener);
            }
            // Only in-app product history is queried, so subscription purchases are not restored
            // here.
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(@NonNull BillingResult result, @Nullable List<PurchaseHistoryRecord> purchases) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && Objects.nonNull(purchases)) {
                        for (PurchaseHistoryRecord purchaseRecord : purchases) {
                            try {
                                // Each history record is rebuilt as a Purchase from its original
                                // JSON and signature; a record that fails to parse is logged and
                                // skipped, and the loop goes on.
                                Purchase purchase = new Purchase(purchaseRecord.getOriginalJson(), purchaseRecord.getSignature());
                                if (Objects.nonNull(billingClient) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    // Restored purchases are verified with commit false, unlike
                                    // live updates from the purchase listener, which pass true.
                                    verifyPurchase(GKManager.this, purchase, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Static and given the manager explicitly; nothing is sent unless a user is logged in and the
     * purchase JSON has a non-empty productId.
     */
    public static void verifyPurchase(@NonNull GKManager manager, @NonNull Purchase purchase, boolean commit) {
        if (manager.isLogin()) {
            Gson gson = new Gson();
            // Gson reads into a raw Map, where JSON numbers become Double, which is why quantity
            // is cast to Double.
            Map jsonMap = gson.fromJson(purchase.getOriginalJson(), Map.class);
            if (Objects.nonNull(jsonMap)) {
                String productId = (String) jsonMap.get("productId");
                if (!TextUtils.isEmpty(productId)) {
                    // A missing or zero quantity is sent as 1.0, while a quantity of 3 is sent as
                    // 3.0.
                    Double quantity = (Double) jsonMap.get("quantity");
                    if (quantity == null || quantity == 0.0) {
                        quantity = 1.0;
                    }
                    String orderId = "";
                    // The order id comes from the order in progress; with none, such as for a
                    // purchase restored from history, an empty order_id is sent.
                    if (manager.currentOrder != null) {
                        orderId = manager.currentOrder.extras_params;
                    }
                    Log.e("GK Pay Log(c r)", "pid:" + productId + " oid:" + orderId);
                    // 验证
                    ApiClient apiClient = ApiClient.instance;
                    String purchaseToken = purchase.getPurchaseToken();
                    // The callback gets the purchase, quantity, product id and commit flag, so it
                    // can act on the server's reply for this exact purchase.
                    PurchaseReceiptCallback receiptCallback = new PurchaseReceiptCallback(manager, purchase, quantity, productId, commit);
                    JSONObject params = new JSONObject();
                    try {
                        params.put("order_id", orderId);
                        params.put("product_id", productId);
                        params.put("quantity", quantity);
                        params.put("type", "google_pay");
                        params.put("token", purchaseToken);
                    } catch (Exception e) {
                        Log.e("gksdk", e.toString());
                    }
                    // The receipt is posted to /pay/verify_receipt with the Play purchase token
                    // and type google_pay.
                    apiClient.postForm(apiClient.baseUrl + "/pay/verify_receipt", params, receiptCallback);
                }
            }
        }
    }

    /**
     * Facebook sharing passes no title and sends the URL where the other share methods send a
     * description.
     */
    public void facebookShare(final Activity context, String contentUrl, final Bitmap imageShare) {
        ShareUtils.share(context, "facebook", null, contentUrl, imageShare);
    }

    public void whatsappShare(final Activity context, String title, String description, final Bitmap imageShare) {
        ShareUtils.share(context, "whatsapp", title, description, imageShare);
    }

    public void twitterShare(final Activity context, String title, String description, final Bitmap imageShare) {
        ShareUtils.share(context, "twitter", title, description, imageShare);
    }

    public String userAgreementUrl = "";

    public String privacyAgreementUrl = "";

    /**
     * The idfa and device_id entries are added to the caller's map when one is given, so the map
     * changes in place; null values are skipped and the rest are sent as strings.
     */
    public void adjustTrackEvent(Context context, String adjustEventKey, Map<String, Object> params) {
        AdjustEvent adjustEvent = new AdjustEvent(adjustEventKey);
        Map<String, Object> paramMap = params;
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        paramMap.put("idfa", idfa);
        paramMap.put("device_id", SdkCache.getAndroidId(context));
        for (String key : paramMap.keySet()) {
            Object object = paramMap.get(key);
            if (object == null) continue;
            adjustEvent.addCallbackParameter(key, object.toString());
        }
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Same parameter handling as adjustTrackEvent, but the values are sent as partner parameters,
     * and the event also carries revenue and, when not empty, an order id.
     */
    public void adjustTrackPurchaseEvent(Context context, String adjustEventKey, Map<String, Object> params,
                                         double revenue, String currency, String orderId) {
        AdjustEvent adjustEvent = new AdjustEvent(adjustEventKey);
        Map<String, Object> paramMap = params;
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }

        paramMap.put("idfa", idfa);
        paramMap.put("device_id", SdkCache.getAndroidId(context));
        for (String key : paramMap.keySet()) {
            Object object = paramMap.get(key);
            if (object == null) continue;
            adjustEvent.addPartnerParameter(key, object.toString());
        }
        adjustEvent.setRevenue(revenue, currency); // 收入的金额和货币
        if (!TextUtils.isEmpty(orderId)) {
            adjustEvent.setOrderId(orderId); // 在您的应用中识别该事件
        }
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * idfa and device_id are written into the caller's bundle when one is given, or into a new
     * bundle otherwise.
     */
    public void fbTrackEvent(@NonNull Context context, String fbEventKey, @Nullable Bundle extraBundle) {
        Bundle bundle = extraBundle;
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("idfa", idfa);
        bundle.putString("device_id", SdkCache.getAndroidId(context));
        AppEventsLogger.newLogger(context).logEvent(fbEventKey, bundle);
    }

    /**
     * The map, with idfa and device_id added, is passed whole to AppsFlyer without dropping null
     * values.
     */
    public void afTrackEvent(@NonNull Context context, String afEventKey, @Nullable Map<String, Object> params) {
        Map<String, Object> paramMap = params;
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        paramMap.put("idfa", idfa);
        paramMap.put("device_id", SdkCache.getAndroidId(context));
        AppsFlyerLib.getInstance().logEvent(context, afEventKey, paramMap);
    }

    /**
     * Firebase gets the same two identifying parameters as the other trackers.
     */
    public void firebaseTrackEvent(@NonNull Context context, String eventKey, @Nullable Bundle extraParams) {
        Bundle params = extraParams;
        if (params == null) {
            params = new Bundle();
        }
        params.putString("idfa", idfa);
        params.putString("device_id", SdkCache.getAndroidId(context));
        FirebaseAnalytics.getInstance(context).logEvent(eventKey, params);
    }

    /**
     * Attached to every tracking call as "idfa"; it stays empty until something assigns this
     * public field.
     */
    public String idfa = "";

    public void logAchieveLevelEvent(@NonNull Context context, String level) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
    }

    public void logUnlockAchievementEvent(@NonNull Context context, String description, String messageContent) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, messageContent);
        logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
    }

    public void logCompleteTutorialEvent(@NonNull Context context, String contentType, String contentName, boolean success) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentName);
        params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? "1" : "0");
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
    }

    /**
     * valueToSum is logged as the event's value, apart from the parameter bundle.
     */
    public void logInitiateCheckoutEvent(@NonNull Context context, String contentData, String contentId, String contentType,
                                         int numItems, boolean paymentInfoAvailable, String currency, double valueToSum) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems);
        params.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, paymentInfoAvailable ? "1" : "0");
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, valueToSum, params);
    }

    /**
     * params must be non-null, because the currency is written into it directly.
     */
    public void logPurchase(@NonNull Context context, double valueToSum, String currency, Bundle params) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, valueToSum, params);
    }
}
