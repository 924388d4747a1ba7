/*
 * Refreshes a Yahoo Japan OAuth access token and decides when a refresh is due. isNeedRefreshToken
 * compares the stored "expires_in" value, held as an absolute millisecond time, against the gate
 * timestamp from WmCore. requestRefreshToken posts the client id and stored refresh token as a
 * form to the URL chosen by getYahooJapanAccessTokenServerUrl. On success it writes the new access
 * token and a recomputed absolute expiry back into the same WmAuthData. Both methods use the gate
 * timestamp as their clock, so the expiry one writes is in the format the other reads.
 */
package com.valdaria.weme.auth.yahoo.japan;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.serverInfo.WmOAuthServerInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONValue;

public class YahooJapanAuthService {
    private static final String TAG = "YahoojpAuthService";

    private static final String DOMAIN = "YahoojpAuth";

    public static class ParameterKey {
        public static final String CLIENT_ID = "client_id";
        public static final String CLIENT_SECRET = "client_secret";
        public static final String REDIRECT_URI = "redirect_uri";
        public static final String STATE = "state";
        public static final String GRANT_TYPE = "grant_type";

        public static final String ACCESS_TOKEN = "access_token";
        public static final String TOKEN_TYPE = "token_type";
        public static final String EXPIRES_IN = "expires_in";
        public static final String REFRESH_TOKEN = "refresh_token";
    }

    /**
     * Starts from true and clears it only when the stored expiry is at least 30 seconds past the
     * gate time; any exception inside the try also leaves it true, including a missing or
     * non-numeric "expires_in". Example: expires_in "1000000" and gate time 980000 give gateTime
     * 1010000, and 1000000 < 1010000, so a refresh is needed.
     */
    public static boolean isNeedRefreshToken(WmAuthData authData) {
        boolean needRefreshToken = true;

        String expires_in = authData.getAuthData("expires_in");

        try {
            long dbExpiredTime = Long.parseLong(expires_in);
            long gateTime = WmCore.getInstance().getGateInfo().getTimestamp().getTime();
            //gate_time에 30초를 더해 비교함
            gateTime += 30 * 1000;

            WmLog.d(TAG, "expires_in:" + expires_in);
            WmLog.d(TAG, "gate_time:" + gateTime);

            if (dbExpiredTime < gateTime) {        //만료 ms가 gate_time 보다 작은 경우 : 만료된 것으로 판단
                WmLog.d(TAG, "token is expired: " + dbExpiredTime
                        + " : " + gateTime);
            } else {
                WmLog.d(TAG, "token is NOT expired");
                needRefreshToken = false;
            }
        } catch (Exception e) {
            WmLog.e(TAG, e.toString(), e);
        }

        return needRefreshToken;
    }

    /**
     * The fixed URL is used only when the zone's server info has no Yahoo Japan entry; if an entry
     * exists, its URL is returned as is, even when empty.
     */
    public static String getYahooJapanAccessTokenServerUrl() {

        WmCommonTypes.WmServerZone serverZone = WmCore.getInstance().getConfiguration().getServerZone();
        Context context = SdkManager.getContext();
        WmOAuthServerInfo.WmOauthProviderInfo oauthProviderInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, serverZone).getYahooJP();

        if (oauthProviderInfo == null) {
            return "https://auth.login.yahoo.co.jp/yconnect/v1/token";
        }

