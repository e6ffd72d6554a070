/*
 * Per-device values, each kept in Security's plain preferences under the constant's exact name.
 * Every typed store turns the value into a String, and every typed read parses it back. So
 * store(5) then intValue() gives 5, while booleanValue() on the same entry gives false.
 * Security.init must have run first, because every call goes to its preferences.
 */
package com.syvara.android.freetalk.core;

import org.apache.security.ConfigLoader;
import org.apache.security.Security;
import org.dorvovik.ads.Utils;

/**
 * The app's stored settings, kept as plain strings under their own names in the preferences that
 * Security was given. A value never stored reads as null, false or 0. The $ entries are the
 * user's data that DataHandler.synchroniseData sends.
 */
public enum AppSettings {

	$VER, NBR_LAUNCH, $DEVICE_ID, $USR_EMAIL, $CN, ADS, LAST_APP_LAUNCH_TIME, $REGISTRATION_ID,
	LAST_SMS_API_STATE, LAST_TIME, LAST_AD_LAUNCH, FB_ACCESS_TOKEN, TEST_MODE, CHK_USER_DONE,
	CHK_USER_NUMBER_CODES, NO_CREDIT, SMS_EXTRA, $USR_MOBILE, NBR_VOICE, REGISTRED, LHISTORY,
	$HISTORY, TWITTER_LAST_POST, $TWITTER, EXTRA_LAST_FROM, FB_INVITE_DONE, FB_SHARE_DONE,
	FB_LAST_POST_ID, FB_SHARE_LAST_FRAUD, LAST_FB_SHARE_TYPE, $FB_ID, $FB_USRNAME, $FB_LINK,
	$FB_GENDER;

	public final void store(String value) {
		Security.storePlainString(name(), value);
	}

	public final void store(int value) {
		store(String.valueOf(value));
	}

	public final void store(long value) {
		store(String.valueOf(value));
	}

	public final void store(boolean value) {
		store(String.valueOf(value));
	}

	public final String stringValue() {
		return Security.readPlainString(name());
	}

	public final int intValue() {
		// Parses through longValue: "42" gives 42, and null or non-numeric text gives 0.
		return (int) longValue();
	}

	public final long longValue() {
		try {
			return Long.parseLong(stringValue());
		} catch (Exception e) {
			return 0;
		}
	}

	public final boolean booleanValue() {
		return Boolean.parseBoolean(stringValue());
	}

	/**
	 * True for any stored value, even "false" or "0". Only a never-stored or removed entry is
	 * absent.
	 */
	public final boolean exist() {
		return stringValue() != null;
	}

	public final void remove() {
		// Storing null deletes the key, so the setting reads as null, 0 or false again.
		store(null);
	}

	/**
	 * A missing value counts as 0, so the first call stores and returns 1.
	 */
	public final int increment() {
		int value = intValue() + 1;
		store(value);
		return value;
	}

	/**
	 * In dev mode (Utils.DEBUG), reports each AppSetting entry that the configuration leaves without a
	 * value.
	 */
	public static void validateEnumOnDevMode() {
		if (!Utils.DEBUG) {
			return;
		}
		for (AppSetting p : AppSetting.values()) {
			// Checks the raw "P." key rather than AppSetting.stringValue, so an entry's built-in
			// default does not count as a value.
			if (Security.readPlainString(ConfigLoader.PREFIX + p.name()) == null) {
				Helper.report("P." + p.name() + " has no value in the configuration");
			}
		}
	}
}
