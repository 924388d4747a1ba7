/*
 * Stand-in for the Facebook SDK 3.x Request (a Graph API that can't be reached here). The Graph
 * paths the game asks for (oauth, me, me/invitable_friends, me/friends, me/permissions) are
 * answered from FacebookAccount's file for the session's token; executeAsync answers on the main
 * looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.Arrays;
import java.util.List;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * The stand-in answers GET requests, the only method the game uses.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		// httpMethod is not kept, so every request is answered as a GET.
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Response executeAndWait(Request request) {
		return request.executeAndWait();
	}

	/**
	 * Answers on the calling thread and runs the callback there before returning.
	 */
	public Response executeAndWait() {
		Response response = answer();
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}

	public void executeAsync() {
		// This returns nothing and answers on the main thread. The SDK returns a RequestAsyncTask
		// and does the network work off the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				executeAndWait();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private Response answer() {
		if (session == null || !session.isOpened()) {
			return error(2500, "No open session: the Graph stand-in answers only an open session.");
		}
		JSONObject account = FacebookAccount.read();
		// A token is good only for the account it was issued to, and not once the account refuses
		// the app.
		if ("refuse".equals(FacebookAccount.getString(account, "login", "accept"))
				|| !FacebookAccount.getString(account, "id", "").equals(session.getUserId())) {
			return error(190, "Error validating access token: the session is invalid.");
		}

		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		JSONObject body = new JSONObject();
		if ("oauth".equals(path)) {
			if (!session.getAccessToken().equals(parameters.getString("access_token"))) {
				return error(190, "Invalid OAuth access token.");
			}
			body.put("id", session.getUserId());
		} else if ("me".equals(path)) {
			body.put("id", account.get("id"));
			body.put("name", account.get("name"));
		} else if ("me/friends".equals(path) || "me/invitable_friends".equals(path)) {
			// Friend lists need the user_friends permission; without it they come back empty.
			JSONArray data = new JSONArray();
			if (session.getPermissions().contains("user_friends")) {
				String fields = parameters.getString("fields");
				List<String> fieldList = Arrays.asList((fields != null ? fields : "id,name").split(","));
				for (JSONObject friend : FacebookAccount.getObjects(account, path.substring(3))) {
					data.add(friendFields(friend, fieldList));
				}
			}
			body.put("data", data);
		} else if ("me/permissions".equals(path)) {
			JSONArray data = new JSONArray();
			for (String permission : session.getPermissions()) {
				JSONObject entry = new JSONObject();
				entry.put("permission", permission);
				entry.put("status", "granted");
				data.add(entry);
			}
			body.put("data", data);
		} else {
			return error(2500, "The Graph stand-in does not answer /" + path);
		}
		return new Response(body, null);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject friendFields(JSONObject friend, List<String> fields) {
		JSONObject entry = new JSONObject();
		for (String field : fields) {
			if ("picture".equals(field)) {
				JSONObject url = new JSONObject();
				url.put("url", friend.get("picture"));
				JSONObject picture = new JSONObject();
				picture.put("data", url);
				entry.put("picture", picture);
			} else if (friend.containsKey(field)) {
				entry.put(field, friend.get(field));
			}
		}
		return entry;
	}

	private static Response error(int errorCode, String message) {
		return new Response(null, new FacebookRequestError(errorCode, "OAuthException", message));
	}
}
