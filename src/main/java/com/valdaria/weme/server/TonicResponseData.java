/*
 * Turns one raw server message, a JSON array of request path, header object and body, into a
 * response whose result is success for HTTP 200 and otherwise an error built from the header's
 * code. getTonicResponseData parses messages, while the public constructor builds an error-only
 * response with no path, header or body. A malformed message becomes an invalid-server-response
 * error instead of an exception, so the caller gets an object back.
 */
package com.valdaria.weme.server;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/*
 * <pre>
 *     message ==> [PATH, HEADER, BODY]
 *       PATH   ==> String
 *       HEADER ==> {"code": 404, "status": "Not Found"}
 *       BODY   ==> {  "JSON API"  }
 * </pre>
 */
public class TonicResponseData extends ResponseData {
    private static final String TAG = "TonicResponseData";
    private static final String RESPONSE_CODE = "code";
    private static final int HTTP_RESPONSE_OK = 200;
    private static final String DOMAIN = "TonicConnnector";

    /**
     * Path echoed back by the server, which SyncSendRequest uses to match the reply to its
     * request; null when parsing failed.
     */
    private final String requestUri;
    private final Map<String, Object> header;

    private TonicResponseData(WmError result, String requestUri, Map<String, Object> header, Object body) {
        super(result, body);
        this.requestUri = requestUri;
        this.header = header;
    }

    public TonicResponseData(WmError result) {
        this(result, null, null, null);
    }

    public static TonicResponseData getTonicResponseData(String responseMessage) {
        TonicResponseData data;
        try {
            JSONArray responseMessageArray = (JSONArray) JSONValue.parse(responseMessage);
            String requestUri = (String) responseMessageArray.get(0);
            JSONObject responseHeader = (JSONObject) responseMessageArray.get(1);
            Object responseBody = responseMessageArray.get(2);

            WmError responseResult;
            // json-simple parses integers as Long, so the code is read through Number; for example
            // a header {"code": 404} gives 404 and WmError.getResult(DOMAIN, 404), while a missing
            // code throws here and lands in the catch.
            int httpResponseCode = ((Number) responseHeader.get(RESPONSE_CODE)).intValue();
            if (httpResponseCode == HTTP_RESPONSE_OK)
                responseResult = WmError.getSuccessResult(DOMAIN);
            else {
                responseResult = WmError.getResult(DOMAIN, httpResponseCode);
            }

            data = new TonicResponseData(responseResult, requestUri, responseHeader, responseBody);
        } catch (Exception e) {
            WmLog.e(TAG, e.toString(), e);
            data = new TonicResponseData(WmError.getResult(DOMAIN,
                    WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE, e.toString()));
        }

        return data;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public Map<String, Object> getHeader() {
        return header;
    }

    @Override
    public String toString() {
        String resultString = result.toString();
        resultString += " : " + requestUri + " : " + header + " : " + response;
        return resultString;
    }
}
