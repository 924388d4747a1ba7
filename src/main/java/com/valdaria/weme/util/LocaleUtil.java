package com.valdaria.weme.util;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmLog;

import java.util.Locale;

/**
 * {@link Locale}에 관련된 유틸리티 클래스.
 */
public final class LocaleUtil {
    private static final String TAG = "LocaleUtil"; //$NON-NLS-1$

    private LocaleUtil() {
    }

    /**
     * Telephony API에서 얻어낸 값이나 {@link DeviceUtil}에서 얻어낸 값으로부터 국가정보를 얻어낸다.
     * 만약 두 값이 모두 얻어지지 않는다면 "ZZ" 문자열을 반환한다.
     * 
     * @return 국가 정보를 나타내는 2자리 국가코드. e.g. "KR" ,"US" , "ZZ"
     */
    public static String getCountry(Context context) {
        String country = TelephonyUtil.getNetworkCountryCode(context);

        // "ZZ" is what TelephonyUtil returns when it has no value, so it is treated the same as
        // empty and the device locale is tried next.
        if (TextUtils.isEmpty(country) || "ZZ".equalsIgnoreCase(country)) { //$NON-NLS-1$
            country = DeviceUtil.getCountry();
        }

        // "ZZ" is the final fallback, so this method never returns null or an empty string.
        if (TextUtils.isEmpty(country)) {
            country = "ZZ"; //$NON-NLS-1$
        }

        return country;
    }

    /**
     * 언어 정보를 얻어낸다.
     * 
     * @return 현재 단말의 언어를 지칭하는 2자리 언어코드
     */
    public static String getLanguageCode() {
        // Reads the default locale on every call, so a locale change shows up on the next call.
        String language = Locale.getDefault().getLanguage();

        WmLog.v(TAG, "getLanguageCode: " + language); //$NON-NLS-1$

        return language;
    }
}
