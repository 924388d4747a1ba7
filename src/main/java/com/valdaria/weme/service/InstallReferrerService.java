/*
 * Reads the referral values that InstallReferrerReceiver stored and reports them to the servers.
 * handleInstallReferrer takes the context, server zone, game code and player key from WmCore and
 * passes them to an invite step and a tracking step. Each step returns true when it found a
 * non-empty value and handed a send to ThreadPoolManager. When either step does so, the stored
 * referrer is removed. Responses are only logged, so the values are removed whether or not the
 * sends later succeed.
 */
package com.valdaria.weme.service;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.installreferrer.InstallReferrerReceiver;
import com.valdaria.weme.serverInfo.WmServerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstallReferrerService {

    private static final String TAG = "InstallReferrerService";

    public static final void handleInstallReferrer()
    {
        WmLog.d(TAG, "handleInstallReferrer");

        WmCore wmCore = WmCore.getInstance();

        Context context = wmCore.getContext();
        WmCommonTypes.WmServerZone serverZone = wmCore.getConfiguration().getServerZone();
        String gameId = wmCore.getConfiguration().getGameCode();
        String playerKey = wmCore.getPlayerKey();

        boolean handled = false;

        // A compound `|=` always evaluates its right side, so the tracking step still runs when
        // the invite step has already returned true.
        handled |= processInviteFriend(context, playerKey);

        handled |= processTracking(context, serverZone, gameId, playerKey);

        // Removal happens only when at least one value was found, so an empty referrer leaves the
        // stored state untouched.
        if (handled) {
            InstallReferrerReceiver.removeReferrer(context);
        }
    }

    /**
     * Returns true as soon as a non-empty offer id is queued for sending. The queued request's
     * outcome never changes this return value.
     */
    private static final boolean processInviteFriend(final Context context, final String playerKey)
    {
        WmLog.d(TAG, "processInviteFriend");

        boolean triggered = false;

        final String offerId = InstallReferrerReceiver.getOfferId(context);
        if (!TextUtils.isEmpty(offerId)) {
            triggered = true;
            ThreadPoolManager.run(new Runnable() {

                private final String scheme = "invite";
                private final String version = "invite_friends/1.0";

                @Override
                public void run() {
                    WmLog.d(TAG, "[in] offer id send");

                    Map<String, Object> data = new LinkedHashMap<String, Object>();
                    data.put("uri", offerId);
                    data.put("playerKey", playerKey);
                    // The offer id is sent as the "uri" field of a "put" request under the invite
                    // scheme, together with the player key.
                    ResponseData response = TonicService.requestWeme(scheme, version, "put", data);

                    WmLog.d(TAG, "[out] offer id send: " + response);
                }
            });
        }

        return triggered;
    }

    /**
     * Mirrors processInviteFriend for the track id. The send goes to the zone's tracking server as
     * a plain HTTP POST instead of going through TonicService.
     */
    private static final boolean processTracking(
            final Context context, final WmCommonTypes.WmServerZone serverZone, final String gameId, final String playerKey)
    {
        WmLog.d(TAG, "processTracking");

        boolean triggered = false;

        final String trackId = InstallReferrerReceiver.getTrackId(context);
        if (!TextUtils.isEmpty(trackId)) {
            triggered = true;
            ThreadPoolManager.run(new Runnable() {
                @Override
                public void run() {
                    WmLog.d(TAG, "[in] track id send");

                    // The server info is resolved inside the task, so the lookup runs on the pool
                    // thread instead of the caller's thread.
                    String trackingUrl = WmServerInfo.getServerInfoWithServerZone(context, serverZone).getWemeTracking();
                    // For game "g1", player key "p1" and track "t1", the result is the tracking
                    // base followed by "1.0/install/games/g1/playerkeys/p1/tracks/t1". The format
                    // adds no slash, so the base must end with one.
                    String url = String.format(
                            "%s1.0/install/games/%s/playerkeys/%s/tracks/%s",
                            trackingUrl,
                            gameId,
                            playerKey,
                            trackId);
                    // The POST carries no body and no extra headers. The string response is only
                    // logged.
                    HttpManager.HttpResponseData response = HttpManager.requestPOST(context, url, null, null, HttpManager.HttpResponseType.STRING);

                    WmLog.d(TAG, "[out] track id send: " + response);
                }
            });
        }

        return triggered;
    }
}
