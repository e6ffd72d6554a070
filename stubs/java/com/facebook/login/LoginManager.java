package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager: the login is started for a result (REQUEST_CODE) to
 * the Facebook app; the Facebook side answers RESULT_OK with the extras "access_token" and the
 * profile ("id", "name", "link", "gender"), or cancels.
 */
public class LoginManager {

	public static final int REQUEST_CODE = 64206;

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultReader() {
			public void read(int resultCode, Intent data) {
				// Every non-OK result is a cancel here; onError is never called.
				if (resultCode != Activity.RESULT_OK) {
					callback.onCancel();
					return;
				}
				JSONObject profile = new JSONObject();
				for (String field : new String[]{"id", "name", "link", "gender"}) {
					try {
						profile.putOpt(field, data.getStringExtra(field));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				GraphRequest.graph.put("/me", profile);
				AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("access_token")));
				callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// Only the Facebook app is tried; the SDK falls back to a web login where the app is
		// missing.
		activity.startActivityForResult(new Intent("com.facebook.platform.PLATFORM_ACTIVITY").setPackage("com.facebook.katana").putStringArrayListExtra("permissions", new ArrayList<String>(permissions)), REQUEST_CODE);
	}
}
