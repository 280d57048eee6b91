package com.selvodex.sdk;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lantalix.gksdk.GKManager;
import com.selvodex.pwsdk.service.PW_MainService;

/**
 * The game's Application, named in the manifest. It starts both SDKs before any activity runs.
 */
public class MyApplication extends Application {
	private static int game_pack_id = 0;

	private String app_id = "APP_ID_PLACEHOLDER";
	private String app_secret = "APP_SECRET_PLACEHOLDER";
	private boolean debug = false;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The pack id is the "game_pack_id" meta-data of the manifest's application.
			game_pack_id = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData.getInt("game_pack_id");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MyApplication", e.toString());
		}
		GKManager.share().init(this, app_id, app_secret, debug);
		PW_MainService.getInstance().applicationInit(this);
	}

	public static int getGamePackId() {
		return game_pack_id;
	}
}
