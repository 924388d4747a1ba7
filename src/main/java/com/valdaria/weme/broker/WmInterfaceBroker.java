/*
 * Dispatches JSON request strings to handlers registered by uri in WmInterfaceBrokerRegistry.
 * requestAsync passes the callback to the matching async handler, which then owns the reply. When
 * no handler matches or the request cannot be read, the broker itself posts an error response to
 * the callback through UiThreadManager. requestSync returns either the sync handler's string or an
 * error JSON string directly.
 */
package com.valdaria.weme.broker;

import android.app.Activity;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.UiThreadManager;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WmInterfaceBroker {

    private static final String TAG = "WmInterfaceBroker";

    public static final String DOMAIN = "WmInterfaceBroker";

    static {
        WmInterfaceBrokerRegistry.initialize();
    }

    private WmInterfaceBroker() {
    }

    public interface WmInterfaceBrokerCallback {
        abstract void onResponse(String response);
    }

    /**
     * Expects a JSON object with "uri", an optional "params" object and an optional "requestId".
     * Malformed JSON yields null from parse, and the get on it throws; a wrong-typed field fails a
     * cast. An exception thrown from handler.handle reaches the same catch. Each of these ends in
     * a PARSING_FAILURE response sent to the callback.
     */
    public static void requestAsync(final Activity activity, final String request, final WmInterfaceBrokerCallback callback) {
        WmLog.d(TAG, "requestAsync: " + request);

        String uri = null;
        String requestId = null;

        try {
            JSONObject requestMap = (JSONObject) JSONValue.parse(request);
            uri = (String) requestMap.get("uri");

            Map<String,Object> parameter = (Map<String,Object>) requestMap.get("params");
            requestId = (String) requestMap.get("requestId");
            WmLog.d(TAG, "requestAsync requestId: " + requestId);

            WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler handler = WmInterfaceBrokerRegistry.getAsyncInterfaceHandler(uri);

            if (handler != null) {
                handler.handle(activity, uri, requestId, parameter, callback);
            } else {
                final WmError error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, "not supported interface: " + uri);
                final String response = InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, error);

                // The error reply for an unknown uri goes to the callback through UiThreadManager
                // rather than being invoked inline.
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }

        } catch (Exception e) {
            WmLog.d(TAG, "handleAsyncRequest: " + request, e);

            // A missing uri is replaced with "" so the response carries an empty string; a null
            // requestId is simply omitted by the builder.
            if (uri == null) {
                uri = "";
            }

            final WmError error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_PARSING_FAILURE, "json parsing error: " + request);
            final String response = InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, error);

            UiThreadManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(response);
                }
            });
        }
    }

    /**
     * Reads no requestId, so every response this method builds itself omits it. A handler's return
     * value is passed back unchanged, and exceptions from parsing or from the handler become a
     * PARSING_FAILURE response string.
     */
    public static String requestSync(Activity activity, String request) {
        WmLog.d(TAG, "requestSync: " + request);

        String response  = null;
        String uri = null;

        try {
            JSONObject requestMap = (JSONObject) JSONValue.parse(request);
            uri = (String) requestMap.get("uri");

            Map<String,Object> parameter = (Map<String,Object>) requestMap.get("params");

            WmInterfaceBrokerRegistry.WmInterfaceBrokerSyncHandler handler = WmInterfaceBrokerRegistry.getSyncInterfaceHandler(uri);

            if (handler != null) {
                response = handler.handle(activity, uri, parameter);
                WmLog.d(TAG, "requestSync returns " + response);

            } else {
                WmError error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, "not supported interface: " + uri);
                response = InterfaceBrokerUtil.makeResponseJSONString(uri, null, error);
            }
        } catch (Exception e) {
            WmLog.d(TAG, "handleSyncRequest: " + request, e);

            if (uri == null) {
                uri = "";
            }

            WmError error = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_PARSING_FAILURE, "json parsing error: " + request);
            response = InterfaceBrokerUtil.makeResponseJSONString(uri, null, error);
        }

        return response;
    }
}
