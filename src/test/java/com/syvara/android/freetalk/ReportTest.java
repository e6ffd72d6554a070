/*
 * Checks the report screen against the local backend. report launches the app, waits until
 * HttpPostAsync.runningTasks is empty, then clears the backend, so Backend.received holds only
 * what the report sends. Assertions read the posted fields by path, the dialogs and toasts shown,
 * and the AppSettings changed by the two special codes.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.syvara.android.freetalk.contacts.MyNumberSMSActivity;
import com.syvara.android.freetalk.core.AppSettings;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.apache.common.HttpPostAsync;
import org.apache.common.HttpPostCallBack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	private ReportActivity report(String text) throws Exception {
		AppRun.launch("Morocco");
		// Without this wait, requests still running from the launch could land after clear and be
		// taken for the report's.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return HttpPostAsync.runningTasks.isEmpty();
			}
		});
		Backend.clear();
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
		((EditText) report.findViewById(R.id.prompt)).setText(text);
		report.findViewById(R.id.send).performClick();
		return report;
	}

	private static void waitFor(final String path) throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// received is keyed by request path; each value lists the field maps posted to
				// that path.
				return Backend.received.containsKey(path);
			}
		});
	}

	@Test
	public void aProblemReachesTheServer() throws Exception {
		report("The send button does nothing");
		waitFor("/report");
		String details = Backend.received.get("/report").get(0).get("details");
		assertTrue(details.contains("The send button does nothing"));
		// details carries the typed text plus app information, such as the VER line.
		assertTrue(details.contains("VER : 42"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.report_failed_content),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void withoutInternetNothingIsSent() throws Exception {
		AppRun.launch("Morocco");
		// Forces the app's no-connection path for the send below.
		SplashScreen.noInternetConnection = true;
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
		Backend.clear();
		((EditText) report.findViewById(R.id.prompt)).setText("text");
		report.findViewById(R.id.send).performClick();
		// Gives a request, if one were started, 300 ms to reach the backend before the check.
		Thread.sleep(300);
		assertEquals(report.getString(R.string.interent_err), ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.received.isEmpty());
	}

	@Test
	public void theResetCodeClearsTheAppAndTheTestCodeLeavesTestMode() throws Exception {
		// After this code the app posts to /reset, clears NBR_LAUNCH, leaves test mode and shows
		// the exit dialog that confirmExit answers.
		ReportActivity report = report("jh092228");
		waitFor("/reset");
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		assertNull(AppSettings.NBR_LAUNCH.stringValue());
		assertFalse(AppSettings.TEST_MODE.booleanValue());
		HomeTest.confirmExit(report);

		// This code also posts to /reset but turns test mode on, so the own-number pad then opens
		// with the test number.
		report("tt68hs90");
		waitFor("/reset");
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppSettings.TEST_MODE.booleanValue();
			}
		});
		MyNumberSMSActivity pad = Robolectric.buildActivity(MyNumberSMSActivity.class).setup().get();
		assertEquals("+212 6 66 66 66 66", ((EditText) pad.findViewById(R.id.number_dial_txt)).getText().toString());
	}

	@Test
	public void nothingListeningGivesNull() throws Exception {
		// Called with no names, so it only initialises Security.
		AppRun.configure();
		// A sentinel that lets the wait tell the callback ran, even when it delivers null.
		final String[] reply = { "unset" };
		new HttpPostAsync(new HttpPostCallBack() {
			public void finshed(String response, Object... params) {
				reply[0] = response;
			}
		}, "http://localhost:1/nothing", new HashMap<String, String>()).execute();
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !"unset".equals(reply[0]);
			}
		});
		assertNull(reply[0]);
	}
}
