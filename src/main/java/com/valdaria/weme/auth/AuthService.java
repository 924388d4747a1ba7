/*
 * Keeps one game's login session as static state: the context and game id from initialize, the
 * authorized flag, the player key, the first-login flag and the provider auth data last used.
 * initialize must run first, because it loads the stored player key and auth data from preferences
 * and registers a connectivity receiver. autoCheckAuth refreshes tokens for some providers and
 * hands the data to checkAuth. checkAuth logs in through TonicService and, on success, saves the
 * session and starts push, client recording and presence. logout and deletePlayer reach the server
 * first and then reset everything through handleLogout, while the nested managers persist each
 * piece in preferences.
 */
package com.valdaria.weme.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.auth.google.GoogleAuthService;
import com.valdaria.weme.auth.naver.NaverAuthService;
import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.auth.yahoo.japan.YahooJapanAuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.installreferrer.InstallReferrerReceiver;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.service.PresenceService;
import com.valdaria.weme.service.PushService;
import com.valdaria.weme.service.TonicService;
import com.valdaria.weme.util.AES256Cipher;
import com.valdaria.weme.util.DeviceUtil;
import com.valdaria.weme.util.LocaleUtil;
import com.valdaria.weme.util.NetworkUtil;
import com.valdaria.weme.util.PreferenceUtil;
import com.valdaria.weme.util.TelephonyUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public final class AuthService {

    private static final String DOMAIN = "AuthService";
    private static final String SCHEME = "auth";
    private static final String VERSION = "1.0";
    private static final String TAG = DOMAIN;

    //auth params
    private static final Map<String, List<String>> checkAuthParamKeyList = new LinkedHashMap<String, List<String>>();

    static {
        // Each list names the fields checkAuth requires, in the order they are sent, for the
        // provider key it is filed under. A provider that has no entry in the map sends its whole
        // auth data map unchecked.
        List<String> kakaoAuthParamKeyList = new ArrayList<String>();
        kakaoAuthParamKeyList.add("kakaoUserId");
        kakaoAuthParamKeyList.add("accessToken");
        kakaoAuthParamKeyList.add("kakaoClientId");
        kakaoAuthParamKeyList.add("kakaoSdkVer");

        List<String> facebookAuthParamKeyList = new ArrayList<String>();
        facebookAuthParamKeyList.add("fbUserId");
        facebookAuthParamKeyList.add("accessToken");

        List<String> twitterAuthParamKeyList = new ArrayList<String>();
        twitterAuthParamKeyList.add("twitterUserId");
        twitterAuthParamKeyList.add("accessToken");
        twitterAuthParamKeyList.add("accessTokenSecret");
        twitterAuthParamKeyList.add("consumerKey");
        twitterAuthParamKeyList.add("consumerSecret");

        List<String> wemeAuthParamKeyList = new ArrayList<String>();
        wemeAuthParamKeyList.add("wemeMemberNo");
        wemeAuthParamKeyList.add("accessToken");
        wemeAuthParamKeyList.add("wemeClientSecret");

        List<String> googleAuthParamKeyList = new ArrayList<String>();
        googleAuthParamKeyList.add("googleUserId");
        googleAuthParamKeyList.add("accessToken");

        List<String> naverAuthParamKeyList = new ArrayList<String>();
        naverAuthParamKeyList.add("naverUserId");
        naverAuthParamKeyList.add("accessToken");

        List<String> bandAuthParamKeyList = new ArrayList<String>();
        bandAuthParamKeyList.add("bandUserId");
        bandAuthParamKeyList.add("accessToken");

        List<String> yahooJpAuthParamKeyList = new ArrayList<String>();
        yahooJpAuthParamKeyList.add("yahoojpUserId");
        // Yahoo Japan is the only listed provider whose required fields leave out accessToken; it
        // sends an id token and a nonce instead.
        yahooJpAuthParamKeyList.add("yahoojpIdToken");
        yahooJpAuthParamKeyList.add("yahoojpNonce");

        // kakaotalk shares the kakaoUserId field name with kakao but requires neither the client
        // id nor the SDK version.
        List<String> kakaotalkAuthParamKeyList = new ArrayList<String>();
        kakaotalkAuthParamKeyList.add("kakaoUserId");
        kakaotalkAuthParamKeyList.add("accessToken");

        // checkAuth looks these keys up with Map.get, which is case-sensitive, unlike the
        // equalsIgnoreCase tests in autoCheckAuth. A provider written "Kakao" would miss its list
        // and fall back to sending every field unchecked.
        checkAuthParamKeyList.put("kakao", kakaoAuthParamKeyList);
        checkAuthParamKeyList.put("weme", wemeAuthParamKeyList);
        checkAuthParamKeyList.put("facebook", facebookAuthParamKeyList);
        checkAuthParamKeyList.put("twitter", twitterAuthParamKeyList);
        checkAuthParamKeyList.put("google", googleAuthParamKeyList);
        checkAuthParamKeyList.put("naver", naverAuthParamKeyList);
        checkAuthParamKeyList.put("band", bandAuthParamKeyList);
        checkAuthParamKeyList.put("yahoojp", yahooJpAuthParamKeyList);
        checkAuthParamKeyList.put("kakaotalk", kakaotalkAuthParamKeyList);
    }

    /**
     * Null until initialize runs. It is used for preference access, the cookie reset and
     * registering the receiver.
     */
    private static Context context;
    private static String gameId;
    
    /**
     * Becomes true only after a successful checkAuth; initialize and handleLogout set it back to
     * false.
     */
    private static boolean authorized = false;
    /**
     * Loaded per game id at initialize and replaced on each successful login. handleLogout leaves
     * it in place, so getPlayerKey still returns the last key after a logout.
     */
    private static String playerKey;
    /**
     * Computed on each successful checkAuth, before that login's own mark is written.
     */
    private static boolean firstLogin = false;

    /**
     * Holds the data restored at start-up, or the data last passed to a successful checkAuth or to
     * setAuthData. It is null after handleLogout or a failed refresh.
     */
    private static WmAuthData reservedAuthData;


    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AuthService() {
    }

    /**
     * The static context must be assigned before registerReloginReceiver, which registers through
     * that field. Each call registers one more receiver.
     */
    public static void initialize(Context context, String gameId) {
        AuthService.context = context;
        AuthService.gameId = gameId;

        authorized = false;
        playerKey = PlayerKeyManager.loadPlayerKey(context, gameId);
        reservedAuthData = AuthDataManager.loadAuthData(context, gameId);

        registerReloginReceiver();
    }

    /**
     * Returns the refresh response itself when a refresh fails; otherwise it returns the checkAuth
     * response. With no stored data, no request is sent at all.
     */
    public static ResponseData autoCheckAuth() {
        WmLog.d(TAG, "autoCheckAuth");

        ResponseData responseData;

        if (reservedAuthData != null) {
            String authProvider = reservedAuthData.getAuthProvider();
            WmLog.d(TAG, "autoCheckAuth: Provider = " + authProvider);

            if ("weme".equalsIgnoreCase(authProvider)) {
                // The refresh also runs when the core reports the session as not authorized, as at
                // start-up or on a reconnect, even if the stored token is not yet due.
                if (WemeAuthService.isNeedRefreshToken(reservedAuthData) || !WmCore.getInstance().isAuthorized()) {
                    responseData = WemeAuthService.requestRefreshToken(context, reservedAuthData);
                    if (!responseData.getResult().isSuccess()) {
                        WmLog.i(TAG, "autoCheckAuth: refresh token is failed");
                        reservedAuthData = null;
                        // The failed data is dropped both in memory and in preferences, so a later
                        // call takes the not-initialized branch until new data is set.
                        AuthDataManager.clearAuthData(context);
                        return responseData;
                    }

                    WmLog.i(TAG, "autoCheckAuth: refresh token is success");

                    // The refreshed data replaces only the in-memory copy here. It reaches
                    // preferences when checkAuth succeeds with it and saves it.
                    reservedAuthData = (WmAuthData)responseData.getResponse();
                }
            } else if ("google".equalsIgnoreCase(authProvider)) {

                // Same refresh-then-replace steps as the weme branch, using the Google service.
                if (GoogleAuthService.isNeedRefreshToken(reservedAuthData) || !WmCore.getInstance().isAuthorized()) {
                    responseData = GoogleAuthService.requestRefreshToken(context, reservedAuthData);
                    if (!responseData.getResult().isSuccess()) {
                        WmLog.i(TAG, "autoCheckAuth: refresh token is failed");
                        reservedAuthData = null;
                        AuthDataManager.clearAuthData(context);
                        return responseData;
                    }

                    WmLog.i(TAG, "autoCheckAuth: refresh token is success");

                    reservedAuthData = (WmAuthData)responseData.getResponse();
                }

            } else if ("naver".equalsIgnoreCase(authProvider)) {

                // Same steps again, using the Naver service.
                if (NaverAuthService.isNeedRefreshToken(reservedAuthData) || !WmCore.getInstance().isAuthorized()) {

                    responseData = NaverAuthService.requestRefreshToken(context, reservedAuthData);
                    if (!responseData.getResult().isSuccess()) {
                        WmLog.i(TAG, "autoCheckAuth: refresh token is failed");
                        reservedAuthData = null;
                        AuthDataManager.clearAuthData(context);
                        return responseData;
                    }

                    WmLog.i(TAG, "autoCheckAuth: refresh token is success");

                    reservedAuthData = (WmAuthData)responseData.getResponse();
                }
            } else if ("yahoojp".equalsIgnoreCase(authProvider)) {

                // Same steps again, using the Yahoo Japan service.
                if (YahooJapanAuthService.isNeedRefreshToken(reservedAuthData) || !WmCore.getInstance().isAuthorized()) {
                    responseData = YahooJapanAuthService.requestRefreshToken(context, reservedAuthData);
                    if (!responseData.getResult().isSuccess()) {
                        WmLog.i(TAG, "autoCheckAuth: refresh token is failed");
                        reservedAuthData = null;
                        AuthDataManager.clearAuthData(context);
                        return responseData;
                    }

                    WmLog.i(TAG, "autoCheckAuth: refresh token is success");

                    reservedAuthData = (WmAuthData)responseData.getResponse();
                }
            }

            // Providers other than weme, google, naver and yahoojp skip the refresh step and go
            // straight to checkAuth with the stored data.
            responseData = checkAuth(reservedAuthData);
            WmLog.i(TAG, "autoCheckAuth: checkAuth = " + responseData);
        } else {
            WmLog.i(TAG, "autoCheckAuth: auth data is not exist");
            // Reported as WM_ERR_NOT_INITIALIZED under the TonicService domain, which differs from
            // the WM_ERR_AUTH_FAILURE that logout returns when no one is signed in.
            responseData = new ResponseData(WmError.getResult(TonicService.DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED));
        }


        return responseData;
    }

    /**
     * Builds the login request from the provider's required fields, or from all fields for an
     * unlisted provider. The outcome decides between saving the session and, for two error codes,
     * ending it.
     */
    public static ResponseData checkAuth(WmAuthData authData) {
        WmLog.d(TAG, "checkAuth: " + authData);

        ResponseData responseData;

        Map<String, Object> sendData = new LinkedHashMap<String, Object>();
        // gameId goes first, and LinkedHashMap keeps that order. For kakao the request carries
        // gameId, kakaoUserId, accessToken, kakaoClientId and kakaoSdkVer, in that order.
        sendData.put("gameId", gameId);

        // A null authData throws here, before any check runs.
        String authProvider = authData.getAuthProvider();
        if (TextUtils.isEmpty(authProvider)) {
            responseData = new ResponseData(WmError.getResult(TonicService.DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "authProvider"));
            return responseData;
        }

        List<String> authParamKeyList = checkAuthParamKeyList.get(authProvider);
        if (authParamKeyList != null) {
            for (String authParamKey : authParamKeyList) {
                String authParamValue = authData.getAuthData(authParamKey);
                // The first missing or empty field stops the call with INVALID_PARAMETER naming
                // that key, and nothing is sent. For example, twitter data lacking consumerSecret
                // passes four keys and then fails on the fifth.
                if (TextUtils.isEmpty(authParamValue)) {
                    responseData = new ResponseData(WmError.getResult(TonicService.DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, authParamKey));
                    return responseData;
                }

                sendData.put(authParamKey, authParamValue);
            }
        } else {
            sendData.putAll(authData.getAuthDataMap());
        }

        // The provider becomes part of the request path, for example "checkauth/naver".
        responseData = TonicService.requestLogin(SCHEME, VERSION, "checkauth/" + authProvider, sendData);
        if (responseData.getResult().isSuccess()) {
            JSONObject responseContent = (JSONObject) responseData.getResponse();

            authorized = true;
            // The player key is read from the "playerKey" field of the JSON response, and the cast
            // expects a string.
            playerKey = (String) responseContent.get("playerKey");

            // Stored under the game id, so the next initialize restores it.
            PlayerKeyManager.savePlayerKey(context, gameId, playerKey);

            reservedAuthData = authData;

            // This read must come before setFirstLogin. A missing mark for "gameId_playerKey"
            // reads as true and setFirstLogin then writes false, so the first success for a key
            // gives true and later ones give false. With the order reversed, it would always read
            // false.
            firstLogin = FirstLoginManager.isFirstLogin(context, gameId, playerKey);
            FirstLoginManager.setFirstLogin(context, gameId, playerKey);

            // Persists exactly the data that just succeeded, including data a refresh returned.
            AuthDataManager.saveAuthData(context, gameId, authData);

            // Push registration and client recording run on the thread pool, so checkAuth returns
            // without waiting for them. recordClient reads playerKey when it runs, not when it is
            // queued.
            ThreadPoolManager.run(new Runnable() {
                @Override
                public void run() {
                    PushService.register();
                }
            });
            ThreadPoolManager.run(new Runnable() {
                @Override
                public void run() {
                    recordClient("login");
                }
            });

            // Started on the caller's thread; handleLogout stops it.
            PresenceService.start();

            // 로그인 후 ending popup 데이터를 미리 요청
            WmPromotionEndingPopup.getEndingPopupPromotion(new WmPromotionEndingPopup.WmEndingPopupPromotionCallback() {
                @Override
                public void onResult(WmError result, WmPromotionEndingPopup endingPopup) {
                    WmLog.d(TAG, "pre-load endingPopupData: " + result);
                }
            });
        } else {
            // Only an auth failure or a restricted player ends the session. Any other error code
            // leaves authorized, the player key and the stored data as they were.
            int resultCode = responseData.getResult().getCode();
            switch (resultCode) {
                case WmErrorCode.WM_ERR_AUTH_FAILURE:
                case WmErrorCode.WM_ERR_RESTRICTED_PLAYER:
                    handleLogout();
                    break;
            }
        }

        return responseData;
    }

    /**
     * Without a login it returns AUTH_FAILURE under this class's domain and sends nothing. If the
     * server call fails, the session stays authorized even though the push logout has already run.
     */
    public static ResponseData logout() {
        WmLog.d(TAG, "logout: " + authorized);

        ResponseData responseData;

        if (!authorized) {
            responseData = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
            return responseData;
        }

        Map<String, Object> sendData = new LinkedHashMap<String, Object>();
        sendData.put("gameId", gameId);
        sendData.put("playerKey", playerKey);

        // The push logout goes first, while the player is still signed in on both sides.
        PushService.logout();
        responseData = TonicService.requestWeme(SCHEME, VERSION, "logout", sendData);
        if (!responseData.getResult().isSuccess()) {
            return responseData;
        }

        // The local session ends only after the server has accepted the logout.
        handleLogout();

        return responseData;
    }

    /**
     * Follows the same steps as logout with the "delete/player" path, then also forgets the
     * first-login mark and the install referrer.
     */
    public static ResponseData deletePlayer() {
        WmLog.d(TAG, "deletePlayer: " + authorized);

        ResponseData responseData;

        if (!authorized) {
            responseData = new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
            return responseData;
        }

        Map<String, Object> sendData = new LinkedHashMap<String, Object>();
        sendData.put("gameId", gameId);
        sendData.put("playerKey", playerKey);

        PushService.logout();
        responseData = TonicService.requestWeme(SCHEME, VERSION, "delete/player", sendData);
        if (!responseData.getResult().isSuccess()) {
            return responseData;
        }

        handleLogout();

        // handleLogout keeps playerKey, so this still names the deleted player. Once the mark is
        // removed, a later login for the same game and key reports a first login again.
        FirstLoginManager.removeFirstLogin(context, gameId, playerKey);
        InstallReferrerReceiver.removeReferrer(context);

        return responseData;
    }

    /**
     * Clears the flag and the auth data in memory and in preferences, expires cached promotions,
     * removes WebView cookies, stops presence and disconnects. It leaves playerKey and firstLogin
     * as they are.
     */
    private static void handleLogout() {
        WmLog.d(TAG, "handleLogout");

        authorized = false;
        reservedAuthData = null;

        AuthDataManager.clearAuthData(context);
        WmPromotion.expirePromotion();
        WmPromotionEndingPopup.expireEndingPopupPromotion();

        // 쿠키를 제거한다.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();

        PresenceService.stop();

        // Disconnecting comes after authorized is set to false, so the connectivity receiver does
        // not treat the drop as a reason to reconnect.
        TonicService.disconnect();
    }

    /**
     * Sends device, version and network details with the player and game, and does not wait for a
     * response. The shown code calls it only with "login" after a successful checkAuth.
     */
    private static void recordClient(String action) {
        WmLog.d(TAG, "recordClient");

        Map<String, Object> sendData = new LinkedHashMap<String, Object>();
        sendData.put("playerKey", playerKey);
        sendData.put("gameId", gameId);
        sendData.put("action", action);
        sendData.put("market", WmCore.getInstance().getConfiguration().getMarketCode());
        sendData.put("gcVer", WmCore.getInstance().getConfiguration().getGameVersion());
        sendData.put("sdkVer", SdkManager.getSdkVersion());
        sendData.put("telecom", TelephonyUtil.getNetworkOperatorName(context));
        sendData.put("devModel", DeviceUtil.getDeviceModel());
        sendData.put("os", SdkManager.getOSName());
        sendData.put("osVer", WmSystem.getOSVersion());
        sendData.put("country", LocaleUtil.getCountry(context));
        sendData.put("devKey", WmSystem.getDeviceKey(context));
        sendData.put("network", NetworkUtil.getNetworkTypeName(context));

        TonicService.requestWithoutResponse(SCHEME, VERSION, "record/client", sendData);
    }

    public static String getUserId() {
        String userId = null;
        // Only kakao sessions expose a user id; any other provider, an unauthorized session, or
        // one whose auth data a failed refresh cleared, gives null.
        if (authorized && reservedAuthData != null && "kakao".equalsIgnoreCase(reservedAuthData.getAuthProvider())) {
            userId = reservedAuthData.getAuthData("kakaoUserId");
        }

        return userId;
    }

    /**
     * Can return the key of an earlier session even while not authorized.
     */
    public static String getPlayerKey() {
        return playerKey;
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    public static boolean isFirstLogin() {
        return firstLogin;
    }

    public static WmAuthData getAuthData() {
        return reservedAuthData;
    }

    /**
     * Replaces the data in memory and in preferences without any server check, and leaves
     * authorized unchanged. The next autoCheckAuth, whether called directly or from a reconnect,
     * logs in with this data.
     */
    public static void setAuthData(WmAuthData authData) {
        reservedAuthData = authData;
        AuthDataManager.saveAuthData(context, gameId, authData);
    }

    /**
     * Removes only the stored copy. reservedAuthData stays in memory, so getAuthData and a
     * reconnect still use it until the next initialize.
     */
    public static void clearPreferenceAuthData() {
        AuthDataManager.clearAuthData(context);
    }


    /**
     * Saves one player key per game id in the "PlayerKey" preference.
     */
    private static class PlayerKeyManager {
        private static final String PREFERENCE_NAME = "PlayerKey";

        private static void savePlayerKey(Context context, String gameId, String playerKey) {
            WmLog.d(TAG, "savePlayerKey: " + gameId + " : " + playerKey);

            PreferenceUtil.setString(context, PREFERENCE_NAME, gameId, playerKey);
        }

        private static String loadPlayerKey(Context context, String gameId) {
            String playerKey = PreferenceUtil.getString(context, PREFERENCE_NAME, gameId);

            WmLog.d(TAG, "loadPlayerKey: " + gameId + " : " + playerKey);

            return  playerKey;
        }
    }

    /**
     * Serializes the auth data with Java object streams, Base64-encodes the bytes and encrypts
     * that text with AES256Cipher, then stores the result under the game id. loadAuthData runs the
     * same steps in reverse.
     */
    private static class AuthDataManager {
        private static final String PREFERENCE_NAME = "AuthData";
        private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER_32_CHARS";

        private static void saveAuthData(Context context, String gameId, WmAuthData authData) {
            WmLog.d(TAG, "saveAuthData: " + authData);

            try {
                ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOutput = new ObjectOutputStream(arrayOutputStream);

                objectOutput.writeObject(authData);
                byte [] data = arrayOutputStream.toByteArray();

                objectOutput.close();
                arrayOutputStream.close();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Base64OutputStream b64 = new Base64OutputStream(out, Base64.DEFAULT);
                b64.write(data);
                b64.close();

                // Base64 output is ASCII, so converting it with new String here and with getBytes
                // in loadAuthData round-trips it under the default charset.
                String encryptedString = AES256Cipher.encodeString(ENCRYPT_KEY, new String(out.toByteArray()));
                // A null result from the cipher writes nothing, leaving any earlier stored value
                // in place.
                if (encryptedString != null) {
                    PreferenceUtil.setString(context, PREFERENCE_NAME, gameId, encryptedString);
                }
            } catch (Exception e) {
                // Errors are only logged, so a failed save does not fail the login that called it.
                WmLog.e(TAG, e.toString(), e);
            }
        }

        /**
         * Returns null when nothing is stored, when decryption gives null or when any step throws.
         * initialize then starts without data, and autoCheckAuth reports not initialized.
         */
        private static WmAuthData loadAuthData(Context context, String gameId) {
            WmAuthData authData = null;
            String encryptedString = PreferenceUtil.getString(context, PREFERENCE_NAME, gameId, null);
            if (encryptedString != null) {
                try {
                    String serializeString = AES256Cipher.decodeString(ENCRYPT_KEY, encryptedString);
                    if (serializeString != null) {
                        ByteArrayInputStream byteArray = new ByteArrayInputStream(serializeString.getBytes());
                        Base64InputStream base64InputStream = new Base64InputStream(byteArray, Base64.DEFAULT);
                        ObjectInputStream in = new ObjectInputStream(base64InputStream);
                        authData = (WmAuthData) in.readObject();
                        in.close();

                        WmLog.d(TAG, "loadAuthData: " + authData);
                    }
                } catch (Exception e) {
                    WmLog.e(TAG, e.toString(), e);
                }
            }

            return authData;
        }

        /**
         * Unlike FirstLoginManager's removeKey, this call passes only the preference name and no
         * game id key.
         */
        private static void clearAuthData(Context context) {
            WmLog.d(TAG, "clearAuthData");

            PreferenceUtil.remove(context, PREFERENCE_NAME);
        }
    }

    /**
     * Marks are keyed by "gameId_playerKey" in the "FirstLogin" preference. A stored false means
     * the key has logged in before, and a missing key reads as a first login.
     */
    private static class FirstLoginManager {
        private static final String PREFERENCE_NAME = "FirstLogin";

        private static void setFirstLogin(Context context, String gameId, String playerKey) {
            WmLog.d(TAG, "setFirstLogin: " + gameId + " : " + playerKey);

            PreferenceUtil.setBoolean(context, PREFERENCE_NAME, gameId + "_" + playerKey, false);
        }

        private static boolean isFirstLogin(Context context, String gameId, String playerKey) {
            boolean isFirstLogin = PreferenceUtil.getBoolean(context, PREFERENCE_NAME, gameId + "_" + playerKey, true);

            WmLog.d(TAG, "isFirstLogin: " + gameId + " : " + playerKey + " : " + isFirstLogin);

            return isFirstLogin;
        }

        private static void removeFirstLogin(Context context, String gameId, String playerKey) {
            WmLog.d(TAG, "removeFirstLogin: " + gameId + " : " + playerKey);

            PreferenceUtil.removeKey(context, PREFERENCE_NAME, gameId + "_" + playerKey);
        }
    }

    /**
     * Listens for connectivity broadcasts so that a session dropped by a network loss can log in
     * again once the network returns.
     */
    private static void registerReloginReceiver() {
        BroadcastReceiver reloginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WmLog.d(TAG, "NetworkReceiver: " + authorized);

                // Here context is the broadcast's own parameter, not the static field. A reconnect
                // needs all three conditions: a live session, no Tonic connection and a connected
                // network.
                if (authorized && !TonicService.isConnected() && NetworkUtil.isNetworkConnected(context)) {
                    WmLog.i(TAG, "ReConnect: Try");

                    // Reconnecting reruns autoCheckAuth, which may refresh tokens and logs in
                    // again, and on a refresh failure clears the stored auth data. It runs on the
                    // thread pool, so the broadcast thread does not wait for the network.
                    ThreadPoolManager.run(new Runnable() {
                        @Override
                        public void run() {
                            ResponseData responseData = autoCheckAuth();
                            WmLog.i(TAG, "ReConnect: " + responseData.getResult());
                        }
                    });
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // The action is given as a string, so the filter matches the platform's connectivity
        // change broadcast.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered through the static context set by initialize.
        context.registerReceiver(reloginReceiver, intentFilter);
    }
}
