/*
 * Names the configurable values the app reads, each with a built-in default. Every read goes
 * through PHelper, which prefers the value ConfigLoader stored under "P." plus the constant's name
 * and falls back to the default otherwise. AppSettings.validateEnumOnDevMode checks those same
 * keys. Nothing here writes a value.
 */
package com.syvara.android.freetalk.core;

import org.apache.security.PHelper;

/**
 * Each constant keeps its default only as a String. The int and boolean constructors convert with
 * String.valueOf, so HISTORY_MAX stores "400" and HISTORY_ENABLED stores "true".
 */
public enum AppSetting {

	/**
	 * A bare null can only match the String constructor, because int and boolean cannot hold null.
	 */
	MODE_SMS_ONLY(null),
	HISTORY_ENABLED(true),
	HISTORY_MAX(400),

	VIDEO_ENABLED(null), VIDEOS_ARRAY(null),
	BUG_REPORT(null),

	AD_SHOW_FIRST_AD(false), AD_SHOW_LAST_AD(false), AD_SHOW_CAROSSEL(false),
	URL_APP_OP(null),
	URL_STORE_REMOTE(null),

	FB_SHARE_IMG(null),
	FB_SHARE_CHECK_URL(null),
	FB_SHARE_UPDATE_URL(null),
	FB_INVITE_CHECK_URL(null),
	FB_INVITE_UPDATE_URL(null),
	FILE_UPLOAD_URL(null),

	EXTRA_CREDIT(null), EXTRA_CREDIT_MIN(null), EXTRA_CREDIT_INVITE(null),
	TW_CHECK_URL(null),
	TW_UPDATE_URL(null),
	TW_SEARCH_URL(null),
	TW_EXTRA(null), TW_EXTRA_MIN(null),
	SHARE_POST_ENABLED(null), SHARE_INVITE_ENABLED(null), SHARE_TW_ENABLED(null),
	RECORDING_MAX(null), RESET_URL(null),
	INVITE_IMG_URL(null),
	SHARE_URL_TW(null),
	SHARE_URL_FB(null),
	SHARE_URL_WA(null), SHARE_URL_SMS(null), SHARE_URL_FI(null),
	AUDIO_URL(null),

	LABEL_SMS_FLASH(null), URL_SMS_API(null), SMS_NBR_API(null), SMS_API_INITIAL(null), URL_SMS_CAN_SEND(null),

	NREPORTER(null), RNUMBER(null), RKEYSSMS(null), RKEYSPUSH(null), RKEYSDB(null), GATEWAYS(null),

	VOICE_CHANGER(null);

	/**
	 * The default as text, or null where the constant was given none.
	 */
	private String value = null;

	private AppSetting(int val) {
		this.value = String.valueOf(val);
	}

	private AppSetting(String val) {
		this.value = val;
	}

	private AppSetting(boolean val) {
		this.value = String.valueOf(val);
	}

	/**
	 * With no configured value and a null default this gives false, since PHelper passes null to
	 * Boolean.parseBoolean.
	 */
	public final boolean booleanValue() {
		return PHelper.booleanValue(this.name(), value);
	}

	/**
	 * An entry with a null default and no configured value throws here. Call it only on entries
	 * that are configured or that have a number default, such as HISTORY_MAX, which falls back to
	 * 400.
	 */
	public final int intValue() {
		return PHelper.intValue(this.name(), value);
	}

	/**
	 * Any exception from PHelper is swallowed here and becomes null, so callers must handle a null
	 * result; booleanValue and intValue let exceptions through.
	 */
	public final String stringValue() {
		String res = null;
		try {
			res = PHelper.stringValue(this.name(), value);
		} catch (Exception e) {
		}
		return res;
	}
}
