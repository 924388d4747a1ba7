/*
 * Captures the install referrer string from a broadcast and keeps one raw copy through
 * PreferenceUtil under PREF_NAME, then offers static readers that rebuild their values from it on
 * every call. onReceive only stores the string. Reads go getReferrerString, then
 * getReferrerDecodedString (URL-decoding), then getReferrerMap (splitting into key/value pairs),
 * then getOfferId or getTrackId. A later save replaces the earlier value, and removeReferrer
 * clears the named store.
 */
package com.valdaria.weme.installreferrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.PreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The broadcast receiver for install referrer
 * Caches only one install referrer string and returns with the getXXX() methods
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerReceiver";
    private static final String PREF_NAME = "ReferrerParams";
    private static final String KEY_OFFER_ID = "offer_id";
    private static final String KEY_TRACK_ID = "track_id";

    @Override
    public void onReceive(Context context, Intent intent) {

        WmLog.d(TAG, "onReceive: " + intent);

        Bundle bundle = intent.getExtras();
        // An intent without extras cannot carry a referrer, so nothing is saved and any value
        // already stored stays as it is.
        if(null == bundle)  {
            return;
        }

        String referrer = intent.getStringExtra("referrer");

        WmLog.d(TAG, "onReceive: catch referrer " + referrer);

        // Only non-empty values are saved, so an empty extra never overwrites a referrer already
        // stored.
        if (null != referrer && !TextUtils.isEmpty(referrer)) {

            saveReferrer(context, referrer);

            // we don't send referrer in this receiver
        }
    }

    /**
     * 생성된 Referrer 정보를 저장. decoding하지 않은 상태
     */
    public static void saveReferrer(Context context, String referrer) {
        WmLog.d(TAG, "saveReferrer: " + referrer);
        // Stored still URL-encoded; decoding happens again on every read in
        // getReferrerDecodedString.
        PreferenceUtil.setString(context, PREF_NAME, "referrer", referrer);
    }

    /**
     * 로컬 referrer 정보 삭제
     */
    public static void removeReferrer(Context context) {
        WmLog.d(TAG, "removeReferrer");
        // Passes only the store name and no key, so everything kept under PREF_NAME is removed,
        // not just the referrer entry.
        PreferenceUtil.remove(context, PREF_NAME);
    }

    /**
     * 등록된 referrer 정보를 가져옴. decoding하지 않은 상태
     */
    public static String getReferrerString(Context context) {
        WmLog.d(TAG, "getReferrerString");

        String referrer = PreferenceUtil.getString(context, PREF_NAME, "referrer");
        // A missing value is only logged; the null or empty string is still returned, and callers
        // check it themselves.
        if (null == referrer || TextUtils.isEmpty(referrer))  {
            WmLog.e(TAG, "getReferrerString: Not Found referrer");
        }

        return referrer;
    }

    /**
     * referrer 정보를 가져와서 decoding 한 값을 가져옴
     */
    public static String getReferrerDecodedString(Context context) {
        WmLog.d(TAG, "getReferrerDecodedString");
        String referrer = getReferrerString(context);
        String referrerDecoded = null;

        if (null != referrer && !TextUtils.isEmpty(referrer)) {
            try {
                // Example: stored "offer_id%3D12%26track_id%3Dab" decodes to
                // "offer_id=12&track_id=ab", and '+' also becomes a space. A malformed percent
                // escape throws IllegalArgumentException, which is caught below and leaves the
                // result null.
                referrerDecoded = URLDecoder.decode(referrer, "UTF8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                WmLog.e(TAG, "getReferrerDecodedString: failed to decode referrer", e);
                e.printStackTrace();
            }
        }
        return referrerDecoded;
    }

    /**
     * referrer 정보를 가져와서 decoding 한 값을 Map 형태로 가져옴.
     */
    public static Map<String, String> getReferrerMap(Context context) {
        WmLog.d(TAG, "getReferrerMap");
        String referrerDecoded = getReferrerDecodedString(context);

        Map<String, String> map = null;
        // A null or empty decoded referrer gives null, not an empty map.
        if (null != referrerDecoded && !TextUtils.isEmpty(referrerDecoded)) {
            map = new HashMap<>();
            try {
                // Example: "offer_id=12&track_id=ab" gives {offer_id=12, track_id=ab}. "a=b=c"
                // splits on every '=', so only "b" is kept as the value of a.
                String[] params = referrerDecoded.split("&");
                for (String param : params) {
                    String[] dict = param.split("=");
                    // A pair with no '=' or an empty value keeps its key with an empty value.
                    // Repeated keys keep the last value.
                    map.put(dict[0], dict.length > 1 ? dict[1] : "");
                }
            } catch (Exception e) {
                WmLog.e(TAG, "Failed to parse referrer: " + referrerDecoded);
                e.printStackTrace();
                // Any exception throws away the partly filled map, so callers get null exactly as
                // if no referrer were stored.
                map = null;
            }
        }

        return map;
    }

    public static String getOfferId(Context context) {
        WmLog.d(TAG, "getOfferId");

        // Reads, decodes and parses the stored referrer again on each call; nothing is cached in
        // memory.
        Map<String, String> referrerMap = getReferrerMap(context);

        if (referrerMap == null) return null;

        // Null here can mean no referrer, an unparsable referrer, or a referrer without an
        // offer_id pair.
        return referrerMap.get(KEY_OFFER_ID);
    }

    public static String getTrackId(Context context) {
        WmLog.d(TAG, "getTrackId");

        Map<String, String> referrerMap = getReferrerMap(context);

        if (referrerMap == null) return null;

        // Follows the same path as getOfferId but looks up track_id, so null has the same three
        // possible causes.
        return referrerMap.get(KEY_TRACK_ID);
    }
}
