package com.valdaria.weme.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valdaria.weme.WmLog;

/**
 * 네트워크 정보를 다루기 위한 유틸리티 클래스.
 */
public final class NetworkUtil {
    private static final String TAG = "NetworkUtil"; //$NON-NLS-1$

    private NetworkUtil() {
    }

    /**
     * 현재 Network 가 사용가능한지 확인한다.
     * 
     * @param context Context
     * @return Network 사용 가능 여부
     */
    public static boolean isNetworkConnected(Context context) {
        WmLog.d(TAG, "isNetworkConnected()"); //$NON-NLS-1$

        boolean connected = false;

        // A null ConnectivityManager or no active network both count as not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            WmLog.e(TAG, "[isNetworkConnected] ConnectivityManager is null"); //$NON-NLS-1$
        } else {
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            if (activeNetInfo == null) {
                WmLog.e(TAG, "[isNetworkConnected] getActiveNetworkInfo is null"); //$NON-NLS-1$
            } else {
                connected = activeNetInfo.isConnected();
                WmLog.d(TAG, "[isNetworkConnected] ActiveNetworkInfo: " + activeNetInfo.toString()); //$NON-NLS-1$
                WmLog.d(TAG, "[isNetworkConnected] ActiveNetworkInfo: connected=" + connected); //$NON-NLS-1$
            }
        }

        return connected;
    }

    /**
     * 현재 Network Type 을 알아 낸다. 활성화되어 있는 Network 기준으로 한다.
     * 
     * @param context Context
     * @return 현재 등록된 Network Type. WIFI, MOBILE 등
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkTypeName = null;

        if (cm == null) {
            WmLog.e(TAG, "[getNetworkTypeName] ConnectivityManager is null"); //$NON-NLS-1$
            // "unknown" is returned in every failure case, so callers never receive null.
            networkTypeName = "unknown"; //$NON-NLS-1$
        } else {
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network == null) {
                WmLog.e(TAG, "[getNetworkTypeName] getActiveNetworkInfo is null"); //$NON-NLS-1$
                networkTypeName = "unknown"; //$NON-NLS-1$
            } else {
                networkTypeName = network.getTypeName();
                WmLog.d(TAG, "[getNetworkTypeName] networkTypeName: " + networkTypeName); //$NON-NLS-1$
                if (networkTypeName == null) {
                    networkTypeName = "unknown"; //$NON-NLS-1$
                }
            }
        }

        return networkTypeName;
    }

    /**
     * MAC 주소를 알아낸다. 값이 있는 경우, MAC 주소 값 자체. 값이 없는 경우, 빈 문자열.
     * 
     * @param context Context
     * @return MAC 주소 값
     */
    public static String getMacAddress(Context context) {
        // A context without the WiFi service gives no connection info, so the empty string stays.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddr = ""; //$NON-NLS-1$

        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if ((wifiInfo != null) && (wifiInfo.getMacAddress() != null)) {
            macAddr = wifiInfo.getMacAddress();
        }

        WmLog.d(TAG, "getMacAddress: " + macAddr); //$NON-NLS-1$

        return macAddr;
    }
}
