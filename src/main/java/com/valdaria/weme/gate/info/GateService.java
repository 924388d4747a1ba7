/*
 * Builds the gate request URL, performs a blocking HTTP GET and turns the reply into a
 * ResponseData carrying a WmGateInfo or an error. It also maps a client's status text to a
 * WmGateServiceStatus for WmGateClient. requestGateInfo holds its thread for the whole request,
 * which is why WmGate calls it from a worker.
 */
package com.valdaria.weme.gate.info;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.gate.WmGate;
import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.JSONUtil;
import com.valdaria.weme.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GateService {
    private static final String TAG = "GateService";

    public static ResponseData requestGateInfo(final Context context, final String serverZoneUrl, final String gameCode,
                                               final String gameVersion, final String domain, final String marketCode, final String countryCode) {
        WmLog.d(TAG, "requestGateInfo");

        // Appends /service.json straight onto the zone URL with no separator handling.
        final String gateServerUrl = (serverZoneUrl + "/service.json");
        // LinkedHashMap keeps insertion order, so iterating it yields game, version, domain,
        // market, deviceKey and country in that order.
        final Map<String, String> urlParams = new LinkedHashMap<>();
        urlParams.put("game", gameCode);
        urlParams.put("version", gameVersion);
        urlParams.put("domain", domain);
        urlParams.put("market", marketCode);
        // The device key comes from WmSystem for this context rather than from the caller.
        urlParams.put("deviceKey", WmSystem.getDeviceKey(context));

        // An empty country code is only logged; the request still goes out with it.
        if (TextUtils.isEmpty(countryCode)){
            WmLog.e(TAG, "countryCode is empty");
        }

        urlParams.put("country", countryCode);

        final String requestUrl = StringUtil.makeRequestUrl(gateServerUrl, urlParams);

        // No headers are passed and the body is asked for as a String, which the cast below relies
        // on.
        final HttpManager.HttpResponseData httpResponseData = HttpManager.requestGET(context, requestUrl, null, HttpManager.HttpResponseType.STRING);
        WmLog.i(TAG, "HttpResponse: " + httpResponseData);

        final ResponseData responseData;
        // A null response and a non-success HTTP status share WM_ERR_CONNECTION_FAILURE, while an
        // unparsable body gets WM_ERR_PARSING_FAILURE.
        if (httpResponseData == null) {
            responseData = new ResponseData(WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_CONNECTION_FAILURE));
        } else if (httpResponseData.isSuccess()) {
            final Map<String, Object> gateInfoMap = JSONUtil.jsonStringToMap((String) httpResponseData.getContent());
            WmLog.d(TAG, "gateInfoMap: " + gateInfoMap);

            // A null map from JSONUtil means the body could not be parsed; otherwise WmGateInfo
            // gets the whole parsed map.
            if (gateInfoMap != null) {
                final WmGateInfo gateInfo = new WmGateInfo(gateInfoMap);
                responseData = new ResponseData(WmError.getSuccessResult(WmGate.WM_ERR_DOMAIN_GATE), gateInfo);
            } else {
                responseData = new ResponseData(WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_PARSING_FAILURE));
            }
        } else {
            responseData = new ResponseData(WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_CONNECTION_FAILURE));
        }

        return responseData;
    }

    /**
     * Matching ignores case, so "Service" and "SERVICE" both give WM_GATE_SERVICE_SERVICE; null,
     * empty or any other text gives WM_GATE_SERVICE_UNKNOWN, so the result is never null.
     */
    static WmGateTypes.WmGateServiceStatus convertStringToServiceStatus(final String service) {
        WmGateTypes.WmGateServiceStatus statusOut;

        if ("service".equalsIgnoreCase(service)){
            statusOut = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_SERVICE;
        }
        else if ("Prepare".equalsIgnoreCase(service)){
            statusOut = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_PREPARE;
        }
        else if ("finish".equalsIgnoreCase(service)){
            statusOut = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_FINISHED;
        }
        else if ("test".equalsIgnoreCase(service)){
            statusOut = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_TEST;
        }
        else if ("upgraderecommend".equalsIgnoreCase(service)){
            statusOut = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_UPGRADE_RECOMMEND;
        }
        else if ("upgradeneed".equalsIgnoreCase(service)){
            statusOut = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_UPGRADE_ESSENTIAL;
        }
        else {
            statusOut = WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_UNKNOWN;
        }

        return statusOut;
    }
}
