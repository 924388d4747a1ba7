/*
 * Manages push registration and three in-memory permission flags: general push, night push and
 * advertisement push. register gets the sender id from gate info and a registration id from
 * GCMPushManager. It sends that id with the GMT offset and language to the push server, then sets
 * the flags from the server's Y/N answer, or sets all of them to true when the request fails. The
 * setters send all three flags together to the "allow" endpoint and change memory only on success.
 * Choices stored in shared preferences are sent later, and a saved marker in the same preferences
 * file records a successful send.
 */
package com.valdaria.weme.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.push.GCMPushManager;
import com.valdaria.weme.util.LocaleUtil;
import com.valdaria.weme.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;

public final class PushService {

    private static final String TAG = "PushService";

    private static final String SCHEME = "push";
    private static final String VERSION = "push/2.1";

    /**
     * Preference file that holds all four keys below.
     */
    private static final String PREF_NAME = "WmPushSetting";

    private static final String PREF_KEY_ALLOW_PUSH = "AllowPush";
    private static final String PREF_KEY_ALLOW_PUSH_AT_NIGHT = "AllowPushAtNight";
    private static final String PREF_KEY_ALLOW_PUSH_ADVERTISEMENT = "AllowPushAdvertisement";
    /**
     * Marks that the stored choices have reached the server, so register does not send them again.
     */
    private static final String PREF_KEY_ALLOW_PUSH_SETTING_SAVED = "AllowPushSettingSaved";

    /**
     * Set by initialize and used for GCM calls. The preference helpers use WmCore's context
     * instead, so initialize must run before register or unregister.
     */
    private static Context context;
    /**
     * All three flags stay true until register or a successful setter changes them.
     */
    private static boolean allowPush_ = true;
    private static boolean allowPushAtNight_ = true;
    private static boolean allowPushAdvertisement_ = true;

    private PushService() {
    }

    public static void initialize(Context context) {
        PushService.context = context;
    }

    public static void register() {
        String senderId = WmCore.getInstance().getGateInfo().getCommon().getPushSenderId();
        WmLog.i(TAG, "register: " + senderId);
        
        // An empty sender id returns before any GCM or server call, leaving the flags as they
        // were.
        if (TextUtils.isEmpty(senderId)) {
            WmLog.e(TAG, "sender id is not defined in Admin");
            return;
        }

        String registrationId = GCMPushManager.register(context, senderId);
        // An empty registration id also leaves the flags unchanged; only the final log runs.
        if (TextUtils.isEmpty(registrationId)) {
            WmLog.w(TAG, "GCM Push Register Failed");
        } else {
            String gmtBaseHour = null;
            String langCode = null;

            try {
                // The "Z" pattern yields an offset such as "+0900", and the first three characters
                // keep "+09". "-0530" becomes "-05", dropping the minutes.
                gmtBaseHour = new SimpleDateFormat("Z").format(Calendar.getInstance(Locale.getDefault()).getTime());
                gmtBaseHour = gmtBaseHour.substring(0, 3);
                langCode = LocaleUtil.getLanguageCode();
            } catch (Exception e) {
                WmLog.e(TAG, "Failed in registering push devecie token");
                e.printStackTrace();
            }

            ResponseData response = PushService.register(registrationId, gmtBaseHour, langCode);
            if (response.getResult().isSuccess()) {
                JSONObject json = (JSONObject)response.getResponse();

                // Only "Y" in any case gives true. "N", any other value or a missing key gives
                // false, because equalsIgnoreCase(null) is false.
                if ("Y".equalsIgnoreCase((String)json.get("notifyYn"))) {
                    allowPush_ = true;
                } else {
                    allowPush_ = false;
                }

                if ("Y".equalsIgnoreCase((String)json.get("atNightYn"))) {
                    allowPushAtNight_ = true;
                } else {
                    allowPushAtNight_ = false;
                }

                if ("Y".equalsIgnoreCase((String)json.get("advertisementYn"))) {
                    allowPushAdvertisement_ = true;
                } else {
                    allowPushAdvertisement_ = false;
                }

                // Choices the agreement page stored (it always stores AllowPush as true) and that
                // were not yet sent go to the server now.
                if (PreferenceUtil.getBoolean(context, PREF_NAME, PREF_KEY_ALLOW_PUSH) && !IsSucceedInSettingAllowPushToServer()) {
                    setSharedPreferencesAllowPushSettingsToServer();
                }
            } else {
                // On a failed registration, fall back to allowing every kind of push.
                allowPush_ = true;
                allowPushAtNight_ = true;
                allowPushAdvertisement_ = true;
                WmLog.e(TAG, "push register failed. (reason : " + response + ") + Set all settings to TRUE");
            }     
        }

        Log.d(TAG, 
                "Registered. allowPush : " + allowPush_ + ", allowPushAtNight : " + allowPushAtNight_ + ", allowPushAdvertisement : " + allowPushAdvertisement_);
    }

