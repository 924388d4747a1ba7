/*
 * Loads the OAuth settings for one server zone from the bundled "wm_oauth" property list and
 * exposes each provider's entries through a wrapper. The parsed root maps zone names to zone maps,
 * and each zone maps a provider key such as "weme" or "google" to a map of string settings. Each
 * getter reads one key from these maps.
 */
package com.valdaria.weme.serverInfo;

import android.content.Context;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.util.PListParser;

import java.util.HashMap;

public final class WmOAuthServerInfo {
    private static final String TAG = "WmOAuthServerInfo";
    private HashMap<String, Object> oauthServerInfoData = null;

    private WmOAuthServerInfo(HashMap<String, Object> serverZoneInfo) {
        oauthServerInfoData = serverZoneInfo;
    }

    public static WmOAuthServerInfo getServerInfoWithServerZone(Context context, WmCommonTypes.WmServerZone serverZone) {

        PListParser parser = new PListParser(context, "wm_oauth");

        // Only the HashMap type is checked by this cast; a root of another type throws
        // ClassCastException here, while wrong entry types surface later in the getters.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> allServerInfo = (HashMap<String, Object>) parser.root;
        // Returns null only when the file yields no root; a zone name absent from the file still
        // gives an instance, but its provider getters then throw NullPointerException.
        return allServerInfo != null ? new WmOAuthServerInfo((HashMap<String, Object>) allServerInfo.get(serverZone.getName())) : null;
    }

    public WmOauthProviderInfo getWeme() {

        // Builds a new wrapper on each call; a provider key missing from the zone gives a wrapper
        // over null whose getters throw NullPointerException.
        WmOauthProviderInfo wemeInfo = new WmOauthProviderInfo((HashMap<String, String>)oauthServerInfoData.get("weme"));

        return wemeInfo;
    }

    public WmOauthProviderInfo getFacebook() {

        WmOauthProviderInfo facebookInfo = new WmOauthProviderInfo((HashMap<String, String>)oauthServerInfoData.get("facebook"));

        return facebookInfo;
    }

    public WmOauthProviderInfo getTwitter() {

        WmOauthProviderInfo twitterInfo = new WmOauthProviderInfo((HashMap<String, String>)oauthServerInfoData.get("twitter"));

        return twitterInfo;
    }

    public WmOauthProviderInfo getGoogle() {

        WmOauthProviderInfo googleInfo = new WmOauthProviderInfo((HashMap<String, String>)oauthServerInfoData.get("google"));

        return googleInfo;
    }

    public WmOauthProviderInfo getNaver() {

        WmOauthProviderInfo naverInfo = new WmOauthProviderInfo((HashMap<String, String>)oauthServerInfoData.get("naver"));

        return naverInfo;
    }

    public WmOauthProviderInfo getYahooJP() {

        WmOauthProviderInfo yahooJPInfo = new WmOauthProviderInfo((HashMap<String, String>)oauthServerInfoData.get("yahoojp"));

        return yahooJPInfo;
    }

    /**
     * Non-static inner class, so each instance is tied to the WmOAuthServerInfo that created it;
     * getters return null for a key the provider map lacks.
     */
    public final class WmOauthProviderInfo {

        private HashMap<String, String> providerInfoData = null;

        private WmOauthProviderInfo(HashMap<String, String> providerInfo) {
            providerInfoData = providerInfo;
        }

        public String getProvider() {
            return providerInfoData.get("provider");
        }

        public String getResponse_type() {
            return providerInfoData.get("response_type");
        }

        public String getAuthorize_URL() {
            return providerInfoData.get("authorize_URL");
        }

        public String getRequest_token_URL() {
            return providerInfoData.get("request_token_URL");
        }

        public String getAccess_token_URL() {
            return providerInfoData.get("access_token_URL");
        }

        public String getRefresh_token_URL() {
            return providerInfoData.get("refresh_token_URL");
        }

        public String getRedirect_URL() {
            return providerInfoData.get("redirect_URL");
        }

        public String getCookie_URL() {
            return providerInfoData.get("cookie_URL");
        }

        public String getSignature_method(){
            return providerInfoData.get("signature_method");
        }

        public String getUser_info_URL(){
            return providerInfoData.get("user_info_URL");
        }
    }
}
