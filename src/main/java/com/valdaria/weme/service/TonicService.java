/*
 * Sends request and response messages over one shared WebSocketManager, whose URL comes from the
 * "tonic" entry of the gate info's game domain. initialize must run first; until it does, the
 * request methods return or log a not-initialized error. The public entry points check the
 * manager, then the network, and (for request and requestWithoutResponse) authorization. They
 * build a URI with getRequestUri, wrap it with getRequestMessage into a [uri, header, body] JSON
 * array, and send it through requestInternal or sendWithoutResponse. requestLogin is the only path
 * that opens the socket itself; the other paths rely on AuthService.autoCheckAuth when the socket
 * is down.
 */
package com.valdaria.weme.service;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.server.TonicResponseData;
import com.valdaria.weme.server.websocket.WebSocketManager;
import com.valdaria.weme.util.NetworkUtil;
import com.valdaria.weme.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.simple.JSONArray;

public class TonicService {
	private static final String TAG = "TonicService";
	public static final String DOMAIN = "TonicConnector";
	/**
	 * Timeout in milliseconds (10 seconds), used for connect and send by both requestWeme
	 * overloads and by requestLogin.
	 */
	public static final long DEFAULT_TIMEOUT = 10 * 1000;

	/**
	 * Null until initialize runs; each public method tests it before touching the socket.
	 */
	private static WebSocketManager manager;
	private static Context context;
	/**
	 * Seeded from the clock in initialize; it supplies the random qid of each request URI, so
	 * getRequestUri only works after initialize.
	 */
	private static Random requestIdGenerator;

	public static void initialize(Context context, WmGateInfo gateInfo) {
		// A non-String value under "tonic" throws ClassCastException here.
		String url = (String) gateInfo.getGameDomain().getObject("tonic");
		WmLog.i(TAG, "init: " + url);

		TonicService.context = context;
		TonicService.manager = new WebSocketManager(url);
		TonicService.requestIdGenerator = new Random(System.currentTimeMillis());
	}

	public static boolean isConnected() {
		boolean connected;
		if (manager == null) {
			WmLog.e(TAG, "[isConnected] manager is not init");
			connected = false;
		} else {
			connected = manager.isConnected();
		}

		WmLog.d(TAG, "isConnected: " + connected);
		return connected;
	}

	public static void disconnect() {
		WmLog.d(TAG, "disconnect");

		if (manager != null) {
			manager.disconnect();
		}
	}

