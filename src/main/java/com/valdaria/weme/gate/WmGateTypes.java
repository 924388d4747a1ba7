/*
 * Holds the service statuses a gate client can report; GateService maps any unrecognised status
 * text to WM_GATE_SERVICE_UNKNOWN.
 */
package com.valdaria.weme.gate;

public final class WmGateTypes {

    public static enum WmGateServiceStatus {
        WM_GATE_SERVICE_UNKNOWN,
        WM_GATE_SERVICE_PREPARE,
        WM_GATE_SERVICE_TEST,
        WM_GATE_SERVICE_SERVICE,
        WM_GATE_SERVICE_UPGRADE_RECOMMEND,
        WM_GATE_SERVICE_UPGRADE_ESSENTIAL,        // 클라이언트 강제 업데이트
        WM_GATE_SERVICE_FINISHED,   // 서비스 종료
    }

    private WmGateTypes() {
    }
}