        return oauthProviderInfo.getAccess_token_URL();
    }

    /**
     * Outcomes are: NOT_SUPPORTED for an empty URL; AUTH_FAILURE when form encoding fails or the
     * reply has no access_token; PARSING_FAILURE when the body cannot be read as expected; and an
     * HTTP-derived result for a non-success response. On success, authData is changed in place and
     * also returned inside the ResponseData.
     */
    public static ResponseData requestRefreshToken(Context context, WmAuthData authData) {

        ResponseData responseData = null;

        WmLog.d(TAG, "requestRefreshToken:" + authData);

        // The capacity of 2 is only an initial size; three pairs are added, and the list grows to
        // hold them.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair(ParameterKey.CLIENT_ID, authData.getAuthData("yahoojpClientId")));
        params.add(new BasicNameValuePair(ParameterKey.REFRESH_TOKEN, authData.getAuthData("refreshToken")));
        // The grant_type value is the literal "refresh_token", taken from the key constant of the
        // same spelling.
        params.add(new BasicNameValuePair(ParameterKey.GRANT_TYPE, ParameterKey.REFRESH_TOKEN));

        String requestUrl = getYahooJapanAccessTokenServerUrl();

        if (TextUtils.isEmpty(requestUrl)) {
            responseData = new ResponseData(WmError.getResult(
                    DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED));
        } else {

            UrlEncodedFormEntity formEntity = null;
            try {
                formEntity = new UrlEncodedFormEntity(params);
            } catch (UnsupportedEncodingException e) {
                return new ResponseData(WmError.getResult(
                        DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
            }

            // The STRING response type is what makes the cast of getContent to String below valid.
            HttpManager.HttpResponseData httpResponseData = HttpManager.requestPOST(
                    context, requestUrl, null, formEntity, HttpManager.HttpResponseType.STRING);

            if (httpResponseData.isSuccess()) {
                String responseJsonString = (String) httpResponseData.getContent();

                WmLog.d(TAG, "Response JSON String length: " + (responseJsonString == null ? 0 : responseJsonString.length()));
                Map<String, String> responseDataMap = null;

                try {

                    // json-simple returns null for unparsable text, which makes containsKey throw;
                    // a non-object reply fails the Map cast. Both cases end in the catch as
                    // PARSING_FAILURE.
                    responseDataMap = (Map<String, String>) JSONValue
                            .parse(responseJsonString);

                    if (responseDataMap.containsKey(ParameterKey.ACCESS_TOKEN)) {
                        WmLog.d(TAG, "refresh token is success");

                        String accessToken = responseDataMap.get(ParameterKey.ACCESS_TOKEN);
                        String expires_in = responseDataMap.get(ParameterKey.EXPIRES_IN);

                        // Converts the relative seconds from the server into the absolute
                        // gate-based millisecond expiry that isNeedRefreshToken reads. Example:
                        // "3600" with gate time 1000000 gives 3600000 + 1000000 = 4600000, stored
                        // as "4600000". An empty value is stored unconverted.
                        if (!TextUtils.isEmpty(expires_in)) {
                           long expires_in_sec = Long.parseLong(expires_in);
                           long expiresInMillis = expires_in_sec * 1000;
							
                           long expiredGateTime = WmCore.getInstance().getGateInfo().getTimestamp().getTime() + expiresInMillis;
                           
                           expires_in = "" + expiredGateTime;
                        }

                        WmLog.d(TAG, "[refresh token] accessToken" + (TextUtils.isEmpty(accessToken) ? " empty" : " received"));
                        WmLog.d(TAG, "[refresh token] expires_in" + expires_in);

                        // These stored keys differ from the wire names; the stored refresh token
                        // is left unchanged.
                        authData.putAuthData("accessToken", accessToken);
                        authData.putAuthData("expires_in", expires_in);

                        responseData = new ResponseData(WmError.getSuccessResult(DOMAIN), authData);

                    } else {
                        WmLog.e(TAG, "refresh token is failed: " + responseJsonString);
                        responseData = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE, responseJsonString));
                    }

                } catch (Exception e) {
                    WmLog.e(TAG, "failed to parsing: " + responseJsonString, e);
                    responseData = new ResponseData(WmError.getResult(
                            DOMAIN, WmErrorCode.WM_ERR_PARSING_FAILURE,
                            responseJsonString));
                }
            } else {
                WmLog.d(TAG, "failed Response code : " + httpResponseData.getStatusCode());
                // A non-success HTTP result is converted into a ResponseData by the response
                // helper rather than by a fixed error code.
                responseData = httpResponseData.toResponseData(DOMAIN);
            }
        }

        return responseData;
    }
}
