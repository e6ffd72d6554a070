/*
 * When the device has several Google accounts, only the first one AccountManager returns is used.
 */
package com.syvara.android.freetalk.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class UserEmailFetcher {

	/** The e-mail of the device's Google account, or null when there is none. */
	public static String getEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length == 0 ? null : accounts[0].name;
	}
}
