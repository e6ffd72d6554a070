/*
 * Core actions over static state shared with SplashScreen and NewHomeActivity. A voice message
 * takes two HTTP steps. sendRequest uploads the recording and gets back an id, then texts the link
 * by the phone's SMS or through sendByServer. sendByServer walks the list of server APIs and moves
 * on when one answers KO. getSMSApiState fetches that list and extractApiResult parses it into
 * SplashScreen's fields, which must be filled before sendByServer runs. The own-number check opens
 * MyNumberSMSActivity and later scans the inbox for a sent code. showAds and getFirstAd apply the
 * ad rules.
 */
package com.syvara.android.freetalk.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.syvara.android.freetalk.NewHomeActivity;
import com.syvara.android.freetalk.R;
import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.contacts.ContactsListActivity;
import com.syvara.android.freetalk.contacts.MyNumberSMSActivity;

import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.common.HttpPostAsync;
import org.apache.common.HttpPostCallBack;
import org.dorvovik.ads.Ad;
import org.dorvovik.ads.Utils;

/**
 * The app's actions: sending a voice message, the SMS APIs' state, the own-number check and the
 * ads' rules.
 */
public class AL {

	/** File name of the recording to send, in VoiceMessageActivity's folder. */
	public static String currentAudio;
	/**
	 * Set true after a server send succeeds; nothing in this class sets it back to false.
	 */
	public static boolean hasCredit;

	/**
	 * Uploads the recording, then texts its link to "to": mode 1 by the phone's SMS, mode 0 by the
	 * server. The pending request is cleared first, so the next resume does not send it again.
	 */
	public static void sendRequest(final String to, final String from, final int mode) {
		NewHomeActivity.sendRequested = false;
		// The chosen number is dropped too; "to" already holds it.
		NewHomeActivity.selectedContactNumber = null;
		Map<String, String> map = new HashMap<String, String>();
		map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
		map.put("DEVICE_ID", AppSettings.$DEVICE_ID.stringValue());
		// The whole recording is read into memory and sent Base64-encoded as one form field. A
		// missing file or a read error tells the user it was not sent and returns before any
		// request is made.
		try {
			RandomAccessFile file = new RandomAccessFile(Utils.getAppFolder() + "/" + currentAudio, "r");
			byte[] bytes = new byte[(int) file.length()];
			file.readFully(bytes);
			file.close();
			map.put("FILE", Base64.encodeToString(bytes, Base64.NO_WRAP));
		} catch (Exception e) {
			e.printStackTrace();
			Utils.toastAndLog(R.string.sms_not_sent);
			return;
		}
		new HttpPostAsync(new HttpPostCallBack() {
			public void finshed(String response, Object... params) {
				// The upload answers "OK|" followed by the file's id. For example, "OK|abc" gives
				// the link AUDIO_URL + "abc". Any other reply, or none, counts as a failure.
				if (response == null || !response.trim().startsWith("OK|")) {
					Utils.toastAndLog(R.string.sms_not_sent);
					return;
				}
				// Needs Helper.appContext to be a live screen when the reply arrives.
				String text = Helper.appContext.getString(R.string.voice_sms_text, AppSetting.AUDIO_URL.stringValue() + response.trim().substring(3));
				if (mode == 1) {
					SmsSender.sendSMS(to, text, false, null, false, false, false, null);
				} else {
					sendByServer(to, from, text);
				}
			}
		}, AppSetting.FILE_UPLOAD_URL.stringValue(), map).execute();
	}

	/**
	 * Sends by the first API of the state's list that has not answered "KO": the best APIs while
	 * extra credit is left, else the normal ones.
	 */
	private static void sendByServer(final String to, final String from, final String text) {
		// Recomputed on each retry. The captured copy decides which index a KO answer advances.
		final boolean best = AppSettings.SMS_EXTRA.intValue() > 0;
		// The list is a comma-separated string of indexes into AppConstants.APIS, such as "2,0,3".
		// The index field counts how many of them have answered KO so far.
		String[] apis = (best ? SplashScreen.smsBestApis : SplashScreen.smsNormalApis).split(",");
		int index = best ? SplashScreen.smsBestIndex : SplashScreen.smsNormalIndex;
		// Once every API in the list has answered KO, the index has run past the end, and the send
		// fails without a request.
		if (index >= apis.length) {
			Utils.toastAndLog(R.string.sms_not_sent);
			return;
		}
		// With the list "2,0,3" and index 1, the API sent is AppConstants.APIS[0].
		final String api = AppConstants.APIS[Integer.parseInt(apis[index].trim())];
		Map<String, String> map = new HashMap<String, String>();
		map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
		map.put("DEVICE_ID", AppSettings.$DEVICE_ID.stringValue());
		map.put("TO", to);
		map.put("FROM", from);
		map.put("TEXT", text);
		map.put("API", api);
		map.put("FLASH", String.valueOf(SplashScreen.smsFlashMode));
		map.put("EXTRA", String.valueOf(AppSettings.SMS_EXTRA.intValue()));
		new HttpPostAsync(new HttpPostCallBack() {
			public void finshed(String response, Object... params) {
				String answer = response == null ? "" : response.trim();
				// A KO moves the shared index past this API and tries the next one at once. A
				// later send also starts after it, because the index is not reset here.
				if (answer.equals("KO")) {
					SplashScreen.smsApiLastKO = api;
					if (best) {
						SplashScreen.smsBestIndex++;
					} else {
						SplashScreen.smsNormalIndex++;
					}
					sendByServer(to, from, text);
				} else if (answer.equals("NO_CREDIT")) {
					AppSettings.NO_CREDIT.store(true);
					Helper.showNoCreditMessage();
				} else if (answer.equals("OK")) {
					hasCredit = true;
					// Each successful send on a best API uses one unit of extra credit. When it
					// reaches zero, the next send uses the normal list.
					if (best) {
						AppSettings.SMS_EXTRA.store(AppSettings.SMS_EXTRA.intValue() - 1);
					}
					Utils.toastAndLog(R.string.sms_sent);
				} else {
					Utils.toastAndLog(R.string.sms_not_sent);
				}
			}
		}, AppSetting.URL_SMS_API.stringValue(), map).execute();
	}

