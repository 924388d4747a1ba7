/*
 * Part of the stand-in for the Facebook SDK 3.x (a sign-in service that can't be reached here):
 * the Facebook account that is signed in on the device, read from a small JSON file on every use
 * so a run or test can change it. Default file: stubs/facebook-account.json relative to the
 * working directory; setFile picks another.
 *
 * Keys: id, name; permissions (granted to the app); friends and invitable_friends (each
 * {id, name, picture}); login ("accept", "cancel", or "refuse": the account refuses the app, its
 * login and its tokens); publish ("grant", "refuse" or "cancel" for a publish permission request);
 * app_request ("send" or "cancel" for the app request dialog).
 */
package com.facebook;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class FacebookAccount {
	private static File file = new File("stubs/facebook-account.json");

	private FacebookAccount() {
	}

	public static void setFile(File accountFile) {
		file = accountFile;
	}

	public static JSONObject read() {
		try {
			Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				return (JSONObject) new JSONParser().parse(reader);
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			throw new FacebookException("Facebook account file " + file + " can't be read: " + ex);
		}
	}

	/**
	 * The value for key, or def when the file has none.
	 */
	public static String getString(JSONObject account, String key, String def) {
		Object value = account.get(key);
		return value != null ? value.toString() : def;
	}

	public static List<String> getStrings(JSONObject account, String key) {
		List<String> values = new ArrayList<String>();
		JSONArray array = (JSONArray) account.get(key);
		if (array != null) {
			for (Object value : array) {
				values.add(value.toString());
			}
		}
		return values;
	}

	public static List<JSONObject> getObjects(JSONObject account, String key) {
		List<JSONObject> values = new ArrayList<JSONObject>();
		JSONArray array = (JSONArray) account.get(key);
		if (array != null) {
			for (Object value : array) {
				values.add((JSONObject) value);
			}
		}
		return values;
	}
}
