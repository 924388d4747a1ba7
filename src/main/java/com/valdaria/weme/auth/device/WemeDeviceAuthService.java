/*
 * Registers the device or starts a device change against URLs configured for the current server
 * zone. insertDevice runs synchronously on the calling thread: it sends an HTTP GET with device
 * and environment parameters and returns a ResponseData. On success that result holds "device"
 * auth data with the device key and the server-assigned sequence; otherwise it holds an error.
 * requestDeviceChange does no network work itself. It checks its inputs on the UI thread and
 * either reports an error to the callback or opens DeviceChangeDialog, which delivers the result
 * later.
 */
package com.valdaria.weme.auth.device;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmDeviceAuth;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.serverInfo.WmServerInfo;
import com.valdaria.weme.util.DeviceUtil;
import com.valdaria.weme.util.LocaleUtil;
import com.valdaria.weme.util.StringUtil;
import com.valdaria.weme.util.TelephonyUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WemeDeviceAuthService {
    private static final String TAG = "WemeDeviceAuthService";
    private static final String DOMAIN = "DeviceAuth";
    
    /**
     * Only static members, so no instances are made.
     */
    private WemeDeviceAuthService() {
    }
    
    /**
     * Errors come back in order: no context or an empty device key gives NOT_INITIALIZED, and an
     * empty URL gives NOT_SUPPORTED. Any exception inside the try, such as a body that is not a
     * JSON object, becomes AUTH_FAILURE with the exception text.
     */
    public static ResponseData insertDevice() {
        WmLog.d(TAG, "insertDevice");
        ResponseData result = null;
        try {
            Context context = SdkManager.getContext();
            
            if (context == null) {
                WmLog.e(TAG, "Context is not defined");
                return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED));
            }
            
            String deviceId = WmSystem.getDeviceKey(context);
            if (TextUtils.isEmpty(deviceId))  {
                WmLog.e(TAG, "Device ID is not defined");
                return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED));
            }

            String url = getDeviceAuthUrl();
            if (TextUtils.isEmpty(url)) {
                WmLog.e(TAG, "Device Auth URL is not defined");
                return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED));
            }
            // Unlike the dialog's parameters, these include "regmarket" and omit device_seq and
            // returnurl.
            Map<String, String> paramMap = new LinkedHashMap<String, String>();
            paramMap.put("device_id", deviceId);
            paramMap.put("game_id", WmCore.getInstance().getConfiguration().getGameCode());
            paramMap.put("regmarket", WmCore.getInstance().getConfiguration().getMarketCode());
            paramMap.put("telcorp", TelephonyUtil.getNetworkOperatorName(context));
            paramMap.put("model", DeviceUtil.getDeviceModel());
            paramMap.put("os", SdkManager.getOSName());
            paramMap.put("osver", WmSystem.getOSVersion());
            paramMap.put("country", LocaleUtil.getCountry(context));
            
            url = StringUtil.makeRequestUrl(url, paramMap);
            WmLog.i(TAG, "insertDevice> Url: " + url);
            
            // The body is requested as STRING, which is why the content is cast to String below;
            // any response that is not a success gives INVALID_SERVER_RESPONSE.
            HttpManager.HttpResponseData response = HttpManager.requestGET(context, url, null, HttpManager.HttpResponseType.STRING);
            if (!response.isSuccess()) {
                return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE));
            }
            
            String respString = (String)response.getContent();
            WmLog.i(TAG, "insertDevice> Response: " + respString);

            JSONObject respJson = (JSONObject)JSONValue.parse(respString);
            String respResult = (String)respJson.get("result");

            String deviceSeq = null;
            // "true" is matched ignoring case; any other value, or a missing key, gives
            // AUTH_FAILURE carrying the raw response body.
            if (Boolean.TRUE.toString().equalsIgnoreCase(respResult)) {
                deviceSeq = (String)respJson.get("device_seq");
                
                WmLog.i(TAG, "insertDevice> Device ID: " + deviceId);
                WmLog.i(TAG, "insertDevice> Device Seq: " + deviceSeq);
                
                WmAuthData data = WmAuthData.createAuthData("device");
                data.putAuthData("deviceId", deviceId);
                data.putAuthData("deviceSeq", deviceSeq);
                result = new ResponseData(WmError.getSuccessResult(DOMAIN), data);
            } else {
                result = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE, respString));
            }
        }catch(Exception e) {
            WmLog.e(TAG, e.toString(), e);
            result = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE, e.toString()));
        }
        return result;
    }
    
    public static void requestDeviceChange(final Activity activity, final WmDeviceAuth.WmDeviceChangeRequestCallback callback) {
        // The device key and URL are resolved on the calling thread, while the checks, callback
        // and dialog creation all happen on the UI thread.
        final String deviceId = WmSystem.getDeviceKey(activity);
        final String deviceAuthUrl = getDeviceChangeUrl();

        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(deviceId)) {
                    WmLog.e(TAG, "Device ID is not defined");
                    if(callback != null) {
                        callback.onRequestDeviceChange(
                                WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED), null);
                    }
                } else if (TextUtils.isEmpty(deviceAuthUrl)) {
                    WmLog.e(TAG, "Device Auth URL is not defined");
                    if(callback != null) {
                        callback.onRequestDeviceChange(
                                WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED), null);
                    }
                } else {
                    // Nothing is reported here; the dialog calls the callback once the user
                    // cancels or the page returns.
                    new DeviceChangeDialog(activity, deviceId, deviceAuthUrl, callback).show();
                }
            }
        });
    }

    /**
     * Returns "" when no server info exists for the zone, which insertDevice reports as
     * NOT_SUPPORTED.
     */
    private static String getDeviceAuthUrl() {
        WmCommonTypes.WmServerZone serverzone = WmCore.getInstance().getConfiguration().getServerZone();
        Context context = SdkManager.getContext();
    
        WmServerInfo serverData = WmServerInfo.getServerInfoWithServerZone(context, serverzone);
        String url = "";
        if(serverData != null){
            url = serverData.getWemeDeviceAuth();
        }
        return url;
    }

    /**
     * Same zone lookup as getDeviceAuthUrl but returns the device-change URL, again "" without
     * server info.
     */
    private static String getDeviceChangeUrl() {
        WmCommonTypes.WmServerZone serverzone = WmCore.getInstance().getConfiguration().getServerZone();
        Context context = SdkManager.getContext();
    
        WmServerInfo serverData = WmServerInfo.getServerInfoWithServerZone(context, serverzone);
        String url = "";
        if(serverData != null){
            url = serverData.getWemeDeviceChange();
        }
        return url;
    }
}
