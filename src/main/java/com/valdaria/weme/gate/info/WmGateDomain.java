/*
 * Wraps the domain section of a gate response map, reading domain, code and description by key as
 * Strings, plus a registration date parsed from its text form.
 */
package com.valdaria.weme.gate.info;

import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

public final class WmGateDomain extends WmGateObject {
    public static final String WM_GATE_DOMAIN_DOMAIN = "domain";
    public static final String WM_GATE_DOMAIN_CODE = "code";
    public static final String WM_GATE_DOMAIN_DOMAINDESCRIPTION = "description";
    private static final String WM_GATE_DOMAIN_REGUSER = "regUser";
    private static final String WM_GATE_DOMAIN_REGDATE = "regDate";

    /**
     * Package-private, so only code in this package builds it from a parsed map.
     */
    WmGateDomain(final Map<String, Object> object) {
        super(object);
    }

    public String getDomain() {
        return (String) getObject(WM_GATE_DOMAIN_DOMAIN);
    }

    public String getCode() {
        return (String) getObject(WM_GATE_DOMAIN_CODE);
    }

    public String getDomainDescription() {
        return (String) getObject(WM_GATE_DOMAIN_DOMAINDESCRIPTION);
    }

    private Date getRegDate() {
        // The regDate text is turned into a Date by DateUtil.convertString14ToDate on every call.
        return DateUtil.convertString14ToDate((String) getObject(WM_GATE_DOMAIN_REGDATE));
    }

    private String getRegUser() {
        return (String) getObject(WM_GATE_DOMAIN_REGUSER);
    }
}
