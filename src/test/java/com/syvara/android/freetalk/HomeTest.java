/*
 * Checks home navigation, the action-bar menu and back and exit handling by clicking real views,
 * then reading Robolectric shadows: started Intents, the latest popup window and alert dialog, and
 * the last sent SMS. Helpers launch the app without the first-ad screen, open a screen from a
 * button through AppRun.next, and drive the four-item menu. checkMenu runs on the voice screen and
 * again on the report screen, which is built from the Intent the first run returns.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.syvara.android.freetalk.contacts.MyNumberSMSActivity;

import java.io.File;

import org.dorvovik.ads.Ad;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Home, the action bar's menu and the ways back and out, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static Activity launch(boolean smsOnly) throws Exception {
		// The first-ad screen is off, so the launch lands on home, or on the voice screen when
		// smsOnly is true.
		AppRun.configure("MODE_SMS_ONLY", "" + smsOnly, "AD_SHOW_FIRST_AD", "false");
		return AppRun.launch("Morocco");
	}

	static Activity open(Activity from, int button) throws Exception {
		from.findViewById(button).performClick();
		// The button must start an activity, or next times out after 20 s.
		return AppRun.next(from);
	}

	static String started(Activity from) {
		// Takes the Intent off the queue, so a second call returns the one started after it.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeOpensVoiceScreenAndSendsAnSms() throws Exception {
		// Static mode is reset, since another test may have left it changed.
		NewHomeActivity.selectedMode = 0;
		Activity home = launch(false);
		assertTrue(home instanceof NewHomeActivity);
		assertTrue(open(home, R.id.home_voice) instanceof VoiceMessageActivity);

		Activity pad = open(home, R.id.home_sms);
		// These eight digits follow the pad's "06 " prefix, giving 0612345678, which is sent below
		// as +212612345678.
		for (int key : new int[] { R.id.number_dial_1, R.id.number_dial_2, R.id.number_dial_3, R.id.number_dial_4,
				R.id.number_dial_5, R.id.number_dial_6, R.id.number_dial_7, R.id.number_dial_8 }) {
			pad.findViewById(key).performClick();
		}
		pad.findViewById(R.id.number_dial_ok).performClick();
		assertTrue(pad.isFinishing());
		// The pad has finished, so its result is handed back to home by hand with the pad's
		// Intent; home reacts by opening the SMS screen.
		shadowOf(home).receiveResult(pad.getIntent(), Activity.RESULT_OK, null);
		Activity sms = AppRun.next(home);
		assertTrue(sms instanceof SMSActivity);

		((EditText) sms.findViewById(R.id.sms_text)).setText("See you at 8");
		sms.findViewById(R.id.sms_send).performClick();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+212612345678", sent.getDestinationAddress());
		assertEquals("See you at 8", sent.getText());
		// Fires the sent PendingIntent as the radio would; the screen answers with the sent toast
		// once the looper idles.
		sent.getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(sms.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the screen's menu icon and the menu's item at index. */
	static void menu(Activity screen, int icon, int index) {
		screen.findViewById(icon).performClick();
		// The menu is a PopupWindow; the app shadow's latest one is the menu just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView items = list(popup.getContentView());
		// Item order: 0 home, 1 own number, 2 report, 3 exit, as checkMenu asserts.
		assertEquals(4, items.getAdapter().getCount());
		items.performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(View view) {
		// Descends through first children until it reaches a ListView; a non-group view found
		// first throws ClassCastException.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		return list(((ViewGroup) view).getChildAt(0));
	}

	/** Home, own number and report open their screens; exit asks and, confirmed, finishes. */
	static Intent checkMenu(Activity screen, int icon) {
		menu(screen, icon, 0);
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewHomeActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP, so going home removes the screens stacked above an existing home.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		menu(screen, icon, 1);
		assertEquals(MyNumberSMSActivity.class.getName(), started(screen));
		menu(screen, icon, 2);
		Intent report = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		menu(screen, icon, 3);
		confirmExit(screen);
		// Returned so the caller can build ReportActivity from the very Intent the menu started.
		return report;
	}

	static void confirmExit(Activity screen) {
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.exit_question), shadowOf(exit).getMessage().toString());
		// Asked but not yet confirmed, so the screen is still alive.
		assertFalse(screen.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void menuOnVoiceAndReportScreens() throws Exception {
		Activity voice = open(launch(false), R.id.home_voice);
		Intent report = checkMenu(voice, R.id.earth_icon);
		// The report screen's menu opens from icons_bar instead of earth_icon.
		checkMenu(Robolectric.buildActivity(ReportActivity.class, report).setup().get(), R.id.icons_bar);
	}

	@Test
	public void backGoesHomeOrAsksToExit() throws Exception {
		Activity home = launch(false);
		Activity voice = open(home, R.id.home_voice);
		voice.onBackPressed();
		assertEquals(NewHomeActivity.class.getName(), started(voice));
		// Built directly rather than from home, yet back still starts home.
		Activity change = Robolectric.buildActivity(VoiceChangeActivity.class).setup().get();
		change.onBackPressed();
		assertEquals(NewHomeActivity.class.getName(), started(change));
		// An ad with a date long past, given a real local image file, so the test can see exit
		// delete it.
		Ad expired = new Ad("old", "http://localhost:8642/img/old.png", null, null, "01/01/2000");
		File image = new File(expired.getLocalImage());
		image.getParentFile().mkdirs();
		image.createNewFile();
		// Replaces the first ads that the launch loaded into SplashScreen.ADS.
		SplashScreen.ADS.setFirstAds(new Ad[] { expired });
		home.onBackPressed();
		confirmExit(home);
		assertFalse(image.exists());

		voice = launch(true);
		assertTrue(voice instanceof VoiceMessageActivity);
		voice.onBackPressed();
		// In SMS-only mode the voice screen is the root: back starts nothing and asks to exit
		// instead.
		assertNull(shadowOf(voice).getNextStartedActivity());
		confirmExit(voice);
	}

	@Test
	public void sendButtonTintsWhilePressed() throws Exception {
		Activity change = Robolectric.buildActivity(VoiceChangeActivity.class).setup().get();
		View send = change.findViewById(R.id.action_send);
		// The button's background is a RippleDrawable, which hands the filter on to its layers.
		Drawable shape = ((LayerDrawable) send.getBackground()).getDrawable(0);
		long now = SystemClock.uptimeMillis();
		// A press and release at (1, 1) inside the button: the filter is set while pressed and
		// cleared on release.
		send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNotNull(shape.getColorFilter());
		send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertNull(shape.getColorFilter());
	}
}
