/*
 * Constants shared across the SDK: an OS code, the server zones with their lowercase string names,
 * and string codes for login domains and app markets.
 */
package com.valdaria.weme;

public final class WmCommonTypes
{
    public static final int OS_CODE = 20; // OS Code

    public enum WmServerZone
    {
        WM_SERVER_ZONE_KR_BETA("kr_beta"),
        WM_SERVER_ZONE_KR_REAL("kr_real"),
        WM_SERVER_ZONE_JP_BETA("jp_beta"),
        WM_SERVER_ZONE_JP_REAL("jp_real"),
        WM_SERVER_ZONE_US_BETA("us_beta"),
        WM_SERVER_ZONE_US_REAL("us_real"),
        WM_SERVER_ZONE_CUS_BETA("cus_beta"),
        WM_SERVER_ZONE_CUS_REAL("cus_real"),
        WM_SERVER_ZONE_CJP_BETA("cjp_beta"),
        WM_SERVER_ZONE_CJP_REAL("cjp_real");

        /**
         * getServerZone matches against this string, not against the enum constant's own name.
         */
        private final String name;

        private WmServerZone(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Linear case-insensitive scan, e.g. "KR_REAL" or "kr_real" both give
         * WM_SERVER_ZONE_KR_REAL; an unknown name or null returns null, because
         * equalsIgnoreCase(null) is false.
         */
        public static WmServerZone getServerZone(String name)
        {
            WmServerZone serverZone = null;

            WmServerZone[] serverZones = WmServerZone.values();
            for (WmServerZone val : serverZones) {
                if (val.getName().equalsIgnoreCase(name)) {
                    serverZone = val;

                    break;
                }
            }

            return serverZone;
        }
    }

    /**
     * Weme SDK Domain 코드.
     */
    public static class WmDomain
    {
        public static final String WEME = "weme";
        public static final String KAKAO = "kakao";
        public static final String BAND = "band";
        @SuppressWarnings("unused")
        private static final String GOOGLE = "google";
        @SuppressWarnings("unused")
        private static final String LINE = "line";
        public static final String WEME_US = "wemeus";
        public static final String WEME_JP = "wemejp";
    }

    /**
     * Weme 마켓 코드.
     */
    public static class WmMarketCode
    {
        public static final String GOOGLE_PLAY = "google";
        @SuppressWarnings("unused")
        private static final String APPSTORE = "appstore";
        /**
         * Unlike GOOGLE_PLAY, this and the next two codes are not final, so other code can
         * reassign them at run time.
         */
        public static String TSTORE = "tstore";
        public static String NSTORE = "nstore";
        /**
         * Same string as WmDomain.KAKAO, so a bare "kakao" does not by itself tell a market from a
         * domain.
         */
        public static String KAKAOSTORE = "kakao";
    }


}
