/*
 * Sends a periodic presence heartbeat while started. start creates one Timer under a shared lock
 * and reads the interval in seconds from the gate's game domain, falling back to 120. It then
 * schedules HeartBeatTask at a fixed rate. Each run builds a payload with a rising sequence number
 * and sends it without waiting for a reply. stop cancels the timer, and a later start resets the
 * sequence to 1.
 */
package com.valdaria.weme.service;

import android.content.Context;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.util.LocaleUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public final class PresenceService
{
    private static final String TAG = "PresenceManager";

    final static private String SCHEME  = "prs";
    final static private String VERSION = "1.0";

    /**
     * Guards heartBeatTimer so that concurrent start and stop calls cannot create two timers or
     * cancel a half-built one.
     */
    private static final Object lock = new Object();

    private static Timer       heartBeatTimer = null;
    private static TimerTask   heartBeatTask = null;

    /**
     * Replaced on every start that creates a timer, so numbering restarts at 1 after stop followed
     * by start.
     */
    private static AtomicLong  sequenceId;

    public static void initialize(Context context)
    {
    }

    public static void start()
    {
        WmLog.d(TAG, "start");

        synchronized (lock) {
            // When a timer is already running, start does nothing and keeps the existing interval
            // and sequence.
            if (heartBeatTimer == null) {
                sequenceId = new AtomicLong(1);

                // Get HearBeat Interval from Gate

                int interval = 120;// default value

                // Any failure, such as missing gate data, a non-String value or a non-numeric
                // string, is logged and leaves interval at 120. For example, "abc" makes parseInt
                // throw before the assignment.
                try {
                    String intervalStr = (String) WmCore.getInstance().getGateInfo().getGameDomain().getObject("heartBeatInterval");
                    WmLog.d(TAG, "Get heartbeatInterval from Gate: " + intervalStr);

                    interval = (intervalStr != null) ? Integer.parseInt(intervalStr) : 120;
                    WmLog.d(TAG, "Set heartbeatInterval: " + interval);

                } catch (Exception e) {
                    WmLog.e(TAG, e.toString() + " in start");
                }

                // The seconds are multiplied as int and then widened, so the default 120 becomes
                // 120000 ms.
                long intervalMillis = interval * 1000;

                heartBeatTimer = new Timer();
                heartBeatTask = new HeartBeatTask();

                // The first beat fires after one full interval, not immediately.
                heartBeatTimer.scheduleAtFixedRate(
                        heartBeatTask,
                        intervalMillis,
                        intervalMillis);

                WmLog.d(TAG, "start: " + intervalMillis);
            }
        }
    }

    public static void stop()
    {
        WmLog.d(TAG, "stop");

        synchronized (lock) {
            if (heartBeatTimer != null) {
                heartBeatTimer.cancel();
                // Clearing the reference lets the next start build a fresh timer and sequence.
                heartBeatTimer = null;
            }
        }
    }

    private static void sendHeartBeat()
    {
        WmLog.d(TAG, "sendHeartBeat: START");

        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("gameId",      WmCore.getInstance().getGameId());
        data.put("playerKey",   WmCore.getInstance().getPlayerKey());
        // Auth data that a failed token refresh cleared gives no provider.
        data.put("idp",         WmCore.getInstance().getAuthData() != null ? WmCore.getInstance().getAuthData().getAuthProvider() : null);
        data.put("os",          SdkManager.getOSName());
        data.put("country",     LocaleUtil.getCountry(SdkManager.getContext()));
        // The first beat after start sends seq 1, the next sends 2, and so on.
        data.put("seq",         sequenceId.getAndIncrement());
        TonicService.requestWithoutResponse(SCHEME, VERSION, "heartbeat", data);

        WmLog.d(TAG, "sendHeartBeat: END");
    }

    /**
     * Runs on the Timer's own thread, so sendHeartBeat is called from there and not from the
     * caller of start.
     */
    private static class HeartBeatTask extends TimerTask {

        public HeartBeatTask() {
        }

        @Override
        public void run()
        {
            sendHeartBeat();
        }
    }
}
