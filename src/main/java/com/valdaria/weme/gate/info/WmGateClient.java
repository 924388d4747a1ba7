/*
 * Wraps the client section of a gate response map and reads each field by key through getObject,
 * casting it to String. The status is turned into a WmGateServiceStatus by GateService, and the
 * market URLs come from the owning WmGateInfo rather than from this map.
 */
package com.valdaria.weme.gate.info;

import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

public final class WmGateClient extends WmGateObject {
    public static final String WM_GATE_CLIENT_GAMECODE = "game";
    public static final String WM_GATE_CLIENT_GAMEDOMAIN = "domain";
    public static final String WM_GATE_CLIENT_VERSION = "version";
    public static final String WM_GATE_CLIENT_MARKET = "market";
    public static final String WM_GATE_CLIENT_OSTYPE = "osType";
    public static final String WM_GATE_CLIENT_GAME_SERVER_INFO = "gameServerInfo";
    public static final String WM_GATE_CLIENT_PATCH_SERVER_INFO = "patchServerInfo";
    public static final String WM_GATE_CLIENT_IMAGE_SERVER_INFO = "imageServerInfo";
    /**
     * Raw status text; getStatus converts it, so callers see an enum instead of this string.
     */
    public static final String WM_GATE_CLIENT_SERVICESTATUS = "clientStatus"; // WmGateServiceStatus
    private static final String WM_GATE_CLIENT_REGUSER = "regUser";
    private static final String WM_GATE_CLIENT_REGDATE = "regDate";

    /**
     * Owning info, used only to answer the market URL getters.
     */
    private final WmGateInfo gateInfo;

    /* package */ WmGateClient(final WmGateInfo gateInfo, final Map<String, Object> object) {
        super(object);
        this.gateInfo = gateInfo;
    }

    public String getGameCode() {
        return (String) getObject(WM_GATE_CLIENT_GAMECODE);
    }

    public String getGameDomain() {
        return (String) getObject(WM_GATE_CLIENT_GAMEDOMAIN);
    }

    public String getMarket() {
        return (String) getObject(WM_GATE_CLIENT_MARKET);
    }

    public String getVersion() {
        return (String) getObject(WM_GATE_CLIENT_VERSION);
    }

    /**
     * A missing status yields WM_GATE_SERVICE_UNKNOWN, which checkPlayable treats as playable.
     */
    public WmGateTypes.WmGateServiceStatus getStatus() {
        return GateService.convertStringToServiceStatus((String) getObject(WM_GATE_CLIENT_SERVICESTATUS));
    }

    public String getOsType() {
        return (String) getObject(WM_GATE_CLIENT_OSTYPE);
    }

    /**
     * Delegates to the owning WmGateInfo instead of reading the client map.
     */
    public String getMarketUrl(){
        return gateInfo.getMarketUrl();
    }

    public String getMarketReviewUrl(){
        return gateInfo.getMarketReviewUrl();
    }

    /**
     * Each server info value is cast to String, so a value stored in the map as another type
     * throws ClassCastException.
     */
    public String getGameServerInfo() {
        return (String) getObject(WM_GATE_CLIENT_GAME_SERVER_INFO);
    }

    public String getPatchServerInfo() {
        return (String) getObject(WM_GATE_CLIENT_PATCH_SERVER_INFO);
    }

    public String getImageServerInfo() {
        return (String) getObject(WM_GATE_CLIENT_IMAGE_SERVER_INFO);
    }

    private String getRegUser() {
        return (String) getObject(WM_GATE_CLIENT_REGUSER);
    }

    private Date getRegDate() {
        // regDate is held as text and parsed by DateUtil.convertString14ToDate on each call.
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_CLIENT_REGDATE));
    }
}
