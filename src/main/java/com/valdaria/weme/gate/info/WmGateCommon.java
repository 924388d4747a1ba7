/*
 * Wraps the common section of a gate response and reads its push sender id by key as a String.
 */
package com.valdaria.weme.gate.info;

import java.util.Map;

public final class WmGateCommon extends WmGateObject {
    public static final String WM_GATE_COMMON_PUSH_SENDER_ID = "pushSenderId";

    WmGateCommon(final Map<String, Object> object) {
        super(object);
    }

    public String getPushSenderId() {
        return (String) getObject(WM_GATE_COMMON_PUSH_SENDER_ID);
    }
}
