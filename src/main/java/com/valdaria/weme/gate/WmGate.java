/*
 * Checks a gate request's arguments and runs the request off the caller's thread, reporting each
 * outcome only through the callback. If one of the required arguments is empty, the call ends with
 * an invalid-parameter error and nothing is sent; otherwise GateService.requestGateInfo runs
 * through ThreadPoolManager. Every result, including validation errors and caught exceptions, is
 * delivered through UiThreadManager.runOnUiThread. A null callback still lets a valid request run,
 * but its result is dropped.
 */
package com.valdaria.weme.gate;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.info.GateService;
import com.valdaria.weme.gate.info.WmGateInfo;

public final class WmGate {
    private static final String TAG = "WmGate";
    /**
     * Error domain given to each WmError built by the gate code here, in GateInfoManager and in
     * GateService.
     */
    public static final String WM_ERR_DOMAIN_GATE = "WmGate";

    private WmGate() {
    }

    /**
     * Called once per request; gateInfo is null for the validation and exception errors built in
     * requestGateInfo.
     */
    public interface WmRequestGateInfoCB {
        public void onGateInfoReceived(final WmError result, final WmGateInfo gateInfo);
    }

    /**
     * All arguments except countryCode must be non-empty. The first empty one is reported with
     * WM_ERR_INVALID_PARAMETER and no request is sent.
     */
    public static void requestGateInfo(final Context context, final String serverZoneUrl,
                                       final String gameCode, final String gameVersion, final String domain, final String marketCode, final String countryCode,
                                       final WmRequestGateInfoCB callback) {
        // Logs every argument, the context's string form included, before any check.
        WmLog.i(TAG, "requestGateInfo: " + context + "," + serverZoneUrl + "," + gameCode + "," + gameVersion + "," + domain + "," + marketCode + "," + countryCode);

        if (context == null) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_PARAMETER, "context is null"), null);
                    }
                });
            }
            return;
        }

        // TextUtils.isEmpty treats null and "" alike, so both give this error, whose message says
        // null either way.
        if (TextUtils.isEmpty(serverZoneUrl)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_PARAMETER, "server zone is null"), null);
                    }
                });
            }
            return;
        }

        if (TextUtils.isEmpty(gameCode)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_PARAMETER, "gameCode is null"), null);
                    }
                });
            }
            return;
        }

        if (TextUtils.isEmpty(gameVersion)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_PARAMETER, "gameVersion is null"), null);
                    }
                });
            }
            return;
        }

        if (TextUtils.isEmpty(domain)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_PARAMETER, "domain is null"), null);
                    }
                });
            }
            return;
        }

        if (TextUtils.isEmpty(marketCode)) {
            if (callback != null) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_PARAMETER, "marketCode is null"), null);
                    }
                });
            }

            // countryCode is never checked here and reaches GateService even when empty.
            return;
        }

        // The HTTP call runs on a ThreadPoolManager worker, so requestGateInfo returns before any
        // response arrives.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                try {
                    // GateService returns a ResponseData for HTTP and parse failures too; only
                    // thrown exceptions reach the catch below.
                    final ResponseData responseData = GateService.requestGateInfo(context, serverZoneUrl, gameCode, gameVersion, domain, marketCode, countryCode);
                    if (callback != null) {
                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cast relies on GateService storing only a WmGateInfo as the
                                // response object.
                                callback.onGateInfoReceived(responseData.getResult(), (WmGateInfo) responseData.getResponse());
                            }
                        });
                    }

                } catch (final Exception e) {
                    // Any exception from the request becomes WM_ERR_UNKNOWN with the exception
                    // text as its message.
                    WmLog.e(TAG, e.toString(), e);

                    if (callback != null) {
                        UiThreadManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onGateInfoReceived(WmError.getResult(WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_UNKNOWN, e.toString()), null);
                            }
                        });
                    }
                }
            }
        });
    }
}
