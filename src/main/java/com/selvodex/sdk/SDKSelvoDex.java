/*
 * Connects Lua game scripts running in Cocos2d-x to native login, payment, sharing, ad, QR and
 * analytics calls. Static entry points called from Lua forward to one lazily created instance.
 * That instance stores the Lua function handle it is given and starts the native work on the UI
 * thread. From the native callback it calls the handle on the GL thread, releases it and sets the
 * field to -1. init(Context) has to run first, because it stores the context that every tracking
 * call passes and initialises PW_MainService. submitRoleData turns numeric event codes into
 * Facebook, AppsFlyer, Adjust and Firebase events through GKManager.
 */
package com.selvodex.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.service.PW_FacebookService;
import com.selvodex.pwsdk.service.PW_MainService;
import com.lantalix.gksdk.GKManager;
import com.lantalix.gksdk.GKOrderInfo;
import com.lantalix.gksdk.GKUserInfo;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.PermissionActivity;

public class SDKSelvoDex {
	public static final String ACTION_TO_START_LOGIN = "com.pengyouwan.sdk.demo.ACTION_TO_START_LOGIN";
	public static final String ACTION_TO_EXIT_GAME = "com.pengyouwan.sdk.demo.ACTION_TO_EXIT";
	public static final String ACTION_LOGIN_SDK_SUCCESS = "com.pengyouwan.sdk.demo.ACTION_LOGIN_SDK_SUCCESS";
	
	protected static boolean isAccessTokenValid = true;
	protected static boolean isQTValid = true;
	/**
	 * Set only by init and returned by getContext, which every GKManager tracking call uses; it
	 * stays null until init runs.
	 */
	private Context context;
	private Bundle bundle;
	/**
	 * Lua function handles waiting for a native result; -1 means no call is waiting for an answer.
	 */
	private int loginCallbackId;
	private int payCallbackId;
	private int shareCallbackId;
	/**
	 * Static because the static reqQuitGame stores it before the instance method quitGame reads it
	 * on the GL thread.
	 */
	private static int reqQuitGameCallbackId;
	private int qrCodeCallback;
	/**
	 * Starts at -1 so that playADSuccess does nothing when no ad was requested through
	 * startPlayAD.
	 */
	private int rewardADCallback = -1;
	private static SDKSelvoDex _instance;
	protected String mAccessToken = null;
	private String userId;
	private String serverId;
	private String serverName;
	
	/**
	 * These three values are passed to PW_MainService.initSDK in init; game_pack_id is replaced
	 * there before use.
	 */
	private int game_id = 1007;
	private int game_pack_id = 0;
	private String client_screct = "CLIENT_SECRET_PLACEHOLDER";
	
	/**
	 * Each static entry point below is called from Lua and forwards to the shared instance from
	 * getInstance.
	 */
	public static void login(int loginCallbackId){
		getInstance().startLogin(loginCallbackId);
	}

	public static void logout(int loginCallbackId) {
		getInstance().startLogout(loginCallbackId);
	}

	public static void scanQrCode(int qrCodeCallback){
		getInstance().scanQrCodeAction(qrCodeCallback);
	}
	
	public static void setServerId(String serverId, String serverName){
		getInstance().setSDKServerId(serverId, serverName);
	}
	
	/**
	 * ext is split on ';' inside paySDK, and its first four parts become the token, role id, level
	 * and role name of the order.
	 */
	public static void pay(int payCallbackId, String PaymentCode, String cpToken, String productId, String productName, 
			String productDesc, String price, String ext){
		getInstance().paySDK(payCallbackId,PaymentCode,cpToken,productId,productName,productDesc,price,ext);
	}
	
	/**
	 * Routes a share request to shareFaceBook; wxShareAward is the Lua handle that shareWXSuccess
	 * later calls.
	 */
	public static void shareWX(int wxShareAward,String url,String title,String description,String imageUrl){
		getInstance().shareFaceBook(wxShareAward, url, title, description, imageUrl);
	}

	public static void playAD(int rewardADCallback){
		getInstance().startPlayAD(rewardADCallback);
	}
	public static void addNoticfy(String noticfyContent, String userId, float type, float show_title, float show_open){

	}