    /**
     * Drops the GCM registration locally through GCMPushManager. No request goes to the push
     * server.
     */
    private static void unregister() {
        WmLog.i(TAG, "unregister");
        GCMPushManager.unregister(context);
    }

    /**
     * Sends a "logout" request with the player key and game id and an explicit POST method header.
     * The response is ignored.
     */
    public static void logout() {
        WmLog.i(TAG, "logout");

        Map<String, Object> header = new HashMap<String, Object>();
        header.put("method", "POST");

        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("playerKey", WmCore.getInstance().getPlayerKey());
        body.put("gameId",    WmCore.getInstance().getGameId());

        Map<String, String> params = new LinkedHashMap<String, String>();

        TonicService.requestWeme(SCHEME, VERSION, "logout", header, body, params);
    }

    private static String getRegistrationId() {
        String registrationId = GCMPushManager.getRegistrationId(context);
        WmLog.d(TAG, "getRegistrationId: " + registrationId);
        return registrationId;
    }

    @SuppressWarnings("unused")
    private static ResponseData registerDeviceToken(String deviceToken) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("playerKey", WmCore.getInstance().getPlayerKey());
        body.put("gameId", WmCore.getInstance().getGameId());
        body.put("gameVer", WmCore.getInstance().getConfiguration().getGameVersion());
        body.put("os", SdkManager.getOSName());
        body.put("osVer", WmSystem.getOSVersion());
        body.put("deviceToken", deviceToken);

        ResponseData ret = TonicService.requestWeme(SCHEME, VERSION, "register", body);

