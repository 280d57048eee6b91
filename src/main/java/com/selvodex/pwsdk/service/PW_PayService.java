/*
 * Starts an in-game purchase either on a web payment page or through Google Play, and tells the
 * server to deliver Google Play purchases. pay saves the order and product ids and picks the route
 * from PW_MainService.paymentType. On the Google route the SDK first gets an order id from
 * "payment/order" and then opens PW_GooglePayActivity. On the web route it builds payUrl as a
 * query string and opens PW_PayWebActivity. googlePayNotify later posts the purchase data and
 * signature to "payment/googleNotify" and answers through a PW_ConsumeInterface, while cancelPay
 * and checkPay pass the last cpOrderId to the listener set by setPayCallback.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Intent;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.pay.PW_ConsumeInterface;
import com.selvodex.pwsdk.pay.PW_GooglePayActivity;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.pay.PW_PayWebActivity;
import com.selvodex.pwsdk.util.PW_Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PW_PayService {
	//WEB
	//Google Play

	private static PW_PayService _instance = null;
	
	/**
	 * Copied from PW_MainService only when the instance is created, so a later change to
	 * PW_MainService.mainUrl does not reach this class.
	 */
	private String mainUrl = "";
	/**
	 * Null until setPayCallback is called, and while null, cancelPay and checkPay do nothing.
	 */
	private PW_PayInterface payInterface;
	/**
	 * Empty until the first web-route pay call; after that it holds the address from the most
	 * recent one.
	 */
	private String payUrl = "";
	/**
	 * Each pay call overwrites this, so cancelPay and checkPay always refer to the latest
	 * purchase.
	 */
	private String cpOrderId;
	private String productId;
	/**
	 * Set only when a "payment/order" reply succeeds, before PW_GooglePayActivity is opened.
	 */
	private String sdkOrderId;
	
	/**
	 * Cleared at the start of every Google Play purchase; this class never adds to it.
	 */
	public List<String> mPayResultList = new ArrayList<String>();

	public static PW_PayService getInstance(){
		if(_instance==null){
			_instance = new PW_PayService();
			_instance.mainUrl = PW_MainService.getInstance().mainUrl;
		}
		return _instance;
	}
	
	public void init() {
	}
	

	/**
	 * 用户点击跳到充值接口
	 * @param cpOrderId 		游戏商网页支付平台订单号
	 * @param roleId			用户角色ID
	 * @param roleName			用户角色名
	 * @param roleLevel			用户角色等级
	 * @param serverId			用户所在服务器编号
	 * @param productId			商品ID
	 * @param rechargeId		商品编号
	 * @param productName		商品名称
	 * @param notifyUrl			CP接受通知URL
	 */
	public void pay(String cpOrderId, String roleId, String roleName, int roleLevel, String serverId, String productId, String rechargeId, String productName, String notifyUrl) {
		// Both fields are saved before the route is chosen, so either route's cancel or check
		// reports this order.
		this.cpOrderId = cpOrderId;
		this.productId = productId;
		List<String> paymentType = PW_MainService.getInstance().paymentType;
		// 未配置支付方式或只有google时走google支付
		if(paymentType==null || (paymentType.size()==1 && paymentType.get(0).equalsIgnoreCase("google"))){
			googlePayAction(cpOrderId, roleId, roleName, roleLevel, serverId, productId, rechargeId, productName, notifyUrl);
			return;
		}
		
		//游戏编号
		int game_id = PW_MainService.getInstance().getGame_id();
		//渠道编号
		int game_pack_id = PW_MainService.getInstance().getGame_pack_id();
		//信息签名
		String client_screct = PW_MainService.getInstance().getClient_screct();
		//用户token
		String token = PW_MainService.getInstance().getPwUserInfo().getToken();

		try {
			// Only productName and roleName are URL-encoded, so the other values must not contain
			// '&', '=' or spaces. If encoding fails, the raw names are kept.
			productName = URLEncoder.encode(productName, "utf-8");
			roleName = URLEncoder.encode(roleName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The web page lives at mainUrl itself, while the Google route appends "payment/order";
		// with cpOrderId "A1" and roleLevel 5 this yields mainUrl +
		// "?cp_order_id=A1&...&role_level=5&...".
		payUrl = mainUrl + "?cp_order_id=" + cpOrderId +
				"&role_id="+roleId+
				"&role_name="+roleName+
				"&role_level="+roleLevel+
				"&server_id="+serverId+
				"&product_id="+productId+
				"&recharge_id="+rechargeId+
				"&product_name="+productName+
				"&notify_url="+notifyUrl+
				"&game_id="+game_id+
				"&game_pack_id="+game_pack_id+
				"&client_screct="+client_screct+
				"&token="+token;

		// startActivity is posted to the UI thread, so pay may be called from any thread,
		// including an OkHttp callback.
		final Activity context = PW_MainService.getInstance().getActivity();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, PW_PayWebActivity.class);
				// The intent carries no extras, so the address is available only through
				// getPayUrl.
				context.startActivity(intent);
			}
		});
	}

	public String getPayUrl() {
		return payUrl;
	}

	/**
	 * 设置web回调接口
	 * @param payInterface
	 */
	public void setPayCallback(PW_PayInterface payInterface) {
		this.payInterface = payInterface;
	}
	
	public void cancelPay() {
		if(payInterface!=null){
			// Reports the cpOrderId of the most recent pay call.
			payInterface.cancelPay(cpOrderId);
		}
	}
	
	public void checkPay() {
		if(payInterface!=null){
			payInterface.checkPay(cpOrderId);
		}
	}
	
	/**
	 * 获取订单信息
	 * @param cpOrderId
	 * @param roleId
	 * @param roleName
	 * @param roleLevel
	 * @param serverId
	 * @param productId
	 * @param rechargeId
	 * @param productName
	 * @param notifyUrl
	 */
	public void googlePayAction(String cpOrderId, String roleId, String roleName, int roleLevel, String serverId, String productId, String rechargeId, String productName, String notifyUrl) {
		// Reset before the order request so that entries from an earlier purchase do not remain.
		mPayResultList.clear();
		getPayOrderId(cpOrderId, roleId, roleName, roleLevel, serverId, productId, rechargeId, productName, notifyUrl);
	}
	
	/**
	 * 获取订单信息
	 * @param cpOrderId
	 * @param roleId
	 * @param roleName
	 * @param roleLevel
	 * @param serverId
	 * @param productId
	 * @param rechargeId
	 * @param productName
	 * @param notifyUrl
	 */
	private void getPayOrderId(final String cpOrderId, final String roleId, final String roleName, final int roleLevel, final String serverId, final String productId, final String rechargeId, final String productName, final String notifyUrl) {
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		params.put("server_id", serverId);
		params.put("product_id", productId);
		params.put("recharge_id", rechargeId);
		params.put("product_name", productName);
		params.put("notify_url", notifyUrl);
		// "ext" is always sent empty and "pay_channel" is always "google" on this route.
		params.put("ext", "");
		params.put("role_level", ""+roleLevel);
		params.put("role_name", roleName);
		params.put("role_id", roleId);
		params.put("cp_order_id", cpOrderId);
		params.put("pay_channel", "google");
		// Unlike the notify call, this uses the two-argument getRequestBody with true.
		RequestBody formBody = PW_Util.getRequestBody(params, true);
		final Request request = new Request.Builder().url(mainUrl  + "payment/order").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Every failure path here (network error, an err other than 200, an unreadable
				// reply) shows a toast and calls cancelPay, which reaches the web listener only if
				// one was set.
				PW_MainService.getInstance().showToastMessage(R.string.pw_pay_getorder_fail);
				cancelPay();
			}
			@Override
			public void onResponse(Call call, Response response) {
				try {
					String result = response.body().string();
					JSONObject jsonObject = new JSONObject(result);
					int err = jsonObject.getInt("err");
					if(err==200){
						//////////订单获取成功///////////////////////
						sdkOrderId = jsonObject.getJSONObject("c").getString("order_id");
						startGooglePay();
					}else{
						String msg = jsonObject.getString("msg");
						// The server's msg is passed along with the pw_pay_getorder_fail2 string.
						PW_MainService.getInstance().showToastMessage(R.string.pw_pay_getorder_fail2, msg);
						cancelPay();
					}
				} catch (Exception e) {
					PW_MainService.getInstance().showToastMessage(R.string.pw_pay_getorder_fail);
					cancelPay();
				}
			}
		});
	}
	
	/**
	 * 发起google play支付
	 */
	private void startGooglePay() {
		PW_Util.printMsg("PW_PayService", "下单成功:" + sdkOrderId);
		// Posted to the UI thread because this runs inside the OkHttp callback.
		final Activity context = PW_MainService.getInstance().getActivity();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, PW_GooglePayActivity.class);
				context.startActivity(intent);
			}
		});
	}
	
	/**
	 * 谷歌支付并通知服务器发货
	 * 
	 * @param orderId SDK服生成的订单号
	 * @param inappData 谷歌支付生成的订单数据
	 * @param signature 谷歌支付生成的验证签名
	 */
	public void googlePayNotify(final String orderId, String inappData, String signature, final PW_ConsumeInterface consumeInterface) {
		// consumeInterface.success is called only when err is 200; failed is called on a network
		// error, on any other err and on an unreadable reply.
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Map<String, String> params = new HashMap<String, String>();
		params.put("inapp_data", inappData);
		params.put("signature", signature);
		params.put("order_id", orderId);
		RequestBody formBody = PW_Util.getRequestBody(params);
		// The SDK order id, purchase data and signature go to the delivery endpoint in a plain
		// form body.
		final Request request = new Request.Builder().url(mainUrl  + "payment/googleNotify").post(formBody).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				PW_MainService.getInstance().showToastMessage(R.string.pw_pay_thingfail);
				consumeInterface.failed();
			}
			@Override
			public void onResponse(Call call, Response response) {
				try {
					String result = response.body().string();
					JSONObject jsonObject = new JSONObject(result);
					int err = jsonObject.getInt("err");
					if(err==200){
						PW_Util.printMsg("发货成功");
						consumeInterface.success();
					}else{
						PW_Util.printMsg("发货失败");
						String msg = jsonObject.getString("msg");
						// A missing "msg" throws, which falls to the catch and shows the generic
						// pw_pay_thingfail toast instead.
						PW_MainService.getInstance().showToastMessage(R.string.pw_pay_thingfail2, msg);
						PW_Util.printMsg(msg);
						consumeInterface.failed();
					}
				} catch (Exception e) {
					PW_MainService.getInstance().showToastMessage(R.string.pw_pay_thingfail);
					consumeInterface.failed();
				}
			}
		});
	}

	public String getProductId() {
		return productId;
	}
	
	public String getSdkOrderId() {
		return sdkOrderId;
	}
}
