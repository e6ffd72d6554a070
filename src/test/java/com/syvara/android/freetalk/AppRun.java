/*
 * Helpers that share static state with the app. configure writes config values into Security's
 * preferences. launch resets SplashScreen.CN_ISO, builds SplashScreen and answers its country
 * chooser. next follows each started Intent by building its activity. Calls run configure, then
 * launch, then next whenever a screen starts another. waitUntil pumps the main looper so AsyncTask
 * results and posted work land between polls.
 */
package com.syvara.android.freetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvara.android.freetalk.core.Helper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.security.ConfigLoader;
import org.apache.security.Security;
import org.dorvovik.ads.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/**
 * Runs the app as its host does: the backend stand-in on the configuration's port, SplashScreen
 * launched, the country picked in its chooser, and each started activity followed.
 */
public class AppRun {

	/**
	 * Port passed to Backend.start; the test ad and audio URLs use the same port.
	 */
	public static final int PORT = 8642;
	/** Set by the README's start command: each screen is printed as the app lands on it. */
	public static boolean print = false;

	/** Stores configuration values before a launch, as if the bundled file gave them. */
	public static void configure(String... nameValues) {
		// Security is initialised again on the app's package-named preferences before each batch.
		// nameValues alternate name and value, so an odd length throws
		// ArrayIndexOutOfBoundsException.
		Security.init(RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0), null);
		for (int i = 0; i < nameValues.length; i += 2) {
			Security.storePlainString(ConfigLoader.PREFIX + nameValues[i], nameValues[i + 1]);
		}
	}

	/** Starts the backend, launches SplashScreen, picks country and returns the screen it lands on. */
	public static Activity launch(String country) throws Exception {
		Backend.start(PORT);
		// a launch is a new process: the app's statics start over
		SplashScreen.CN_ISO = null;
		Utils.DEBUG = true;
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The chooser is answered only when one is up; otherwise the splash goes on without a
		// click.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		if (chooser != null && chooser.isShowing()) {
			if (print) {
				System.out.println("== SplashScreen: " + shadowOf(chooser).getTitle() + "\n   " + String.join("\n   ", shadowOf(chooser).getItems()));
			}
			// The click goes to the country's index in Helper.countriesNames(), so an unknown name
			// gives -1.
			shadowOf(chooser).clickOnItem(Arrays.asList(Helper.countriesNames()).indexOf(country));
		}
		return next(splash);
	}

	/** Waits for the activity that from starts next, and runs it. */
	public static Activity next(final Activity from) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the Intent queued, so getNextStartedActivity below still takes it.
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The Intent's component names the class; asSubclass throws if that class is not an
		// Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Built with the Intent so its extras reach the screen. setup drives it through create,
		// start and resume.
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		if (print) {
			System.out.println("== " + type.getSimpleName() + ":");
			print(screen.getWindow().getDecorView());
		}
		return screen;
	}

	private static void print(View view) {
		// Views that are invisible or gone, and everything under them, are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A view with non-empty text prints its text; any other view prints its content
		// description, if set. Children are printed after their parent.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("   [" + view.getContentDescription() + "]");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Runs the main looper, with the app's background work going on, until the condition holds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 20 s. Each pass idles the main looper, so callbacks the
		// condition depends on get delivered.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle, so work posted just as the condition turned true has also run.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
