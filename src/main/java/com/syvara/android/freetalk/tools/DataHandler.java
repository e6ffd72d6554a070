/*
 * Builds one form post to URL_STORE_REMOTE with the app key, the device id and every stored
 * AppSettings entry whose name begins with "$". A reply beginning "OK" marks REGISTRED true. If
 * the reply goes on with "|", the rest is parsed as JSON into AdsBean and passed to
 * ContentLoader.load. Any other reply changes nothing.
 */
package com.syvara.android.freetalk.tools;

import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.core.AppSetting;
import com.syvara.android.freetalk.core.AppSettings;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.common.HttpPostAsync;
import org.apache.common.HttpPostCallBack;
import org.dorvovik.ads.AdsBean;
import org.dorvovik.ads.ContentLoader;

/**
 * Sends the user's data (every AppSettings value whose name starts with $) to the server. The answer, "OK"
 * and then "|" with the ads in JSON when it carries any, registers the device and hands the ads to
 * ContentLoader.
 */
public class DataHandler {

	public static void synchroniseData() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
		map.put("DEVICE_ID", AppSettings.$DEVICE_ID.stringValue());
		for (AppSettings setting : AppSettings.values()) {
			// Never-stored entries are left out rather than sent empty.
			if (setting.name().startsWith("$") && setting.exist()) {
				map.put(setting.name(), setting.stringValue());
			}
		}
		new HttpPostAsync(new HttpPostCallBack() {
			public void finshed(String response, Object... params) {
				// The reply is compared untrimmed, so any text before "OK" counts as a failure.
				if (response == null || !response.startsWith("OK")) {
					return;
				}
				AppSettings.REGISTRED.store(true);
				if (response.startsWith("OK|")) {
					ContentLoader.load(new Gson().fromJson(response.substring(3), AdsBean.class));
				}
			}
		}, AppSetting.URL_STORE_REMOTE.stringValue(), map).execute();
	}
}
