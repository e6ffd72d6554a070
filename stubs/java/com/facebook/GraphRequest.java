package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's GraphRequest, with no network: it answers, on the main thread, from
 * what the Facebook side of the run gave (the profile at login as "/me", each shared post as "/<post id>").
 */
public class GraphRequest {

	/** The nodes the Facebook side gave, by graph path. */
	public static final Map<String, JSONObject> graph = new HashMap<String, JSONObject>();

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final String graphPath;
	private final Callback callback;
	private Bundle parameters;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		// The token and method are ignored in this stub.
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Answers the "fields" asked for, of the node at the path. */
	public void executeAsync() {
		// There is no network call: the answer comes from graph, with a null object and no error
		// for an unknown path, unlike the SDK.
		JSONObject node = graph.get(graphPath);
		try {
			if (node != null && parameters != null && parameters.getString("fields") != null) {
				node = new JSONObject(node, parameters.getString("fields").split(","));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final GraphResponse response = new GraphResponse(node);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(response);
			}
		});
	}
}
