/*
 * Loads the endpoint addresses for one server zone from the bundled "wm_server_list" property list
 * and returns them through one getter per key. The parsed root maps zone names to flat maps of
 * string values, and each getter is a plain lookup in the selected zone's map, returning null for
 * an absent key.
 */
package com.valdaria.weme.serverInfo;

import android.content.Context;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.PListParser;

import java.util.HashMap;

public final class WmServerInfo {

	private static final String TAG = "WmServerInfo";
	/**
	 * Selected zone's map; set once by the constructor and not changed afterwards.
	 */
	private HashMap<String, String> serverZoneInfoData = null;

	private WmServerInfo(HashMap<String, String> serverZoneInfo) {
	    serverZoneInfoData = serverZoneInfo;
	}

    public static WmServerInfo getServerInfoWithServerZone(Context context, WmCommonTypes.WmServerZone serverZone) {

        WmLog.i(TAG, "getServerInfoWithServerZone: " + serverZone);
        PListParser parser = new PListParser(context, "wm_server_list");

        @SuppressWarnings("unchecked")
        HashMap<String, Object> allServerZone = (HashMap<String, Object>) parser.root;
        // Null only when the file yields no root; an unknown zone gives an instance over a null
        // map, so each getter then throws NullPointerException.
        return allServerZone != null ? new WmServerInfo((HashMap<String, String>) allServerZone.get(serverZone.getName())) : null;
    }

	public String getWemeGate() {
		return serverZoneInfoData.get("weme_gate");
	}

	public String getWemeDeviceAuth() {
		return serverZoneInfoData.get("weme_device_auth");
	}

    public String getWemeDeviceChange() {
        return serverZoneInfoData.get("weme_device_change");
    }

	public String getWemeTerms() {
		return serverZoneInfoData.get("weme_terms");
	}

    public String getWemeAgreement() {
        return serverZoneInfoData.get("weme_agreement");
    }

	public String getWemePlatformView() {
		return serverZoneInfoData.get("weme_platformview");
	}

	public String getWemePaymentStatement() {
		return serverZoneInfoData.get("weme_paymentstatement");
	}

	public String getWemeEndingPopupOtherGamesView() {
		return serverZoneInfoData.get("weme_endingpopup_othergamesview");
	}

	public String getWemeInviteFriend() {
		return serverZoneInfoData.get("weme_invite_friend");
	}

	public String getWemeTracking() {
		return serverZoneInfoData.get("weme_tracking");
	}

    public String getWemeCountryCode() {
        return serverZoneInfoData.get("weme_country_code");
    }
}
