package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.UUID;

/**
 * Stand-in for the Pushwoosh push service's PushManager: registering gives the device a
 * registration id, which GCMRegistrar then returns, and broadcasts the package's registration
 * action with REGISTER_EVENT.
 */
public class PushManager {

	private final Context context;

	private PushManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PushManager getInstance(Context context) {
		return new PushManager(context);
	}

	public void onStartup(Context context) {
	}

	public void registerForPushNotifications() {
		String id = GCMRegistrar.getRegistrationId(context);
		if (id.equals("")) {
			// This stub invents a random UUID as the id instead of registering with GCM.
			id = UUID.randomUUID().toString();
			context.getSharedPreferences(GCMRegistrar.PREFERENCES, 0).edit().putString(GCMRegistrar.PREFERENCES, id).commit();
		}
		context.sendBroadcast(new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION").putExtra("REGISTER_EVENT", id));
	}
}