	/**
	 * Returns the TonicResponseData from request as it is, with no unwrapping; extra query params
	 * are appended after qid and src.
	 */
	public static ResponseData requestWeme(String protocol, String version, String api, Map<String, Object> headers,
			Map<String, Object> body, Map<String, String> params) {
		WmLog.d(TAG, "requestWeme: " + protocol + " : " + version + " : " + api + " : " + headers + " : " + body + " : "
				+ params);

		ResponseData response;
		if (manager == null) {
			WmLog.e(TAG, "[requestWeme] manager is not init");
			response = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED));

		} else if (NetworkUtil.isNetworkConnected(context) == false) {
			WmLog.e(TAG, "[requestWeme] network is not connected");
			response = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NETWORK_FAILURE));

		} else {
			String requestUri = getRequestUri(protocol, version, api);
			String requestParam = StringUtil.makeRequestParamString(params);
			if (!TextUtils.isEmpty(requestParam)) {
				requestUri += "&" + requestParam;
			}
			response = request(requestUri, headers, body, DEFAULT_TIMEOUT);
		}

		return response;
	}

	/**
	 * Sends no headers and no query params, and turns the reply into the caller-facing result
	 * through WemeServerResponseData.getResponseData.
	 */
	public static ResponseData requestWeme(String protocol, String version, String api, Map<String, Object> body) {
		WmLog.d(TAG, "requestWeme: " + protocol + " : " + version + " : " + api + " : " + body);

		ResponseData response;
		if (manager == null) {
			WmLog.e(TAG, "[requestWeme] manager is not init");
			response = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED));

		} else if (NetworkUtil.isNetworkConnected(context) == false) {
			WmLog.e(TAG, "[requestWeme] network is not connected");
			response = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NETWORK_FAILURE));

		} else {
			String requestUri = getRequestUri(protocol, version, api);
			TonicResponseData tonicResponse = request(requestUri, null, body, DEFAULT_TIMEOUT);
			response = WemeServerResponseData.getResponseData(tonicResponse);
		}

		return response;
	}

	/**
	 * Login cannot go through request(), which rejects callers that are not yet authorized, so
	 * this method connects on demand and calls requestInternal directly.
	 */
	public static ResponseData requestLogin(String protocol, String version, String api, Map<String, Object> body) {
		WmLog.d(TAG, "requestLogin: " + protocol + " : " + version + " : " + api + " : " + body);

		ResponseData response;
		if (manager == null) {
			WmLog.e(TAG, "[requestLogin] manager is not init");
			response = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED));

		} else if (NetworkUtil.isNetworkConnected(context) == false) {
			WmLog.e(TAG, "[requestLogin] network is not connected");
			response = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NETWORK_FAILURE));

		} else {
			// The connect and the login request hold the manager's lock together, so that no other
			// request is sent on a new socket before its login.
			synchronized (manager) {
				if (manager.isConnected() == false) {
					boolean connected = manager.connect(DEFAULT_TIMEOUT);
					if (!connected) {
						// Returning inside the synchronized block releases the lock, and nothing
						// is sent when the connection fails.
						return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_CONNECTION_FAILURE));
					}
				}

				String requestUri = getRequestUri(protocol, version, api);
				TonicResponseData tonicResponse = requestInternal(requestUri, null, body, DEFAULT_TIMEOUT);
				response = WemeServerResponseData.getResponseData(tonicResponse);
			}
		}

		return response;
	}

	/**
	 * The checks run in order (manager, network, authorization), and the first one that fails
	 * decides the error code returned.
	 */
	public static TonicResponseData request(String requestUri, Map<String, Object> headers, Map<String, Object> body,
			long timeout) {
		WmLog.d(TAG, "request: " + requestUri + " : " + headers + " : " + body);

		TonicResponseData response;
		if (manager == null) {
			WmLog.e(TAG, "[request] manager is not init");
			response = new TonicResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED));

		} else if (NetworkUtil.isNetworkConnected(context) == false) {
			WmLog.e(TAG, "[request] network is not connected");
			response = new TonicResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NETWORK_FAILURE));

		} else if (WmCore.getInstance().isAuthorized() == false) {
			WmLog.e(TAG, "[request] not login");
			response = new TonicResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));

		} else {
			// reconnect via auto auth check when the socket was dropped
			if (manager.isConnected() == false) {
				ResponseData checkAuthResponse = AuthService.autoCheckAuth();
				if (checkAuthResponse.getResult().isSuccess() == false) {
					WmLog.e(TAG, "[request] failed to auto login");
					// Any failure of the automatic check is reported as an auth failure, whatever
					// error autoCheckAuth itself returned.
					return new TonicResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
				}
			}

			response = requestInternal(requestUri, headers, body, timeout);
		}

		return response;
	}

	/**
	 * Nothing is returned to the caller, so every failure here is only logged.
	 */
	public static void requestWithoutResponse(String protocol, String version, String api, Map<String, Object> body) {
		if (manager == null) {
			WmLog.e(TAG, "[requestWithoutResponse] manager is not init");

		} else if (NetworkUtil.isNetworkConnected(context) == false) {
			WmLog.e(TAG, "[requestWithoutResponse] network is not connected");

		} else if (WmCore.getInstance().isAuthorized() == false) {
			WmLog.e(TAG, "[requestWithoutResponse] not authorized");

		} else {
			if (manager.isConnected() == false) {
				ResponseData checkAuthResponse = AuthService.autoCheckAuth();
				if (checkAuthResponse.getResult().isSuccess() == false) {
					WmLog.e(TAG, "[requestWithoutResponse] failed to auto login: " + checkAuthResponse);
					return;
				}
			}

			String requestUri = getRequestUri(protocol, version, api);
			String requestObject = getRequestMessage(requestUri, null, body);
			if (requestObject == null) {
				WmLog.e(TAG, "[requestWithoutResponse] Invalid Request: " + requestUri);
			}

			manager.sendWithoutResponse(requestObject);
		}
	}

	/**
	 * Does no manager, network or auth checks; callers must have done them and must have a
	 * connected socket.
	 */
	private static TonicResponseData requestInternal(String requestUri, Map<String, Object> headers,
			Map<String, Object> body, long timeout) {
		WmLog.i(TAG, "requestInternal: " + requestUri + " : " + headers + " : " + body);

		TonicResponseData response;
		if (requestUri == null) {
			WmLog.e(TAG, "[requestInternal] Invalid RequestUri: " + requestUri);
			response = new TonicResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER));

		} else {
			String requestObject = getRequestMessage(requestUri, headers, body);

			if (requestObject == null) {
				WmLog.e(TAG, "[requestInternal] Invalid Request: " + requestUri);
				response = new TonicResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER));
			} else {
				response = manager.send(requestUri, requestObject, timeout);
				WmLog.i(TAG, "request: " + requestObject + ", response: " + response);

				// no response within the timeout
				if (response == null) {
					response = new TonicResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_TIMEOUT));
				}
			}
		}

		return response;
	}

	private static String getRequestUri(String protocol, String version, String api) {
		String requestUri;
		long requestId = TonicService.requestIdGenerator.nextLong();
		requestUri = protocol + "://" + version + "/" + api + "?qid=" + requestId;
		String playerKey = AuthService.getPlayerKey();
		if (playerKey != null) {
			requestUri += "&src=" + playerKey;
		}
		return requestUri;
	}

	// builds the JSON message [uri, header, body]
	private static String getRequestMessage(String requestUri, Map<String, Object> requestHeader,
			Map<String, Object> requestBody) {
		String requestMessage = null;
		try {
			JSONArray requestObject = new JSONArray();

			requestObject.add(requestUri);

			// Headers and body are copied into fresh LinkedHashMaps, so a null argument still
			// serializes as {} and insertion order is kept in the output.
			Map<String, Object> header = new LinkedHashMap<String, Object>();
			if (requestHeader != null) {
				header.putAll(requestHeader);
			}

			Map<String, Object> body = new LinkedHashMap<String, Object>();
			if (requestBody != null) {
				body.putAll(requestBody);
			}

			requestObject.add(header);
			requestObject.add(body);

			requestMessage = requestObject.toJSONString();
			WmLog.i(TAG, "request message: " + requestMessage);
		} catch (Exception e) {
			// Any serialization failure is logged and yields null, which callers log as an invalid
			// request.
			WmLog.e(TAG, e.toString(), e);
		}
		return requestMessage;
	}
}
