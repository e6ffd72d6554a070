package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's ShareDialog: the share is started for a result (REQUEST_CODE) to the
 * Facebook app with the content as extras; the Facebook side answers RESULT_OK with the extras
 * "postId" and "privacy" (the post's privacy value, e.g. EVERYONE, ALL_FRIENDS, SELF), or cancels.
 */
public class ShareDialog {

	public static final int REQUEST_CODE = 64207;

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		// Always true for any content type here, unlike the SDK, which checks support for that
		// type.
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultReader() {
			public void read(int resultCode, Intent data) {
				// Any non-OK result is a cancel; onError never runs.
				if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
					return;
				}
				String postId = data.getStringExtra("postId");
				try {
					GraphRequest.graph.put("/" + postId, new JSONObject().put("id", postId).put("privacy", new JSONObject().putOpt("value", data.getStringExtra("privacy"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onSuccess(new Sharer.Result(postId));
			}
		});
	}

	public void show(ShareLinkContent content) {
		activity.startActivityForResult(new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana").putExtras(content.getExtras()), REQUEST_CODE);
	}
}
