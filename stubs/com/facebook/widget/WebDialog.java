/*
 * Stand-in for the Facebook SDK 3.x WebDialog (a web page of a service that can't be reached
 * here). The shown dialog is answered by the account in FacebookAccount's file: an app request to
 * its friends or invitable friends is sent, unless the file says the user cancels.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookAccount;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Session;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WebDialog extends Dialog {
	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
	}

	/**
	 * Unlike the SDK dialog, which loads its page in a web view and waits for the user, this one
	 * completes by itself once the main looper runs the posted task, answering from the account
	 * file.
	 */
	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				complete();
			}
		});
	}

	private void complete() {
		Bundle values = null;
		FacebookException error = null;
		JSONObject account = FacebookAccount.read();

		if ("cancel".equals(FacebookAccount.getString(account, "app_request", "send"))) {
			error = new FacebookOperationCanceledException("The account cancelled the dialog.");
		} else if (!"apprequests".equals(action)) {
			error = serviceError("Unknown dialog: " + action);
		} else {
			List<String> known = new ArrayList<String>();
			for (JSONObject friend : FacebookAccount.getObjects(account, "friends")) {
				known.add(String.valueOf(friend.get("id")));
			}
			for (JSONObject friend : FacebookAccount.getObjects(account, "invitable_friends")) {
				known.add(String.valueOf(friend.get("id")));
			}
			String to = parameters.getString("to");
			String[] recipients = to != null && to.length() > 0 ? to.split(",") : new String[0];
			if (recipients.length == 0) {
				error = serviceError("No recipients");
			}
			for (String recipient : recipients) {
				if (error == null && !known.contains(recipient.trim())) {
					error = serviceError("Invalid recipient: " + recipient);
				}
			}
			if (error == null) {
				values = new Bundle();
				// The request id is a random UUID, not an id issued by the service.
				values.putString("request", UUID.randomUUID().toString());
				for (int i = 0; i < recipients.length; i++) {
					values.putString("to[" + i + "]", recipients[i].trim());
				}
			}
		}

		dismiss();
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	private static FacebookServiceException serviceError(String message) {
		return new FacebookServiceException(new FacebookRequestError(100, "OAuthException", message), message);
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.context = context;
			this.action = action;
			this.parameters = parameters != null ? parameters : new Bundle();
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}
}
