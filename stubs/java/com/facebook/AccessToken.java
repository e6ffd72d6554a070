package com.facebook;

import java.util.ArrayList;

/**
 * Stand-in for the Facebook SDK's AccessToken (the Facebook service can't be had): the token of
 * the last login, as the Facebook side of a run gave it; trackers hear of each change.
 */
public class AccessToken {

	private static AccessToken current;

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessToken old = current;
		current = accessToken;
		// Trackers hear at once on this thread, not through a broadcast as in the SDK.
		for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(AccessTokenTracker.trackers)) {
			tracker.onCurrentAccessTokenChanged(old, accessToken);
		}
	}

	public String getToken() {
		return token;
	}
}
