package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (a service that can't
 * be had): a failure the user can mend (the YouTube service missing) and one they can't.
 */
public enum YouTubeInitializationResult {

	SERVICE_MISSING(true), INTERNAL_ERROR(false);

	private final boolean recoverable;

	private YouTubeInitializationResult(boolean recoverable) {
		this.recoverable = recoverable;
	}

	public boolean isUserRecoverableError() {
		return recoverable;
	}

	/** A dialog that names the failure. */
	public Dialog getErrorDialog(Activity activity, int requestCode) {
		// Only the name, requestCode ignored; the library's dialog helps mend the error.
		return new AlertDialog.Builder(activity).setMessage(name()).create();
	}

}
