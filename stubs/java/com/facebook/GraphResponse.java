package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's GraphResponse: the node a GraphRequest asked for. */
public class GraphResponse {

	private final JSONObject object;

	GraphResponse(JSONObject object) {
		this.object = object;
	}

	public JSONObject getJSONObject() {
		return object;
	}

	public String toString() {
		return "{Response: " + object + "}";
	}
}