        return ret;
    }

    private static ResponseData register(
            String deviceToken,
            String gmtBaseHour,
            String langCode)
    {
        WmLog.d(TAG, "register: " + deviceToken + ". " + gmtBaseHour + ", " + langCode);
        
        // If the language lookup throws, the header map stays empty and the request still goes
        // out.
        Map<String, Object> header = new LinkedHashMap<String, Object>();

        try {
            header.put("Accept-Language", LocaleUtil.getLanguageCode());
        } catch (Exception e) {
        }

        WmCore core = WmCore.getInstance();

        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("playerKey",   core.getPlayerKey());
        body.put("gameId",      core.getGameId());
        body.put("gameVer",     core.getConfiguration().getGameVersion());
        body.put("os",          SdkManager.getOSName());
        body.put("osVer",       WmSystem.getOSVersion());
        body.put("deviceToken", deviceToken);
        // gmtBaseHour is always included, even as null, while langCode is left out when it is null
        // or empty.
        body.put("gmtBaseHour", gmtBaseHour);
        if (!TextUtils.isEmpty(langCode)) {
            body.put("langCode", langCode);
        }
        
        Map<String, String> params = new LinkedHashMap<String, String>();
        return TonicService.requestWeme(SCHEME, VERSION, "register", header, body, params);
    }

    /**
     * Changes one flag and resends the current values of the other two. With flags (true, false,
     * true), setAllowPush(false) sends N, N, Y.
     */
    public static ResponseData setAllowPush(boolean allowPush) {
        WmLog.i(TAG, "setAllowPush: " + allowPush);
        
        ResponseData resultData = setAllowPushSettings(allowPush, allowPushAtNight_, allowPushAdvertisement_);

        return resultData;
    }

    public static ResponseData setAllowPushAtNight(boolean allowPushAtNight) {
        WmLog.i(TAG, "setAllowPushAtNight: " + allowPushAtNight);

        ResponseData resultData = setAllowPushSettings(allowPush_, allowPushAtNight, allowPushAdvertisement_);

        return resultData;
    }

    public static ResponseData setAllowPushAdvertisement(boolean allowPushAdvertisement) {
        WmLog.i(TAG, "setAllowPushAvertisement: " + allowPushAdvertisement);

        ResponseData resultData = setAllowPushSettings(allowPush_, allowPushAtNight_, allowPushAdvertisement);

        return resultData;
    }

    public static boolean isAllowPush() {
        return allowPush_;
    }

    public static boolean isAllowPushAtNight() {
        return allowPushAtNight_;
    }

    public static boolean isAllowPushAdvertisement() {
        return allowPushAdvertisement_;
    }

    /**
     * Maps each flag to "Y" or "N". The general flag goes out under "notification", while register
     * reads it back as "notifyYn". The in-memory flags change only when the server reports
     * success; otherwise they keep their old values and the caller gets the failed response.
     */
    public static ResponseData setAllowPushSettings(boolean allowPush, boolean allowPushAtNight, boolean allowPushAdvertisement) {    
        WmLog.i(TAG, "setAllowPushSettings: " + allowPush + ", " + allowPushAtNight + ", " + allowPushAdvertisement);

        String notification = (allowPush) ? "Y" : "N";
        String atNightYn = (allowPushAtNight) ? "Y" : "N";
        String advertisementYn = (allowPushAdvertisement) ? "Y" : "N";

        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("playerKey",       WmCore.getInstance().getPlayerKey());
        body.put("gameId",          WmCore.getInstance().getGameId());
        body.put("notification",    notification);
        body.put("atNightYn",       atNightYn);
        body.put("advertisementYn", advertisementYn);

        ResponseData ret = TonicService.requestWeme(SCHEME, VERSION, "allow", body);

        // Set settings at the sever successful
        if (ret.getResult().isSuccess()) {
            setLocalAllowPushSettings(allowPush, allowPushAtNight, allowPushAdvertisement);
        }

        return ret;
    }

    /**
     * Updates memory only, with no server call, so the flags can differ from what the server
     * holds.
     */
    public static void setLocalAllowPushSettings(boolean allowPush, boolean allowPushAtNight, boolean allowPushAdvertisement) {
        allowPush_ = allowPush;
        allowPushAtNight_ = allowPushAtNight;
        allowPushAdvertisement_ = allowPushAdvertisement;
    }

    /**
     * Stores the flags locally so they can be pushed to the server later by
     * setSharedPreferencesAllowPushSettingsToServer, once push registration has succeeded.
     */
    public static void setSharedPreferencesAllowPushSettings(boolean allowPush, boolean allowPushAtNight, boolean allowPushAdvertisement) {

        PreferenceUtil.setBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH, allowPush);
        PreferenceUtil.setBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH_AT_NIGHT, allowPushAtNight);
        PreferenceUtil.setBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH_ADVERTISEMENT, allowPushAdvertisement);
    }

    public static void setSharedPreferencesAllowPushSettingsToServer() {

        boolean allowPush = PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH);
        boolean allowPushAtNight = PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH_AT_NIGHT);
        boolean allowPushAdvertisement = PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH_ADVERTISEMENT);

        // Going through setAllowPushSettings also updates the in-memory flags when the send
        // succeeds.
        ResponseData ret = setAllowPushSettings(allowPush, allowPushAtNight, allowPushAdvertisement);

        // The saved marker is set only on success. After a failure, register sends the stored
        // choices again on its next successful run, provided the stored AllowPush is true.
        if (ret.getResult().isSuccess()) {
            setSucceedInSettingAllowPushToServer(true);
        }

        Log.d(TAG,
                "setSharedPreferencesAllowPushSettingsToServer. "
                + "allowPush : " + allowPush
                + ", allowPushAtNight : " + allowPushAtNight
                + ", allowPushAdvertisement : " + allowPushAdvertisement);
    }

    /**
     * Read by register to decide whether stored choices still need sending.
     */
    public static boolean IsSucceedInSettingAllowPushToServer()
    {
        boolean bReturnVal = PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH_SETTING_SAVED);
        Log.d(TAG, "IsSucceedInSettingAllowPushToServer : " + bReturnVal);

        return bReturnVal;
    }

    /**
     * Writes the marker through WmCore's context into the same preference file as the choices.
     */
    public static void setSucceedInSettingAllowPushToServer(boolean bSucceed)
    {
        PreferenceUtil.setBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY_ALLOW_PUSH_SETTING_SAVED, bSucceed);
        Log.d(TAG, "setSucceedInSettingAllowPushToServer : " + bSucceed);
    }

}
