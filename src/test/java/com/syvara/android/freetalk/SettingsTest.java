/*
 * Checks how the app reads its settings under Robolectric. AppRun launches the app for a country
 * and applies name, value pairs of configuration. The tests then read AppSettings and AppSetting
 * values, the launch count, a dev-mode report that reaches Backend, and values stored through
 * Security with and without a key. The second launch in the first test relies on the first launch
 * having run.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;

import com.syvara.android.freetalk.core.AppSetting;
import com.syvara.android.freetalk.core.AppSettings;

import java.util.concurrent.Callable;

import org.apache.security.ConfigLoader;
import org.apache.security.Security;
import org.dorvovik.ads.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void launchesCountAndFollowTheConfiguration() throws Exception {
		// With the bundled configuration the first launch is expected to land on
		// VoiceMessageActivity. Once MODE_SMS_ONLY is configured false, the next launch lands on
		// NewHomeActivity.
		assertTrue(AppRun.launch("Morocco") instanceof VoiceMessageActivity);
		assertEquals(1, AppSettings.NBR_LAUNCH.intValue());
		assertEquals(42, AppSettings.$VER.intValue());
		assertEquals("MA", AppSettings.$CN.stringValue());
		assertEquals(30, AppSetting.RECORDING_MAX.intValue());

		// Configuring RECORDING_MAX as 12 must override the 30 read above. The launch counter
		// keeps counting across launches, 1 then 2.
		AppRun.configure("MODE_SMS_ONLY", "false", "RECORDING_MAX", "12");
		assertTrue(AppRun.launch("Morocco") instanceof NewHomeActivity);
		assertEquals(2, AppSettings.NBR_LAUNCH.intValue());
		assertEquals("kept over the bundled value", 12, AppSetting.RECORDING_MAX.intValue());
	}

	@Test
	public void theCountryChooserStaysUntilACountryIsPicked() {
		// A null CN_ISO makes the splash screen show the country chooser. The back press must
		// leave it showing, because no country has been picked.
		SplashScreen.CN_ISO = null;
		Robolectric.buildActivity(SplashScreen.class).setup();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		chooser.onBackPressed();
		assertTrue(chooser.isShowing());
	}

	@Test
	public void devModeReportsAnEntryTheConfigurationLeavesOut() throws Exception {
		AppRun.launch("Morocco");
		Backend.clear();
		// GATEWAYS is stored as null under ConfigLoader's prefix, and the dev-mode report's
		// details are expected to name it.
		Security.storePlainString(ConfigLoader.PREFIX + "GATEWAYS", null);
		Utils.DEBUG = true;
		AppSettings.validateEnumOnDevMode();
		// The test polls because the report may reach /report only after validateEnumOnDevMode has
		// returned.
		AppRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Backend.received.containsKey("/report");
			}
		});
		assertEquals(1, Backend.received.get("/report").size());
		assertTrue(Backend.received.get("/report").get(0).get("details").contains("GATEWAYS"));
	}

	@Test
	public void unsetValuesReadEmptyAndNumbersMustParse() throws Exception {
		// HISTORY_MAX is set to a non-number, and intValue must throw rather than fall back to a
		// default. Settings that were never set read as null and false, and the first increment of
		// an unset counter returns 1.
		AppRun.configure("HISTORY_MAX", "many");
		assertNull(AppSettings.LHISTORY.stringValue());
		assertFalse(AppSettings.TEST_MODE.booleanValue());
		assertEquals(1, AppSettings.NBR_VOICE.increment());
		try {
			AppSetting.HISTORY_MAX.intValue();
			fail("a malformed number throws out of intValue");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void encodedValuesNeedTheKey() throws Exception {
		// Until Security.init is given a key, reading an encoded value is expected to throw.
		AppRun.configure();
		try {
			Security.readEncodedString("uid");
			fail("no key given yet");
		} catch (Exception expected) {
		}
		Security.init(org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("t", 0), "IT_SIDES_17");
		Security.storeEncodedString("uid", "device-1");
		// The encoded store must not keep the plain text under the same name, yet
		// readEncodedString must give it back.
		assertFalse("device-1".equals(Security.readPlainString("uid")));
		assertEquals("device-1", Security.readEncodedString("uid"));
	}
}
