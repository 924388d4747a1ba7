/*
 * Wraps the game section of a gate response map, reading its code, name and description by key as
 * Strings.
 */
package com.valdaria.weme.gate.info;

import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

public final class WmGateGame extends WmGateObject {
    /**
     * Shares the key "game" with WmGateClient's game code constant.
     */
    public static final String WM_GATE_GAME_CODE = "game";
    public static final String WM_GATE_GAME_NAME = "name";
    public static final String WM_GATE_GAME_GAMEDESCRIPTION = "description";
    private static final String WM_GATE_GAME_REGUSER = "regUser";
    private static final String WM_GATE_GAME_REGDATE = "regDate";

    /**
     * Package-private, so only code in this package builds it from a parsed map.
     */
    WmGateGame(final Map<String, Object> object) {
        super(object);
    }

    public String getCode() {
        return (String) getObject(WM_GATE_GAME_CODE);
    }

    public String getName() {
        return (String) getObject(WM_GATE_GAME_NAME);
    }

    public String getGameDescription() {
        return (String) getObject(WM_GATE_GAME_GAMEDESCRIPTION);
    }

    private String getRegUser() {
        return (String) getObject(WM_GATE_GAME_REGUSER);
    }

    private Date getRegDate() {
        // Parsed from text through DateUtil.convertString14ToDate on every call.
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_GAME_REGDATE));
    }
}
