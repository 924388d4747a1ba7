package com.valdaria.weme.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valdaria.weme.WmLog;

/**
 * {@link TelephonyManager}를 활용하는 유틸리티 클래스.
 */
public final class TelephonyUtil {
    private static final String TAG = "TelephonyUtil"; //$NON-NLS-1$

    private TelephonyUtil() {
    }

    /**
     * 현재 단말에 등록되어 있는 핸드폰 번호를 얻는다.
     * 
     * @param context Context
     * @return 기기에 등록된 핸드폰 번호
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony service has no number, so null is returned.
        return tMgr != null ? tMgr.getLine1Number() : null;
    }

    /**
     * 사업자명을 알아 내다.
     * 
     * @param context Context
     * @return Network Operator Name
     */
    public static String getNetworkOperatorName(Context context) {
        String networkOperatorName = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            networkOperatorName = telephonyManager.getNetworkOperatorName();
            // Empty names are returned as is; only null becomes "unknown".
            if (networkOperatorName == null) {
                WmLog.e(TAG, "[getNetworkOperatorName] networkOperatorName is null"); //$NON-NLS-1$
                networkOperatorName = "unknown"; //$NON-NLS-1$
            }
            WmLog.d(TAG, "[getNetworkOperatorName] networkOperatorName: " + networkOperatorName); //$NON-NLS-1$
        } else {
            WmLog.d(TAG, "[getNetworkOperatorName] TelephonyManager is null"); //$NON-NLS-1$
            networkOperatorName = "unknown"; //$NON-NLS-1$
        }

        return networkOperatorName;
    }

    /**
     * Network 국가 코드를 알아낸다.
     * 
     * @param context Context
     * @return Network Country Iso
     */
    public static String getNetworkCountryCode(Context context) {
        // Defaults to "ZZ" when the service is missing; LocaleUtil treats "ZZ" as "no value".
        String networkCountryIso = "ZZ"; //$NON-NLS-1$
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            networkCountryIso = telephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(networkCountryIso)) {
                WmLog.e(TAG, "[getNetworkCountryCode] getNetworkCountryIso is null"); //$NON-NLS-1$
                networkCountryIso = "ZZ"; //$NON-NLS-1$
            } else {
                WmLog.d(TAG, "[getNetworkCountryCode] getNetworkCountryIso : " + networkCountryIso); //$NON-NLS-1$
            }
        } else {
            WmLog.e(TAG, "[getNetworkCountryCode] getNetworkCountryIso is null"); //$NON-NLS-1$
        }

        return networkCountryIso;
    }
}
