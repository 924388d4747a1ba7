/*
 * Stand-in for the Facebook SDK 3.x Response: the Graph object or the error a Request was answered
 * with.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	private final GraphUser graphObject;
	private final FacebookRequestError error;

	Response(org.json.simple.JSONObject body, FacebookRequestError error) {
		this.graphObject = body != null ? new Body(body.toJSONString()) : null;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public com.facebook.model.GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + (graphObject != null ? graphObject.getInnerJSONObject() : null) + ", error: " + error + "}";
	}

	/**
	 * Every reply body is this GraphUser, whatever the Graph path, so casting getGraphObject's
	 * result to GraphUser succeeds for any successful reply here.
	 */
	private static final class Body implements GraphUser {
		private final JSONObject json;

		Body(String json) {
			try {
				this.json = new JSONObject(json);
			} catch (JSONException ex) {
				throw new FacebookException(ex.toString());
			}
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public String getId() {
			return json.optString("id", null);
		}
	}
}
