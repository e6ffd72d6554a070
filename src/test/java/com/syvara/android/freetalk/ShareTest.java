/*
 * Drives the no-credit share flows end to end. home() installs the sharing apps, resets Backend
 * and NewHomeActivity's static callbacks, launches to the home screen and sets NO_CREDIT. sent()
 * adds message forms that Backend counts per device. dialog, click, started and answer then step
 * through the dialogs and the activities started for a result. Backend credits a share only after
 * three messages since the last credited one, which is why each share comes after sent(3). Every
 * helper waits by polling, so the helpers must be called in the order the app shows its screens.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	static final String DEVICE = "358240051111110";

	/** Home with Twitter, Facebook and WhatsApp installed, no credit left, no Facebook token. */
	static Activity home() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// sent() fills its forms with the same DEVICE that is set as the telephony device id, and
		// Backend counts only /sms forms whose DEVICE_ID matches the device asking.
		for (String name : new String[] { "com.twitter.android", "com.facebook.katana", "com.whatsapp" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
		Backend.clear();
		// These statics are cleared so that none carries over from an earlier test.
		AccessToken.setCurrentAccessToken(null);
		NewHomeActivity.shareDialog = null;
		NewHomeActivity.callbackShare = NewHomeActivity.callbackInvitation = NewHomeActivity.callbackAuthentification = null;
		AppRun.configure("MODE_SMS_ONLY", "false", "AD_SHOW_FIRST_AD", "false");
		Activity home = AppRun.launch("Morocco");
		// the launch's start of home is no result that started() waits for
		shadowOf(home).clearNextStartedActivities();
		// NO_CREDIT is stored after the launch, so the launch itself does not see it.
		AppSettings.NO_CREDIT.store(true);
		return home;
	}

	/** The messages the server has seen the device send. */
	static void sent(int count) {
		// Creates the /sms list on first use. The forms carry only DEVICE_ID, which is all that
		// Backend's share count reads.
		if (!Backend.received.containsKey("/sms")) {
			Backend.received.put("/sms", new ArrayList<Map<String, String>>());
		}
		for (int i = 0; i < count; i++) {
			Map<String, String> form = new HashMap<String, String>();
			form.put("DEVICE_ID", DEVICE);
			Backend.received.get("/sms").add(form);
		}
	}

	/** Waits for the dialog showing text as its title or message. */
	static AlertDialog dialog(final String text) throws Exception {
		AppRun.waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Concatenating with an empty string turns the CharSequence into a String, so equals
			// compares text. A match on either the message or the title is accepted.
			return d != null && d.isShowing() && (text.equals("" + shadowOf(d).getMessage()) || text.equals("" + shadowOf(d).getTitle()));
		});
		// Returns the latest dialog again rather than the one that matched, which holds as long as
		// no newer dialog appeared after the wait.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(String text, int button) throws Exception {
		dialog(text).getButton(button).performClick();
	}

	/** The no-credit dialog's share choice. */
	static void share(Activity home) throws Exception {
		Helper.showNoCreditMessage();
		click(home.getString(R.string.no_credit_share), DialogInterface.BUTTON_POSITIVE);
	}

	static IntentForResult started(final Activity home, int requestCode) throws Exception {
		// Polls until some activity was started for a result, then consumes it and checks its
		// request code. Each call therefore takes the next one in start order.
		AppRun.waitUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	/** The Facebook side answers OK with the extras given as name, value pairs. */
	static void answer(Activity home, IntentForResult started, String... extras) {
		Intent data = new Intent();
		// extras must hold an even count, with names at even indexes and each value right after
		// its name.
		for (int i = 0; i < extras.length; i += 2) {
			data.putExtra(extras[i], extras[i + 1]);
		}
		// Hands the result to the activity as if the started intent had finished with it.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	static void handle(Activity home, String handle) throws Exception {
		// The tw_account dialog's view is expected to be the EditText itself, or the cast fails.
		AlertDialog input = dialog(home.getString(R.string.tw_account));
		((EditText) shadowOf(input).getView()).setText(handle);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void twitterAsksHandleUntilTweetFoundAndThenWaitsForMessages() throws Exception {
		Activity home = home();
		// Three messages meet SHARE_AFTER, so /tw/check raises the device's TWEETS from 0 to 1 and
		// a later search answers alice-1.
		sent(3);
		share(home);
		// The tweet intent targets the Twitter package, and a result with null data is enough for
		// the app to move on to the handle question.
		IntentForResult tweet = started(home, 5923);
		assertEquals("com.twitter.android", tweet.intent.getPackage());
		shadowOf(home).receiveResult(tweet.intent, Activity.RESULT_OK, null);
		// A handle with a space fails Backend's \w{1,15} check, so the search answers KO and
		// tw_not_found shows. Its negative button is expected to bring the handle question back.
		handle(home, "@not a handle");
		click(home.getString(R.string.tw_not_found), DialogInterface.BUTTON_NEGATIVE);
		handle(home, "@alice");
		dialog(home.getString(R.string.credit_added));
		// One credited tweet is expected to give 4 extra messages, clear NO_CREDIT and keep
		// alice-1 as the last post.
		assertEquals(4, AppSettings.SMS_EXTRA.intValue());
		assertFalse(AppSettings.NO_CREDIT.exist());
		assertEquals("alice-1", AppSettings.TWITTER_LAST_POST.stringValue());

		// Backend recorded SHARED_AT 3 at the update. One more message makes 4 sent, so the check
		// answers 1 of 3 and the dialog asks for 3 - 1 = 2 more.
		sent(1);
		Helper.shareTwitterMessage(home);
		dialog(home.getResources().getString(R.string.wait_before_share, 2));
	}

	/** Shares on Facebook (after the login when there is no token) a post of that privacy. */
	static void facebookShare(Activity home, String postId, String privacy) throws Exception {
		sent(3);
		// With INVITE as the last source the flow shows fb_share_question. The invitation test
		// stores TW instead and gets no such question.
		AppSettings.EXTRA_LAST_FROM.store("INVITE");
		share(home);
		click(home.getString(R.string.fb_share_question), DialogInterface.BUTTON_NEGATIVE);
		// The login is answered only while no token is current. Once the first login has set one,
		// later calls go straight to the post result.
		if (AccessToken.getCurrentAccessToken() == null) {
			answer(home, started(home, 64206), "access_token", "T1", "id", "42", "name", "Alice", "link", "http://fb/alice", "gender", "female");
		}
		answer(home, started(home, 64207), "postId", postId, "privacy", privacy);
	}

	@Test
	public void facebookShareLogsInFirstAndCreditsPublicPostsOnly() throws Exception {
		Activity home = home();
		facebookShare(home, "42_1", "EVERYONE");
		dialog(home.getString(R.string.credit_added));
		assertEquals(5, AppSettings.SMS_EXTRA.intValue());
		assertEquals("Alice", AppSettings.$FB_USRNAME.stringValue());
		assertEquals("T1", AppSettings.FB_ACCESS_TOKEN.stringValue());

		// Six messages sent and SHARED_AT 3 again give 3 of 3. A friends-only post gets the
		// smaller credit, raising the count from 5 to 7.
		facebookShare(home, "42_2", "ALL_FRIENDS");
		dialog(home.getString(R.string.credit_added_min));
		assertEquals(7, AppSettings.SMS_EXTRA.intValue());

		// A private post is refused, and the count stays 7 even though the check allowed a share.
		facebookShare(home, "42_3", "SELF");
		dialog(home.getString(R.string.fb_post_private));
		assertEquals(7, AppSettings.SMS_EXTRA.intValue());
	}

	@Test
	public void facebookInvitationAndWhatsApp() throws Exception {
		Activity home = home();
		// Because a token is already current no login is started, and TW as the last source leads
		// straight to the invitation.
		AccessToken.setCurrentAccessToken(new AccessToken("T1"));
		sent(3);
		AppSettings.EXTRA_LAST_FROM.store("TW");
		share(home);
		// The invitation result carries didComplete. The credit dialog and FB_INVITE_DONE then
		// show that the app took the invitation as done.
		Intent done = new Intent().putExtra("didComplete", 1);
		shadowOf(home).receiveResult(started(home, 64211).intent, Activity.RESULT_OK, done);
		assertNull("the invitation shows once", shadowOf(home).peekNextStartedActivityForResult());
		dialog(home.getString(R.string.credit_added));
		assertEquals(3, AppSettings.SMS_EXTRA.intValue());
		assertTrue(AppSettings.FB_INVITE_DONE.booleanValue());

		// Sharing to WhatsApp is a plain start, not one for a result, so it is read with
		// getNextStartedActivity.
		Helper.shareWhatsAppMessage(home, "Try FreeTalk");
		Intent whatsApp = shadowOf(home).getNextStartedActivity();
		assertEquals("com.whatsapp", whatsApp.getPackage());
		assertEquals("Try FreeTalk", whatsApp.getStringExtra(Intent.EXTRA_TEXT));
	}
}
