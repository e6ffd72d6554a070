package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's FacebookSdk: the stand-in keeps its state in memory, so there is nothing to set up. */
public class FacebookSdk {
	/**
	 * Empty here, unlike the SDK.
	 */
	public static void sdkInitialize(Context context) {
	}
}
