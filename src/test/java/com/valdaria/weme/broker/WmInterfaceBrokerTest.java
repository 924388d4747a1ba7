/*
 * Drives WmInterfaceBroker with JSON request strings and parses its JSON replies. Asynchronous
 * commands carry a requestId that comes back in the reply, together with an error object whose
 * code is 0 on success. Synchronous queries return their reply string at once. The first test
 * chains start, device login and login, feeding the authData from one reply into the next request.
 */
package com.valdaria.weme.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError.WmErrorCode;

/** The JSON command broker a game engine drives the SDK through. */
@RunWith(RobolectricTestRunner.class)
public class WmInterfaceBrokerTest {

	/**
	 * Sends one asynchronous request and blocks until its callback has stored a reply. The
	 * AtomicReference carries the string from the callback's thread to the test thread, and null
	 * means no reply has arrived yet.
	 */
	private static JSONObject async(Activity activity, String request) {
		final AtomicReference<String> response = new AtomicReference<String>();
		WmInterfaceBroker.requestAsync(activity, request, response::set);
		Await.until(request, () -> response.get() != null);
		return (JSONObject) JSONValue.parse(response.get());
	}

	private static long code(JSONObject response) {
		// json-simple parses JSON integers as Long, hence this cast and the 0L and 2L comparisons
		// in the tests.
		return (Long) ((JSONObject) response.get("error")).get("code");
	}

	@Test
	public void asyncCommandsStartLogInAndRequest() {
		Activity activity = Host.startGame().get();
		JSONObject started = async(activity, "{\"uri\":\"weme://start\",\"requestId\":\"r1\",\"params\":{\"serverZone\":\"kr_beta\","
				+ "\"gameCode\":\"atlan\",\"gameVersion\":\"1.0.0\",\"domain\":\"weme\",\"marketCode\":\"google\"}}");
		assertEquals("r1", started.get("requestId"));
		assertEquals(0L, code(started));

		JSONObject device = async(activity, "{\"uri\":\"wemeDeviceAuth://loginDevice\",\"requestId\":\"r2\",\"params\":{}}");
		JSONObject authData = (JSONObject) device.get("authData");
		assertNotNull(device.toString(), authData);
		// The authData is spliced in as it is, since a JSONObject's toString is its JSON text.
		JSONObject loggedIn = async(activity, "{\"uri\":\"weme://login\",\"requestId\":\"r3\",\"params\":{\"authData\":" + authData + "}}");
		assertEquals(0L, code(loggedIn));

		JSONObject echoed = async(activity, "{\"uri\":\"weme://request\",\"requestId\":\"r4\",\"params\":{\"uri\":\"game://atlan/1.0/mail\","
				+ "\"header\":{},\"body\":{\"page\":2}}}");
		assertEquals(0L, code(echoed));
		JSONObject response = (JSONObject) echoed.get("response");
		assertEquals("game://atlan/1.0/mail", response.get("uri"));
		// The reply nests the request's body under the response's own body, so {"page":2} comes
		// back at response.body.body.page.
		assertEquals(2L, ((JSONObject) ((JSONObject) response.get("body")).get("body")).get("page"));
	}

	@Test
	public void syncQueriesAnswerFromTheSession() {
		Activity activity = Host.startGame().get();
		JSONObject authorized = (JSONObject) JSONValue.parse(WmInterfaceBroker.requestSync(activity, "{\"uri\":\"weme://isAuthorized\"}"));
		assertEquals(false, authorized.get("authorized"));
		JSONObject gameId = (JSONObject) JSONValue.parse(WmInterfaceBroker.requestSync(activity, "{\"uri\":\"weme://gameId\"}"));
		assertEquals(WmCore.getInstance().getGameId(), gameId.get("gameId"));
		JSONObject version = (JSONObject) JSONValue.parse(WmInterfaceBroker.requestSync(activity, "{\"uri\":\"weme://sdkVersion\"}"));
		assertEquals("1.6.0", version.get("sdkVersion"));
	}

	@Test
	public void unknownUriAndMalformedRequest() {
		Activity activity = Host.startGame().get();
		JSONObject unknown = async(activity, "{\"uri\":\"weme://fly\",\"requestId\":\"r9\",\"params\":{}}");
		assertEquals(WmErrorCode.WM_ERR_NOT_SUPPORTED, code(unknown));
		// An unknown command still echoes its requestId, so a caller can match the error to its
		// request.
		assertEquals("r9", unknown.get("requestId"));
		JSONObject unknownSync = (JSONObject) JSONValue.parse(WmInterfaceBroker.requestSync(activity, "{\"uri\":\"weme://fly\"}"));
		assertEquals(WmErrorCode.WM_ERR_NOT_SUPPORTED, code(unknownSync));

		JSONObject malformed = async(activity, "{not json");
		assertEquals(WmErrorCode.WM_ERR_PARSING_FAILURE, code(malformed));
		// Nothing could be read from the text, so the reply carries an empty uri.
		assertEquals("", malformed.get("uri"));
		// This is valid JSON, but an array rather than an object, and that also counts as a
		// parsing failure.
		JSONObject malformedSync = (JSONObject) JSONValue.parse(WmInterfaceBroker.requestSync(activity, "[1,2]"));
		assertTrue(malformedSync.toString(), code(malformedSync) == WmErrorCode.WM_ERR_PARSING_FAILURE);
	}
}