	/** Reads a state "N:<normal API indexes>;B:<best API indexes>;F:<1 for flash SMS>". */
	public static void extractApiResult(String state) {
		// For "N:0,1;B:2;F:1" the fields become "0,1", "2" and true. A missing key leaves its list
		// null and flash false.
		Map<String, String> map = Utils.toMap(state);
		SplashScreen.smsNormalApis = map.get("N");
		SplashScreen.smsBestApis = map.get("B");
		SplashScreen.smsFlashMode = "1".equals(map.get("F"));
	}

	/**
	 * Asks the server which SMS APIs can send. A reply starting "N:" is stored in
	 * LAST_SMS_API_STATE and also parsed at once; any other reply keeps the previous state.
	 */
	public static void getSMSApiState() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
		map.put("DEVICE_ID", AppSettings.$DEVICE_ID.stringValue());
		new HttpPostAsync(new HttpPostCallBack() {
			public void finshed(String response, Object... params) {
				if (response != null && response.trim().startsWith("N:")) {
					AppSettings.LAST_SMS_API_STATE.store(response.trim());
					extractApiResult(response.trim());
				}
			}
		}, AppSetting.URL_SMS_CAN_SEND.stringValue(), map).execute();
	}

	/**
	 * Opens MyNumberSMSActivity for a result under code 3456, from the activity that
	 * Helper.currentActivity returns.
	 */
	public static void checUserNumber() {
		Helper.currentActivity().startActivityForResult(new Intent(Helper.appContext, MyNumberSMSActivity.class), 3456);
	}

	/**
	 * Looks for a code sent to the own number in the phone's received SMS: found, the user goes on
	 * to the contacts; not found, the user can have a code sent again.
	 */
	public static void checkUserSMSReceived() {
		boolean found = false;
		// Only the body column of the inbox is read. A null cursor counts as not found.
		Cursor cursor = Helper.appContext.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[] { "body" }, null, null, null);
		// Stops after the first message that contains any stored code. With codes "1234,5678", a
		// body containing "5678" matches. The codes are re-read for every message.
		while (cursor != null && !found && cursor.moveToNext()) {
			for (String code : AppSettings.CHK_USER_NUMBER_CODES.stringValue().split(",")) {
				found = found || cursor.getString(0).contains(code);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (found) {
			// Marks the check done before leaving, then opens the number picker under code 5656.
			AppSettings.CHK_USER_DONE.store(true);
			Helper.currentActivity().startActivityForResult(new Intent(Helper.appContext, ContactsListActivity.class), 5656);
		} else {
			Helper.showAlertDialog(null, Helper.appContext.getString(R.string.check_code_missing), Helper.appContext.getString(R.string.check_code_again),
					Helper.appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Tapping OK opens the own-number screen again, where a new code can
							// be sent.
							checUserNumber();
						}
					}, null);
		}
	}

	/**
	 * True when the first ad is on and the ads' global rules allow one now: at least globalFrequence
	 * launches and timeInterval hours since the last ad shown.
	 */
	public static boolean showAds() {
		// Example: with globalFrequence 3, the last ad at launch 5 and the current launch 8, the
		// launch rule passes. A timeInterval of 2 needs 7,200,000 ms since LAST_TIME. A
		// never-stored LAST_AD_LAUNCH or LAST_TIME reads as 0.
		return AppSetting.AD_SHOW_FIRST_AD.booleanValue() && AppSettings.NBR_LAUNCH.intValue() - AppSettings.LAST_AD_LAUNCH.intValue() >= SplashScreen.ADS.getGlobalFrequence()
				&& System.currentTimeMillis() - AppSettings.LAST_TIME.longValue() >= SplashScreen.ADS.getTimeInterval() * 3600000L;
	}

	public static Ad getFirstAd() {
		// Null when no first ad is valid for this launch; otherwise element 0 of the valid ones.
		Ad[] ads = Ad.getValidAds(SplashScreen.ADS.getFirstAds(), AppSettings.NBR_LAUNCH.intValue());
		return ads == null ? null : ads[0];
	}
}
