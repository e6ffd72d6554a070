package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/**
 * Stand-in for the Facebook SDK's AppInviteDialog: the invitation is started for a result (REQUEST_CODE)
 * to the Facebook app with the content as extras; the Facebook side answers RESULT_OK with its data as
 * extras (e.g. "didComplete" 1), or cancels.
 */
public class AppInviteDialog {

	public static final int REQUEST_CODE = 64211;

	private final Activity activity;

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow() {
		// Always true here; the SDK checks whether the dialog can be shown.
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultReader() {
			public void read(int resultCode, Intent data) {
				// Any non-OK result is a cancel; onError is never called.
				if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
					return;
				}
				callback.onSuccess(new Result(data.getExtras()));
			}
		});
	}

	public void show(AppInviteContent content) {
		activity.startActivityForResult(new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana").putExtras(content.getExtras()), REQUEST_CODE);
	}

	public static final class Result {
		private final Bundle data;

		Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}
	}
}
