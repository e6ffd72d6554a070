/*
 * Follows what the app sends to Backend: the user data and push registration after a launch,
 * reports routed by the RKEYS settings to push, database and text message, and a crash saved by
 * CrashReporter and sent on the next analyse. The waits poll Backend.received or settings through
 * AppRun.waitUntil, and the main looper is idled by hand wherever the app's work is posted to it.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ErrorReporter.CrashReporter;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Counts forms from any device and returns once at least count forms have reached path, so
	 * forms sent earlier in the same test count too.
	 */
	private static void waitFor(final String path, final int count) throws Exception {
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Backend.received.containsKey(path) && Backend.received.get(path).size() >= count;
			}
		});
	}

	@Test
	public void launchSendsTheUsersDataAndThePushRegistration() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The account added before the launch is expected to reach the sync as $USR_EMAIL.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		// Cleared before the launch so that the launch's own /sync is the first form.
		Backend.clear();
		AppRun.launch("Morocco");
		waitFor("/sync", 1);
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppSettings.REGISTRED.booleanValue();
			}
		});
		// Backend merges each /sync form into this device's map, keyed by DEVICE_ID or userId. At
		// this point the map must not yet hold a registration id.
		Map<String, String> device = Backend.devices.get(AppSettings.$DEVICE_ID.stringValue());
		assertEquals("MA", device.get("$CN"));
		assertEquals("42", device.get("$VER"));
		assertEquals("user@example.com", device.get("$USR_EMAIL"));
		assertFalse(device.containsKey("$REGISTRATION_ID"));

		// The registration id is expected only after 3 seconds of main-looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Backend.devices.get(AppSettings.$DEVICE_ID.stringValue()).containsKey("$REGISTRATION_ID");
			}
		});
		// device is the same map Backend keeps, so the later sync's putAll shows through it
		// without a new lookup.
		assertEquals(AppSettings.$REGISTRATION_ID.stringValue(), device.get("$REGISTRATION_ID"));

		// System.out is swapped to catch what the push receiver prints, and put back before the
		// assertion.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		app.sendBroadcast(new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").putExtra("title", "Hello"));
		// The broadcast is delivered on the main looper, which must be idled before the output is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		System.setOut(out);
		assertTrue(printed.toString().contains("push message is Hello"));
	}

	@Test
	public void reportsGoWhereTheirKeysSay() throws Exception {
		AppRun.configure("RKEYSSMS", "XX*", "RKEYSPUSH", "XXYY", "RKEYSDB", "");
		AppRun.launch("Morocco");
		// Cleared after the launch so that forms the launch sent do not count.
		Backend.clear();
		Helper.dispatchReport("Crash", "nothing");
		// With these keys there is nothing to poll for, so the test sleeps and idles for a fixed
		// time before checking that no report path and no text message were reached.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Backend.received.containsKey("/push-report") || Backend.received.containsKey("/report"));
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// With ALL for every key the same report goes three ways: a push report holding the
		// message alone, a database report whose details read "Crash - at launch", and a text
		// message.
		AppRun.configure("RKEYSSMS", "ALL", "RKEYSPUSH", "ALL", "RKEYSDB", "ALL");
		Helper.dispatchReport("Crash", "at launch");
		waitFor("/push-report", 1);
		waitFor("/report", 1);
		assertEquals("at launch", Backend.received.get("/push-report").get(0).get("message"));
		assertTrue(Backend.received.get("/report").get(0).get("details").contains("Crash - at launch"));
		assertEquals("+212600000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void aCrashIsReportedOnTheNextAnalyse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppRun.launch("Morocco");
		Backend.clear();
		// The default handler is cleared so that Init installs its own, and cleared again
		// afterwards so that later tests do not hand their crashes to it.
		Thread.setDefaultUncaughtExceptionHandler(null);
		CrashReporter reporter = new CrashReporter();
		reporter.Init(app);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The crash must leave exactly one file in the files folder. analyse is expected to send
		// it to /report and delete it.
		assertEquals(1, app.getFilesDir().listFiles().length);
		reporter.analyse(app);
		waitFor("/report", 1);
		assertTrue(Backend.received.get("/report").get(0).get("details").contains("IllegalStateException: boom"));
		assertEquals(0, app.getFilesDir().listFiles().length);
	}
}
