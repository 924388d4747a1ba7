/*
 * Caches the gate server's info for the configured server zone and blocks callers while a fresh
 * copy is fetched. loadGateInfo returns the cache while it is valid. Otherwise it resolves the
 * zone's server info, starts an asynchronous WmGate request and waits on a MutexLock until the
 * callback stores the result. Every callback, whether it succeeds or fails, schedules a one-shot
 * Timer for the domain's lifetime. When that timer fires, the cache is marked invalid and, if auto
 * refresh is on, fetched again, so fetches repeat on their own. Registered listeners are told of
 * each accepted update, and checkPlayable turns a gate info into success or a blocking error.
 */
package com.valdaria.weme.gate;

import android.content.Context;

import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.serverInfo.WmServerInfo;
import com.valdaria.weme.util.MutexLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class GateInfoManager {
    private static final String TAG = "GateInfoManager";

    private final Context context;
    private final WmConfiguration config;

    /**
     * Held for all of loadGateInfo and by the refresh task, so only one fetch runs at a time and
     * invalidation cannot interleave with a load.
     */
    private final Object lock = new Object();
    private final List<WmCore.WmGateInfoUpdateListener> listenerList = new ArrayList<>();

    /**
     * Last response that passed the game, domain and client check; null until the first one, and
     * kept unchanged through later failures.
     */
    private WmGateInfo cachedGateInfo;
    private Timer refreshTimer;

    /**
     * Volatile because the refresh task reads it on the timer thread; every loadGateInfo sets it,
     * even after stopAutoRefresh, and only stopAutoRefresh clears it.
     */
    private volatile boolean autoRefresh = false;

    // 캐시 데이터의 유효 여부를 판단
    private boolean cachedDataValid = false;

    public GateInfoManager(Context context, WmConfiguration config) {
        this.context = context;
        this.config = config;
    }

    public WmGateInfo getGateInfo() {
        return cachedGateInfo;
    }

    /**
     * 캐시가 유효하면 캐시된 게이트 정보를 반환하고,
     * 아니면 게이트 서버에 요청한 뒤 응답이 올 때까지 기다린다.
     */
    public ResponseData loadGateInfo() {
        // A second caller waits here until the first returns, then finds the cache valid if the
        // first fetch was accepted.
        synchronized (lock) {
            autoRefresh = true;
            ResponseData responseData;

            if (cachedDataValid) {
                responseData = new ResponseData(WmError.getSuccessResult(WmGate.WM_ERR_DOMAIN_GATE), cachedGateInfo);
            } else {
                // Only this MutexLock is handed to the callback to unlock, and the field lock stays
                // held throughout.
                final MutexLock responseLock = MutexLock.createLock();

                WmServerInfo serverInfo = WmServerInfo.getServerInfoWithServerZone(context, config.getServerZone());
                // Returning here sends no request and sets no refresh timer, so nothing reloads on
                // its own after this failure.
                if (serverInfo == null) {
                    return new ResponseData(WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_PARSING_FAILURE, "resource not install in res/xml"), null);
                }
                WmGate.requestGateInfo(context, serverInfo.getWemeGate(),
                        config.getGameCode(), config.getGameVersion(), config.getDomain(), config.getMarketCode(), serverInfo.getWemeCountryCode(),
                        new WmGate.WmRequestGateInfoCB() {
                            @Override
                            public void onGateInfoReceived(WmError result, WmGateInfo gateInfo) {
                                if (result.isSuccess()) {

                                    // A successful reply is still rejected unless game, game
                                    // domain and client are all present; a rejected reply leaves
                                    // the cache and its validity as they were.
                                    if (gateInfo.getGame() != null && gateInfo.getGameDomain() != null && gateInfo.getClient() != null) {
                                        cachedGateInfo = gateInfo;
                                        cachedDataValid = true;
                                        notifyUpdateEvent(gateInfo);
                                        responseLock.setData("result", result);
                                    } else {
                                        WmLog.e(TAG, "GATE Info is invalid: "+gateInfo);
                                        responseLock.setData("result", WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE));
                                    }
                                } else {
                                    responseLock.setData("result", result);
                                }

                                // Runs after success and failure alike, so a failed fetch is
                                // retried once the lifetime passes.
                                setRefreshTimer();
                                responseLock.unlock();
                            }
                        });
                responseLock.lock();
                WmError result = (WmError) responseLock.getData("result");
                // On failure this still carries cachedGateInfo, which may be an earlier accepted
                // result or null.
                responseData = new ResponseData(result, cachedGateInfo);
            }
            return responseData;
        }
    }

    /**
     * Stops only future reloads: a pending timer still fires and marks the cache invalid, so the
     * next loadGateInfo fetches again.
     */
    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void addGateInfoUpdateListener(final WmCore.WmGateInfoUpdateListener listener) {
        synchronized (listenerList) {
            listenerList.add(listener);
        }
    }

    public void removeGateInfoUpdateListener(final WmCore.WmGateInfoUpdateListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    /**
     * A maintenance entry wins over any client status; otherwise only the essential-upgrade and
     * finished statuses fail, and every other status, unknown included, passes.
     */
    public static WmError checkPlayable(final WmGateInfo gateInfo) {
        WmError result;

        if (gateInfo == null) {
            return WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE);
        }

        if(gateInfo.getMaintenance() != null) {
            result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_UNDER_MAINTENANCE);
        }
        else {
            WmGateTypes.WmGateServiceStatus status = gateInfo.getClient().getStatus();

            switch (status) {
                case WM_GATE_SERVICE_UPGRADE_ESSENTIAL:
                    result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_INVALID_VERSION);
                    break;
                case WM_GATE_SERVICE_FINISHED:
                    result = WmError.getResult(WmGate.WM_ERR_DOMAIN_GATE, WmErrorCode.WM_ERR_SERVICE_CLOSED);
                    break;
                case WM_GATE_SERVICE_UPGRADE_RECOMMEND:
                default:
                    result = WmError.getSuccessResult(WmGate.WM_ERR_DOMAIN_GATE);
                    break;
            }
        }

        return result;
    }

    private void notifyUpdateEvent(final WmGateInfo updatedGateInfo) {
        synchronized (listenerList) {
            // Each listener gets its own posted runnable holding the same gateInfo; the list
            // monitor covers only the posting, not the listener calls.
            for (final WmCore.WmGateInfoUpdateListener listener : listenerList) {
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGateInfoUpdated(updatedGateInfo);
                    }
                });
            }
        }
    }

    private void setRefreshTimer() {
        int lifetime;
        try {
            // 게이트 도메인의 lifeTime(초), 없으면 60초
            String lifeTimeStr = (String)cachedGateInfo.getGameDomain().getObject("lifeTime");
            WmLog.d(TAG, "Get lifetime from Gate: " + lifeTimeStr);

            // For example lifeTime "30" gives 30 and an interval of 30000 ms; a non-numeric value,
            // or a null cache after a failed first fetch, throws and falls back to 60.
            lifetime = (lifeTimeStr != null) ? Integer.parseInt(lifeTimeStr) : 60;
            WmLog.d(TAG, "Set lifetime: " + lifetime);
        } catch (Exception e) {
            WmLog.e(TAG, e.toString() + " in setRefreshTimer");
            lifetime = 60;
        }

        long interval = lifetime * 1000;

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = new Timer();
        TimerTask refreshTimerTask = new RefreshTimerTask();
        refreshTimer.schedule(refreshTimerTask, interval);
    }

    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                // Cleared before the auto-refresh check so the cache counts as expired even when
                // reloading is off.
                cachedDataValid = false;
                if (autoRefresh) {
                    loadGateInfo();
                }
            }
        }
    }
}
