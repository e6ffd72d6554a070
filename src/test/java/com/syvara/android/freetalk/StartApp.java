/*
 * Runs the app for a person to watch rather than checking anything: it asserts nothing and fails
 * only if the launch throws.
 */
package com.syvara.android.freetalk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): launches the app from SplashScreen under
 * Robolectric, picks the country named by -Dcountry when the chooser shows, and prints each screen
 * it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppRun.print = true;
		AppRun.launch(System.getProperty("country", "Morocco"));
	}
}
