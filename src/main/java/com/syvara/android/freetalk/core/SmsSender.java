/*
 * Sends SMS through Android's SmsManager and tracks each message with two one-shot broadcast
 * receivers: one for sent reports and one for delivery reports. Each receiver listens on an action
 * unique to that send, so parallel sends do not mix. A receiver counts down the parts, unregisters
 * itself after the last one and then notifies. checkUserNumber uses sendSMS to text a verification
 * code and keeps every code issued, which AL.checkUserSMSReceived later looks for.
 */
package com.syvara.android.freetalk.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.syvara.android.freetalk.R;

import java.util.ArrayList;

import org.apache.common.SMSCallBack;
import org.dorvovik.ads.Utils;

/**
 * Sends texts by the phone's own SMS.
 */
public class SmsSender {

	/**
	 * Sends text to number, in parts when long. The callback (if any) hears once whether every part
	 * was sent (delivered false), then once whether every part was delivered (delivered true).
	 * Unless silent, the user is told whether it was sent. No caller sets the other flags or the
	 * last argument, and they do nothing.
	 */
	public static void sendSMS(String number, String text, boolean flag1, SMSCallBack callBack, boolean silent, boolean flag2,
			boolean flag3, Object extra) {
		// Helper.appContext must already be set. The receivers are registered on the application
		// context, not on a screen.
		Context context = Helper.appContext.getApplicationContext();
		SmsManager sms = SmsManager.getDefault();
		// The first element of calculateLength is the number of SMS parts the text needs. A text
		// that fits in one part goes as a single message; a 200-character plain text needs 2 parts
		// and is divided.
		ArrayList<String> parts = SmsMessage.calculateLength(text, false)[0] == 1 ? null : sms.divideMessage(text);
		int count = parts == null ? 1 : parts.size();
		// The number plus nanoTime makes each send's action names unique, so its receivers hear
		// only their own reports.
		String id = number + System.nanoTime();
		PendingIntent sent = report(context, "SMS_SENT" + id, count, false, callBack, number, silent);
		// The delivery receiver is always silent; only the sent result is shown to the user.
		PendingIntent delivered = report(context, "SMS_DELIVERED" + id, count, true, callBack, number, true);
		if (parts == null) {
			sms.sendTextMessage(number, null, text, sent, delivered);
		} else {
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			// The same PendingIntent is repeated for every part, so all the parts' reports reach
			// one receiver, which counts them.
			for (int i = 0; i < count; i++) {
				sentIntents.add(sent);
				deliveryIntents.add(delivered);
			}
			sms.sendMultipartTextMessage(number, null, parts, sentIntents, deliveryIntents);
		}
	}

	/** A broadcast for action that, once all parts have reported, tells the callback and the user. */
	private static PendingIntent report(final Context context, final String action, final int parts, final boolean delivery,
			final SMSCallBack callBack, final String number, final boolean silent) {
		context.registerReceiver(new BroadcastReceiver() {
			// Counts down from the number of parts; only the report that brings it to zero acts.
			int left = parts;
			boolean ok = true;

			@Override
			public void onReceive(Context c, Intent intent) {
				// One failed part makes the whole result a failure.
				ok = ok && getResultCode() == Activity.RESULT_OK;
				if (--left > 0) {
					return;
				}
				context.unregisterReceiver(this);
				if (!silent) {
					Utils.toastAndLog(ok ? R.string.sms_sent : R.string.sms_not_sent);
				}
				if (callBack != null) {
					// For sent reports, delivered is always false. For delivery reports, it is
					// true only when every part was delivered.
					callBack.finshed(ok, delivery && ok, number);
				}
			}
		}, new IntentFilter(action));
		// Request code 0 is shared, but the distinct action keeps each PendingIntent separate.
		return PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
	}

	/** Texts a new code to the user's own number and keeps it with the codes sent before. */
	public static void checkUserNumber(Context context, String number) {
		String code = Helper.randomNumber();
		String codes = AppSettings.CHK_USER_NUMBER_CODES.stringValue();
		// Codes accumulate comma-separated, such as "1234" and then "1234,5678", so any earlier
		// code still matches when the inbox is scanned.
		AppSettings.CHK_USER_NUMBER_CODES.store(codes == null ? code : codes + "," + code);
		sendSMS(number, context.getString(R.string.check_code_sms, code), false, null, false, false, false, null);
		Helper.showAlertInfo(R.string.check_code_sent);
	}
}
