/*
 * Builds the JSON strings that the broker returns to callers. Each string is an object with "uri",
 * an optional "requestId", and an "error" object holding the code, domain and description of a
 * WmError. The shorter overloads pass a null addon map, or a success result in the broker's
 * domain, to the four-argument builder.
 */
package com.valdaria.weme.broker;

import android.text.TextUtils;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;

import java.util.Map;

import org.json.simple.JSONObject;

public class InterfaceBrokerUtil {

    private static final String TAG = "InterfaceBrokerUtil";

    private InterfaceBrokerUtil() {
    }

    public static String makeSuccessResponseJSONString(String uri, String requestId) {
        return makeSuccessResponseJSONString(uri, requestId, null);
    }

    public static String makeSuccessResponseJSONString(String uri, String requestId, Map<String, Object> addon) {
        return makeResponseJSONString(uri, requestId, WmError.getSuccessResult(WmInterfaceBroker.DOMAIN), addon);
    }

    public static String makeResponseJSONString(String uri, String requestId, WmError error) {
        return makeResponseJSONString(uri, requestId, error, null);
    }

    /**
     * Empty or null requestId is left out, but uri is always put, even when null. Addon entries
     * are merged at the top level after "error", so an addon key named "uri", "requestId" or
     * "error" overwrites the built value. Example: uri "a/b" with requestId "" gives
     * {"uri":"a/b","error":{"code":...}}.
     */
    public static String makeResponseJSONString(String uri, String requestId, WmError error, Map<String, Object> addon) {
        JSONObject responseMap = new JSONObject();

        responseMap.put("uri", uri);

        if (!TextUtils.isEmpty(requestId)) {
            responseMap.put("requestId", requestId);
        }

        JSONObject errorMap = new JSONObject();
        errorMap.put("code", error.getCode());
        if (error.getDomain() != null) {
            errorMap.put("domain", error.getDomain());
        }
        if (error.getDescription() != null) {
            errorMap.put("desc", error.getDescription());
        }

        responseMap.put("error", errorMap);

        if (addon != null) {
            responseMap.putAll(addon);
        }

        String responseString = responseMap.toJSONString();
        WmLog.d(TAG, "makeResponseJSONString: " + responseString);

        return responseString;
    }

    /**
     * Differs from makeResponseJSONString only in merging addon into the error object, so extra
     * detail sits beside code, domain and desc; an addon key such as "code" or "desc" replaces
     * that field.
     */
    public static String makeResponseJSONStringWithErrorDetail(String uri, String requestId, WmError error, Map<String, Object> addon) {
        JSONObject responseMap = new JSONObject();

        responseMap.put("uri", uri);

        if (!TextUtils.isEmpty(requestId)) {
            responseMap.put("requestId", requestId);
        }

        JSONObject errorMap = new JSONObject();
        errorMap.put("code", error.getCode());
        if (error.getDomain() != null) {
            errorMap.put("domain", error.getDomain());
        }
        if (error.getDescription() != null) {
            errorMap.put("desc", error.getDescription());
        }

        if (addon != null) {
            errorMap.putAll(addon);
        }


        responseMap.put("error", errorMap);

        String responseString = responseMap.toJSONString();
        WmLog.d(TAG, "makeResponseJSONString: " + responseString);

        return responseString;
    }

    /**
     * Gives a NOT_INITIALIZED error response for the given uri and requestId in the broker's
     * domain.
     */
    public static String getNotInitializedSDKError(String uri, String requestId) {
        WmLog.d(TAG, "getNotInitializedSDKError: " + uri);

        WmError error = WmError.getResult(WmInterfaceBroker.DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED);

        return InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, error);
    }
}
