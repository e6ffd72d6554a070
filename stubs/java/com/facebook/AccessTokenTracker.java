package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK's AccessTokenTracker: tracks from its creation until stopTracking. */
public abstract class AccessTokenTracker {

	static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

	public AccessTokenTracker() {
		trackers.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
		trackers.remove(this);
	}
}