	public static void joinChatGroup(String groupId) {
		getInstance().joinQQGroup(groupId);
	}
	/**
	 * The handle is stored before quitGame posts its runnable, so the GL thread sees it when the
	 * runnable runs.
	 */
	public static void reqQuitGame(int callbackId) {
		reqQuitGameCallbackId = callbackId;
		getInstance().quitGame();
	}

	public static void removeNoticfy(float ID){

	}
	public static void adsWall() {
		getInstance().openAdsWall();
	}
	public static void exit() {

	}

	public void onResume() {

	}

	/**
	 * Answers the quit request at once with an empty string, then releases the handle so it is not
	 * called twice.
	 */
	public void quitGame() {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(reqQuitGameCallbackId, "");
				Cocos2dxLuaJavaBridge.releaseLuaFunction(reqQuitGameCallbackId);
				reqQuitGameCallbackId = -1;
			}
		});
	}

	public void openAdsWall() {
	}
	public void joinQQGroup(String groupId) {
		
		// startActivity runs from the UI thread; the cast assumes the current Cocos2d-x activity
		// is an AppActivity and throws ClassCastException otherwise.
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
	        	AppActivity appActivity = (AppActivity) Cocos2dxHelper.getActivity();
	        	// groupId goes into the query string as given, with no encoding; e.g. "123" gives
	        	// "...&uin=123&version=1".
	        	String urlSchemeStr = "mqqwpa://im/chat?chat_type=group&uin=" + groupId + "&version=1";
			    // If no app handles the mqqwpa scheme, nothing opens.
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSchemeStr));
			    try {
			        appActivity.startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			        Log.e("joinQQGroup", e.toString());
			    }
			}
		});
	}
	
	/**
	 * Lua's role-event entry point; every argument is passed straight to doSdkGetUserInfoByCP,
	 * which dispatches on eventType.
	 */
	public static void submitRoleData(String eventType,String para2,String para3,
			String roleId,String roleName,String roleLevel,String para7,
			String para8,String para9,String eventData) {

		getInstance().doSdkGetUserInfoByCP(eventType,para2,para3,
				roleId,roleName,roleLevel,para7,
				para8,para9,eventData);
	}
	/**
	 * Dispatches on eventType: "1" create role, "2" login, "3" logout, "4" level up, "5" payment,
	 * "6" VIP, "7" coin change, "89" jump to Facebook, "999" SDK trace. Any other code sends
	 * nothing. Most branches build a Bundle for Facebook and Firebase and a Map for AppsFlyer and
	 * Adjust, each carrying the IDFA from PW_MainService.
	 */
	protected void doSdkGetUserInfoByCP(String eventType, String param2,
			String param3, String roleId, String roleName, String rolelevel,
			String param7, String param8,
			String param9, String eventData) {
		// eventData's meaning depends on the event type. A null eventType throws
		// NullPointerException.
		if (eventType.equals("1")) { //create role
			// Only codes "1" and "2" store the role id on the shared GKManager.
			GKManager.share().roleId = roleId;
			Bundle bundle = new Bundle();
			bundle.putString("role_id", roleId);
			bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
			// A new role also counts as a login, so each network gets both the create and the
			// login event.
			GKManager.share().fbTrackEvent(getContext(), "createRole", bundle);
			GKManager.share().fbTrackEvent(getContext(), "loginRole", bundle);
			
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("role_id", roleId);
			eventValue.put("role_name", roleName);
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().afTrackEvent(getContext(), "createRole", eventValue);
			GKManager.share().afTrackEvent(getContext(), "af_login", eventValue);
			
			GKManager.share().adjustTrackEvent(getContext(), "f0h2ma", eventValue);
			GKManager.share().adjustTrackEvent(getContext(), "maonx5", eventValue);
			GKManager.share().adjustTrackEvent(getContext(), "e47rng", eventValue);

			GKManager.share().firebaseTrackEvent(getContext(), "createRole", bundle);
			GKManager.share().firebaseTrackEvent(getContext(), "login", bundle);

		} else if (eventType.equals("2")) { //login role
			GKManager.share().roleId = roleId;
			Bundle bundle = new Bundle();
			bundle.putString("role_id", roleId);
			bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().fbTrackEvent(getContext(), "loginRole", bundle);
			
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("role_id", roleId);
			eventValue.put("role_name", roleName);
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().afTrackEvent(getContext(), "af_login", eventValue);
			
			GKManager.share().adjustTrackEvent(getContext(), "maonx5", eventValue);
			GKManager.share().adjustTrackEvent(getContext(), "e47rng", eventValue);

			GKManager.share().firebaseTrackEvent(getContext(), "login", bundle);
		} else if (eventType.equals("3")) { //logout role
			Bundle bundle = new Bundle();
			bundle.putString("role_id", roleId);
			bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().fbTrackEvent(getContext(), "logoutRole", bundle);

			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("role_id", roleId);
			eventValue.put("role_name", roleName);
			eventValue.put("logoutRole", roleId);
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().afTrackEvent(getContext(), "logoutRole", eventValue);
			GKManager.share().adjustTrackEvent(getContext(), "n6q196", eventValue);
			
			GKManager.share().firebaseTrackEvent(getContext(), "logout", bundle);
		} else if (eventType.equals("4")) { //update role level
			Bundle bundle = new Bundle();
			bundle.putString("role_id", roleId);
			bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
			// fb_level carries the level for Facebook, and af_level does the same for AppsFlyer
			// below.
			bundle.putString("fb_level", rolelevel);
			GKManager.share().fbTrackEvent(getContext(), "fb_mobile_level_achieved", bundle);

			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("role_id", roleId);
			eventValue.put("role_name", roleName);
			eventValue.put("af_level", rolelevel);
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().afTrackEvent(getContext(), "af_level_achieved", eventValue);
			
			// The plain "level" key is added after the AppsFlyer call, for the Adjust and Firebase
			// calls that follow.
			eventValue.put("level", rolelevel);  
			bundle.putString("level", rolelevel); 
			GKManager.share().adjustTrackEvent(getContext(), "dazl4d", eventValue);
			GKManager.share().firebaseTrackEvent(getContext(), "level_up", bundle);
			
			//特殊level事件
			if (rolelevel.equals("3") || rolelevel.equals("5") || rolelevel.equals("10") || rolelevel.equals("12")
					|| rolelevel.equals("15") || rolelevel.equals("20") || rolelevel.equals("25")) {
				Map<String, Object> _eventValue = new HashMap<String, Object>();
				_eventValue.put("role_id", roleId);
				_eventValue.put("role_name", roleName);
				_eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
				GKManager.share().afTrackEvent(getContext(), "LV" + rolelevel, _eventValue);
				// This bundle already holds fb_level and level from the level-up event above.
				GKManager.share().fbTrackEvent(getContext(), "LV" + rolelevel, bundle);
			}
		} else if (eventType.equals("5")) { //payment 
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("role_id", roleId);
			eventValue.put("role_name", roleName);
			
			// eventData must parse as a number, e.g. "4.99". Otherwise NumberFormatException ends
			// the call before any event is sent.
			eventValue.put("af_revenue", Double.parseDouble(eventData));
			eventValue.put("af_currency", "USD");
			eventValue.put("af_content_type", "Shoes");
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().afTrackEvent(getContext(), "af_purchase", eventValue);

			Bundle bundle = new Bundle();
			bundle.putDouble("revenue", Double.parseDouble(eventData));
			bundle.putString("currency", "USD");
			bundle.putString("content_type", "Shoes");
			bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().fbTrackEvent(getContext(), "userPurchase", bundle);
			
			eventValue.put("revenue", Double.parseDouble(eventData));
			eventValue.put("currency", "USD");
			eventValue.put("content_type", "Shoes");
		} else if (eventType.equals("6")) { //vip等级 
			// Both names stay empty unless eventData picks a tier below, and the event block runs
			// only when a name was set.
			String eventNameFB = "";
			String eventNameADJ = "";
			
			// Only "1" and "2" map to a VIP event. Any other eventData sends nothing.
			if (eventData.equals("1")) { // basic_vip
				eventNameFB = "BASIC_VIP";
				eventNameADJ = "xoam66";
				
			} else if (eventData.equals("2")) { //High vip
				eventNameFB = "HIGH_VIP";
				eventNameADJ = "3rbno4";
				
			}
			
			// The VIP event name is shared by Facebook, AppsFlyer and Firebase; Adjust uses its
			// own token.
			if (eventNameFB != "") {
				Bundle bundle = new Bundle();
				bundle.putString("role_id", roleId);
				bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
				GKManager.share().fbTrackEvent(getContext(), eventNameFB, bundle);

				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("role_id", roleId);
				eventValue.put("role_name", roleName);
				eventValue.put("idfa", PW_MainService.getInstance().getIDFA());

				// 打点
				GKManager.share().afTrackEvent(getContext(), eventNameFB, eventValue);
				
				if (eventNameADJ != "") {
					GKManager.share().adjustTrackEvent(getContext(), eventNameADJ, eventValue);
				}
				
				GKManager.share().firebaseTrackEvent(getContext(), eventNameFB, bundle);
			}
		} else if (eventType.equals("7")) { //金币变化事件设置
			Map<String, Object> eventValue = new HashMap<String, Object>();
			// eventData is used unchanged as the AppsFlyer and Facebook event name.
			String eventId = eventData;
			eventValue.put("role_id", roleId);
			eventValue.put("role_name", roleName);
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			
			// 打点
			GKManager.share().afTrackEvent(getContext(), eventId, eventValue);
			
			Bundle bundle = new Bundle();
			bundle.putString("role_id", roleId);
			bundle.putString("role_name", roleName);
			bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
			GKManager.share().fbTrackEvent(getContext(), eventId, bundle);
			
			eventValue.put("event", eventId);
			// Adjust receives a fixed token and gets the game's event name through the "event"
			// entry; Firebase always logs "balance" for this code.
			GKManager.share().adjustTrackEvent(getContext(), "jipacx", eventValue);
			GKManager.share().firebaseTrackEvent(getContext(), "balance", bundle);
		} else if (eventType.equals("89")) { //跳转fb事件
			Map<String, Object> eventValue = new HashMap<String, Object>();
			// Only the IDFA is attached; role fields are not sent for this code.
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			
			// 打点
			GKManager.share().afTrackEvent(getContext(), "af_jump_fb", eventValue);
		} else if (eventType.equals("999")) { //SDK跟踪
			// eventData is "key=value&key=value". Pairs without '=' are skipped, a later eventId
			// overrides an earlier one, and text after a second '=' is dropped. For example
			// "a=1&eventId=1004" yields "1004".
			String extInfo = eventData;
			// Empty or null eventData ends the call with no event sent.
			if (TextUtils.isEmpty(extInfo)) {
				return;
			}
			String[] propArray = extInfo.split("&");
			if (propArray == null) {
				return;
			}
			if (propArray.length == 0) {
				return;
			}
			String eventId = "";
			for (String s : propArray) {
				// Empty pieces, such as the one between "&&", are skipped.
				if (TextUtils.isEmpty(s)) {
					continue;
				}
				String[] values = s.split("=");
				if (values == null) {
					continue;
				}
				// A piece with no '=' or nothing after it, e.g. "eventId=", splits to fewer than
				// two parts and is ignored.
				if (values.length < 2) {
					continue;
				}
				String key = values[0];
				if ("eventId".equals(key)) {
					eventId = values[1];
				}
			}
			
			// Without an eventId nothing is built or sent.
			if (TextUtils.isEmpty(eventId)) {
				return;
			}
			
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("role_id", roleId);
			eventValue.put("role_name", roleName);
			eventValue.put("idfa", PW_MainService.getInstance().getIDFA());
			
			Bundle bundle = new Bundle();
			bundle.putString("role_id", roleId);
			bundle.putString("role_name", roleName);
			bundle.putString("idfa", PW_MainService.getInstance().getIDFA());
			
			// Only the ids 1003, 1004, 1011 and 1405 are tracked, each with two Adjust tokens and
			// one named event on each of the other three networks. Any other id has already built
			// its payloads but sends nothing.
			if ("1003".equals(eventId)) {
				GKManager.share().adjustTrackEvent(getContext(), "i6i9qu", eventValue);
				GKManager.share().adjustTrackEvent(getContext(), "3pkvcg", eventValue);
				GKManager.share().firebaseTrackEvent(getContext(), "begin_hotfix", bundle);
				GKManager.share().fbTrackEvent(getContext(), "begin_hotfix", bundle);
				GKManager.share().afTrackEvent(getContext(), "begin_hotfix", eventValue);
			} else if ("1004".equals(eventId)) {
				GKManager.share().adjustTrackEvent(getContext(), "i0leu0", eventValue);
				GKManager.share().adjustTrackEvent(getContext(), "tlgf1m", eventValue);
				GKManager.share().firebaseTrackEvent(getContext(), "hotfix_complete", bundle);
				GKManager.share().fbTrackEvent(getContext(), "hotfix_complete", bundle);
				GKManager.share().afTrackEvent(getContext(), "hotfix_complete", eventValue);
			} else if ("1011".equals(eventId)) {
				GKManager.share().adjustTrackEvent(getContext(), "el6ymt", eventValue);
				GKManager.share().adjustTrackEvent(getContext(), "4cpbwn", eventValue);
				GKManager.share().firebaseTrackEvent(getContext(), "story_opening", bundle);
				GKManager.share().fbTrackEvent(getContext(), "story_opening", bundle);
				GKManager.share().afTrackEvent(getContext(), "story_opening", eventValue);
			} else if ("1405".equals(eventId)) {
				GKManager.share().adjustTrackEvent(getContext(), "sggujc", eventValue);
				GKManager.share().adjustTrackEvent(getContext(), "bcdyxq", eventValue);
				GKManager.share().firebaseTrackEvent(getContext(), "guide_pick", bundle);
				// For 1405, Facebook and AppsFlyer get their standard tutorial-completion event
				// names, while Firebase gets "guide_pick".
				GKManager.share().fbTrackEvent(getContext(), "fb_mobile_tutorial_completion", bundle);
				GKManager.share().afTrackEvent(getContext(), "af_tutorial_completion", eventValue);
			}
		}
    }
	
	/**
	 * Calls the global Lua function quitUserFromSDK instead of a stored handle; startLogout uses
	 * it for both outcomes of logout, so the game drops the user either way.
	 */
	public void quitGameSDKSuccess() {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
		    public void run() {
		    	String output = "";
		    	Log.e("SDKSelvodex", "SDK调用游戏quitUserFromSDK");
		    	Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("quitUserFromSDK", output);
		    }
		});
	}
	public void loginSDKSuccess(final String userToken,final String userName,final String userId) {
		// Lua reads a ';'-joined string with an empty fourth field; e.g. name "abc", token "tok1",
		// userId "" give "abc;tok1;;".
		final String output = userName+";"+userToken+";"+userId+";"+"";
		Log.e("PW_SDK","登陆回调lua"+loginCallbackId);

		// Set back to true after a successful login; startLogin sets it to false before login
		// begins.
		PermissionActivity.enableMultiWindow = true;

		Cocos2dxHelper.runOnGLThread(new Runnable() {
		    public void run() {
                // Lua is called on the GL thread, then the handle is released and reset so it is
                // used once.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginCallbackId, output);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(loginCallbackId);
                loginCallbackId = -1;
			}
		});
	}

	/**
	 * Reached from PW_PayInterface.checkPay and from the Google Pay success callback; Lua gets an
	 * empty string on success.
	 */
	public  void paySDKCheck() {
		String output = "充值成功－准备回调";
		Log.e("Lua msg", String.format("%s-%d",output,payCallbackId));
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(payCallbackId, "");
                Cocos2dxLuaJavaBridge.releaseLuaFunction(payCallbackId);
				payCallbackId = -1;
			}
		});
	}

	public  void shareWXSuccess() {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(shareCallbackId, "");
                Cocos2dxLuaJavaBridge.releaseLuaFunction(shareCallbackId);
				shareCallbackId = -1;
			}
		});
	}

	/**
	 * The handle is stored before the ad starts, so playADSuccess can find it when AppActivity
	 * reports the reward.
	 */
	public  void startPlayAD(int callbackId) {
		rewardADCallback = callbackId;
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppActivity appActivity = (AppActivity) Cocos2dxHelper.getActivity();
				appActivity.playRewardVideoAd();
			}
		});
	}

	public  void playADSuccess() {
		// Ignores an ad result when no Lua call is waiting, e.g. after the handle was already
		// used.
		if (rewardADCallback == -1){
			return;
		}
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(rewardADCallback, "");
				Cocos2dxLuaJavaBridge.releaseLuaFunction(rewardADCallback);
				rewardADCallback = -1;
			}
		});
	}

	/**
	 * Stores the handle, then logs in through GKManager on the UI thread; on success
	 * loginSDKSuccess answers Lua with the openId as name and the game token.
	 */
	public void startLogin(int callbackId) {
		Log.e("SDK", "开始调用sdk登录...");
		PermissionActivity.enableMultiWindow = false;
		loginCallbackId = callbackId;
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
	        public void run() {
				// 获取IDFA
				String idfa = PW_MainService.getInstance().getIDFA();
				// The IDFA is copied only when non-empty, so an earlier value on GKManager is kept
				// if PW_MainService has none.
				if (!TextUtils.isEmpty(idfa)) {
					GKManager.share().idfa = idfa;
				}
				GKManager.share().login(Cocos2dxHelper.getActivity(), new GKManager.GKManagerLoginCallback() {
					@Override
					public void onSuccess(GKUserInfo userInfo) {
						loginSDKSuccess(userInfo.gameToken,userInfo.openId,"");
					}

					@Override
					public void onFailed(String platform, String reason) {
						// On failure Lua is not called and loginCallbackId stays set; the user
						// sees the reason in a toast, and the failure goes to all four networks.
						Toast.makeText(Cocos2dxHelper.getActivity(), reason, Toast.LENGTH_SHORT).show();
						
						// 打点
						Map<String, Object> eventValue = new HashMap<String, Object>();
						eventValue.put("platform", platform);
						eventValue.put("reason", reason);
						Bundle bundle = new Bundle();
						bundle.putString("platform", platform);
						bundle.putString("reason", reason);
						GKManager.share().adjustTrackEvent(getContext(), "wv1ezs", eventValue);
						GKManager.share().fbTrackEvent(getContext(), "login_failed", bundle);
						GKManager.share().afTrackEvent(getContext(), "login_failed", eventValue);
						GKManager.share().firebaseTrackEvent(getContext(), "login_failed", bundle);
					}
				});
			}
		});
	}

	/**
	 * Lua hears about logout through quitGameSDKSuccess, not through callbackId, on success and on
	 * failure alike.
	 */
	public  void startLogout(int callbackId) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				GKManager.share().logout(Cocos2dxHelper.getActivity(), new GKManager.GKManagerLogoutCallback() {
					@Override
					public void onSuccess() {
						quitGameSDKSuccess();
					}

					@Override
					public void onFailed(String msg) {
						Log.e("logout failed", msg);
						quitGameSDKSuccess();
					}
				});
			}
		});
	}

	/**
	 * Keeps the server id and name on the instance; the id is also logged.
	 */
	private void setSDKServerId(String serverId, String serverName) {
		String msg = String.format("serverId:%s",serverId);
		Log.e("SDKefun",msg);
		this.serverId = serverId;
		this.serverName = serverName;
	}

	/**
	 * Registers a PW_MainService pay callback, then builds a GKOrderInfo and starts Google Pay on
	 * the UI thread. Either success path ends in paySDKCheck.
	 */
	public  void paySDK(int callBackId, final String PaymentCode, final String cpToken, final String productId, final String productName, final String productDesc, final String buyPrice, final String ext) {
		payCallbackId = callBackId;
		PW_MainService.getInstance().setPayCallback(new PW_PayInterface() {
			@Override
			public void cancelPay(String AppClientID) {

			}
			@Override
			public void checkPay(String ext) {
				paySDKCheck();
			}
		});
		// Split before posting; e.g. ext "tok;r1;12;Hero" gives token "tok", role id "r1", level
		// "12" and name "Hero". With fewer than four parts the runnable throws
		// ArrayIndexOutOfBoundsException, and a null ext throws here.
		final String[] params = ext.split(";");
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// This local, taken from ext, hides the cpToken parameter inside run.
				final String cpToken = params[0];

				GKOrderInfo orderInfo = new GKOrderInfo();
				orderInfo.product_id = productId;
				orderInfo.product_order_no = PaymentCode;
				orderInfo.total = buyPrice;
				orderInfo.subject = "1"; //应用标签
				orderInfo.game_area = "1"; //游戏大区(分区ID)
				orderInfo.game_level = params[2]; //游戏等级
				orderInfo.game_role_id = params[1]; //游戏角色唯一ID
				orderInfo.game_role_name = params[3]; //游戏角色名
				orderInfo.quantity = "1";//货币数量
				// 获取IDFA
				String idfa = PW_MainService.getInstance().getIDFA();
				if (!TextUtils.isEmpty(idfa)) {
					GKManager.share().idfa = PW_MainService.getInstance().getIDFA();
				}
				// Only a failure is tracked, under the "google" platform; Lua is not told about it
				// and payCallbackId stays set.
				GKManager.share().googlePay(Cocos2dxHelper.getActivity(), orderInfo, new GKManager.GKManagerPayCallback() {
					@Override
					public void onSuccess(String msg) {
						Log.e("google pay success", msg);
						paySDKCheck();
					}
					@Override
					public void onFailed(String msg) {
						Log.e("google pay failed", msg);

						// 打点
						Map<String, Object> eventValue = new HashMap<String, Object>();
						eventValue.put("platform", "google");
						eventValue.put("reason", msg);
						Bundle bundle = new Bundle();
						bundle.putString("platform", "google");
						bundle.putString("reason", msg);
						GKManager.share().adjustTrackEvent(getContext(), "x4ajmw", eventValue);
						GKManager.share().fbTrackEvent(getContext(), "pay_failed", bundle);
						GKManager.share().afTrackEvent(getContext(), "pay_failed", eventValue);
						GKManager.share().firebaseTrackEvent(getContext(), "pay_failed", bundle);
					}
				});
			}
		});
	}

	/**
	 * Stores the handle and sends url and imagePath to PW_FacebookService; title and description
	 * are not put in the map.
	 */
	public  void shareFaceBook(int callBackId,String url,String title,String description,String imagePath) {
		shareCallbackId = callBackId;
		final Map shareInfo = new IdentityHashMap<>();
		shareInfo.put("Url", url);
		shareInfo.put("path",imagePath);
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Without an image path a link share is made, otherwise an image share. Only
				// success calls Lua back; a failure leaves the handle stored.
				if(TextUtils.isEmpty(imagePath)){
					PW_FacebookService.getInstance().share(shareInfo, new PW_ShareInterface() {

						@Override
						public void shareSuccess() {
							shareWXSuccess();
						}

						@Override
						public void shareFail() {
						}
					});
				}else{
					PW_FacebookService.getInstance().shareImage(shareInfo, new PW_ShareInterface() {

						@Override
						public void shareSuccess() {
							shareWXSuccess();
						}

						@Override
						public void shareFail() {
						}
					});
				}
			}
		});
	}
	/**
	 * Stores the handle, then asks AppActivity on the UI thread to start scanning; the result
	 * comes back through scanQrCodeActionCallback.
	 */
	public void scanQrCodeAction(int callBackId){
		qrCodeCallback = callBackId;
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppActivity appActivity = (AppActivity) Cocos2dxHelper.getActivity();
				appActivity.qrCodeAction();
			}
		});
	}
	
	/**
	 * Passes the scanned text to the stored Lua handle on the GL thread, then releases it.
	 */
	public  void scanQrCodeActionCallback(String qrCode){
		Log.e("PW_SDK","扫码回调lua");
		Cocos2dxHelper.runOnGLThread(new Runnable() {
		    public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(qrCodeCallback, qrCode);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(qrCodeCallback);
                qrCodeCallback = -1;
		    }
		});
	}
	
	/**
	 * Created on first use and reused by every static entry point, so all handles and the context
	 * live on this one object.
	 */
	public static SDKSelvoDex getInstance() {
		if(_instance == null){
			_instance = new SDKSelvoDex();
		}
		return _instance;
	}
	
	/**
	 * context must be an Activity, because initSDK receives it through a cast. Only the login and
	 * pay handles are reset to -1 here.
	 */
	public void init(Context context) {
		this.context = context;
		loginCallbackId = -1;
		payCallbackId = -1;

		// The pack id comes from MyApplication.getGamePackId() and replaces the default of 0
		// before initSDK reads it.
		game_pack_id = MyApplication.getGamePackId();
		
		PW_MainService.getInstance().initSDK((Activity)context, game_id, game_pack_id, client_screct);
		PW_MainService.getInstance().setDebug(false);
	}

	public Context getContext() {
		return context;
	}
	
	public void onDestroy() {
		
	}


	/**
	 * Returns false for a null context; otherwise true only when the current configuration reports
	 * landscape orientation.
	 */
	protected boolean getLandscape(Context context) {
		boolean mIsLandscape = false;

		if (null == context) {
			return mIsLandscape;
		}
		Configuration cfg = context.getResources().getConfiguration();
		mIsLandscape = (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation);
		return mIsLandscape;
	}
}
