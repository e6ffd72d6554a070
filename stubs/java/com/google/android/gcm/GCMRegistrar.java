package com.google.android.gcm;

import android.content.Context;

/** Stand-in for Google Cloud Messaging's registrar: the registration id the push stand-in gave, or "". */
public class GCMRegistrar {

	public static final String PREFERENCES = "gcm_registration_id";

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, 0).getString(PREFERENCES, "");
	}
}
