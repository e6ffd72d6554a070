/*
 * Sends a recorded voice message along the app's two paths. SMS-only texts a link to the uploaded
 * file. By server first checks the user's own number with a code sent by SMS, then has the backend
 * send through its SMS APIs. Helpers write fixed bytes into VoiceMessageActivity.outputFile in
 * place of a recording and drive the number pad. They return results to the waiting screen with
 * pause, onActivityResult and resume, as the system would. The @Before resets the statics and SMS
 * shadow that tests share.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syvara.android.freetalk.core.AppSettings;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

	/**
	 * Written as the recording; the SMS-only test fetches the uploaded link and compares its bytes
	 * with these.
	 */
	private static final byte[] MP3 = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 9, 1, 2, 3, 4, 5 };
	/**
	 * Indexed by digit, so KEYS[key - '0'] maps the characters '0' to '9' onto the pad's buttons.
	 */
	private static final int[] KEYS = { R.id.number_dial_0, R.id.number_dial_1, R.id.number_dial_2, R.id.number_dial_3, R.id.number_dial_4,
			R.id.number_dial_5, R.id.number_dial_6, R.id.number_dial_7, R.id.number_dial_8, R.id.number_dial_9 };

	@Before
	public void reset() {
		Backend.clear();
		NewHomeActivity.sendRequested = false;
		NewHomeActivity.selectedContactNumber = null;
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Stops the recording (its file holds MP3) and picks the normal voice. */
	private static VoiceChangeActivity record(Activity voiceMessage) throws Exception {
		voiceMessage.findViewById(R.id.audioStop).performClick();
		// Overwrites whatever the stop left in the file, so the upload sends exactly MP3.
		FileOutputStream out = new FileOutputStream(VoiceMessageActivity.outputFile);
		out.write(MP3);
		out.close();
		VoiceChangeActivity change = (VoiceChangeActivity) AppRun.next(voiceMessage);
		change.findViewById(R.id.audioNormal).performClick();
		return change;
	}

	/** Presses the pad's keys ('0'-'9', '<' back) on the screen from opened, and returns it. */
	private static Activity dial(Activity from, String keys) throws Exception {
		Activity pad = AppRun.next(from);
		for (char key : keys.toCharArray()) {
			// Any character other than '<' or a digit indexes outside KEYS and throws.
			pad.findViewById(key == '<' ? R.id.number_dial_back : KEYS[key - '0']).performClick();
		}
		return pad;
	}

	/** Presses ok on the pad, and comes back to the screen with the result of request. */
	private static void ok(Activity pad, Activity back, int request) throws Exception {
		pad.findViewById(R.id.number_dial_ok).performClick();
		back(back, request);
	}

	private static void back(Activity back, int request) throws Exception {
		// Lets the pad's finish and its posted work run before the result is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		// Pause before the result and resume after it: the order the system uses when a started
		// activity returns.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(back);
		shadowOf(back).callOnActivityResult(request, Activity.RESULT_OK, null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(back);
	}

	private static void sendByServer(VoiceChangeActivity change) {
		change.findViewById(R.id.action_send).performClick();
		// Item 1 of the send dialog chooses sending by server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
	}

	private static TextSmsParams sms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void smsOnlyTextsTheLinkOfTheUploadedRecording() throws Exception {
		VoiceChangeActivity change = record(AppRun.launch("Morocco"));
		change.findViewById(R.id.action_send).performClick();
		// 5656 is the request code passed back to the change screen for the pad's result.
		ok(dial(change, "12345678"), change, 5656);
		AppRun.waitUntil(() -> sms() != null);
		// Spaces are removed, and the address ends with the local number without its leading 0.
		assertTrue(sms().getDestinationAddress().replace(" ", "").endsWith("612345678"));
		String link = sms().getText().substring(sms().getText().indexOf("http://"));
		// Downloading the link gives back the written bytes, so the upload stored them unchanged.
		assertArrayEquals(MP3, new URL(link).openStream().readAllBytes());
		sms().getSentIntent().send(Activity.RESULT_OK);
		AppRun.waitUntil(() -> change.getString(R.string.sms_sent).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void byServerTheOwnNumberIsCheckedThenDownApisAreSkippedUntilNoCredit() throws Exception {
		AppRun.configure("MODE_SMS_ONLY", "false");
		Activity home = AppRun.launch("Morocco");
		home.findViewById(R.id.home_voice).performClick();
		VoiceChangeActivity change = record(AppRun.next(home));
		sendByServer(change);
		// The own number 0611111110, asked for the first time sending by server is chosen.
		Activity own = dial(change, "11111110");
		own.findViewById(R.id.number_dial_ok).performClick();
		// Send: the confirmation stores the number
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The own-number result comes back under request 3456, after which the code SMS goes to
		// that number.
		back(change, 3456);
		assertEquals("+212611111110", sms().getDestinationAddress());
		String code = AppSettings.CHK_USER_NUMBER_CODES.stringValue();
		assertTrue(sms().getText().contains(code));

		// Robolectric has no SMS store: the phone's inbox is given to the resolver
		RoboCursor inbox = new RoboCursor();
		inbox.setColumnNames(Arrays.asList("body"));
		inbox.setResults(new Object[][] { { sms().getText() } });
		// The fake inbox holds the code SMS just sent, so the app finds its code and marks the
		// user as checked.
		shadowOf(change.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);
		sendByServer(change);
		// '<' deletes the 6 of the "06 " prefix, so 0512345678 is typed, which is not a mobile
		// prefix; ok stays disabled.
		Activity pad = dial(change, "<512345678");
		assertTrue(AppSettings.CHK_USER_DONE.booleanValue());
		assertFalse(pad.findViewById(R.id.number_dial_ok).isEnabled());

		// Waits until the app has saved an SMS API state, before SMSAPI is marked down.
		AppRun.waitUntil(() -> AppSettings.LAST_SMS_API_STATE.exist());
		Backend.downApis.add("SMSAPI");
		// Three sends. Each wait ends at a new outbox entry or at NO_CREDIT, so the loop can't
		// stall once credit runs out.
		for (int sent = 1; sent <= 3; sent++) {
			final int outbox = sent;
			sendByServer(change);
			ok(dial(change, "12345678"), change, 5656);
			AppRun.waitUntil(() -> Backend.outbox.size() == outbox || AppSettings.NO_CREDIT.booleanValue());
		}
		// Only two sends got through before NO_CREDIT was set.
		assertEquals(2, Backend.outbox.size());
		Map<String, String> first = Backend.outbox.get(0);
		// With SMSAPI down, the first send went through PLIVO, and SMSAPI is recorded as the last
		// API that failed.
		assertEquals("PLIVO", first.get("API"));
		assertEquals("SMSAPI", SplashScreen.smsApiLastKO);
		assertEquals("+212612345678", first.get("TO"));
		assertTrue(first.get("TEXT").contains("http://localhost:8642/audio/"));
		assertTrue(AppSettings.NO_CREDIT.booleanValue());
		assertEquals(change.getString(R.string.no_credit_share), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// credit earned by sharing: sending by server works again, by the best API, and uses it up
		AppSettings.SMS_EXTRA.store(4);
		AppSettings.NO_CREDIT.remove();
		sendByServer(change);
		ok(dial(change, "12345678"), change, 5656);
		AppRun.waitUntil(() -> AppSettings.SMS_EXTRA.intValue() == 3);
		// The third outbox entry went through CLICKATEL.
		assertEquals("CLICKATEL", Backend.outbox.get(2).get("API"));
	}
}
