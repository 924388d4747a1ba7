/*
 * Wraps one maintenance entry of the gate response and reads each value from the wrapped map on
 * every getter call. Dates are parsed from strings on demand. The style and scope strings become
 * enums through the two static converters, which fall back to UNKNOWN for unrecognized text.
 * getRemainTime turns the end date and the current clock into a countdown in seconds.
 */
package com.valdaria.weme.gate.info;

import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

public class WmGateMaintenance extends WmGateObject {
	
	public static final String WM_GATE_MAINTENANCE_MAINTENANCEID								= "id";
	/**
	 * getType reads its enum from maintenanceStyle, while getRange reads maintenanceType, so the
	 * key names do not line up with the enum names.
	 */
	public static final String WM_GATE_MAINTENANCE_TYPE										    = "maintenanceStyle";
	public static final String WM_GATE_MAINTENANCE_RANGE										= "maintenanceType";
	public static final String WM_GATE_MAINTENANCE_GAMECODE									    = "game";
	public static final String WM_GATE_MAINTENANCE_DOMAIN										= "domain";
	public static final String WM_GATE_MAINTENANCE_REASON										= "reason";
	public static final String WM_GATE_MAINTENANCE_BEGINDATE									= "begin";
	public static final String WM_GATE_MAINTENANCE_ENDDATE										= "end";
	public static final String WM_GATE_MAINTENANCE_STATUS										= "status";
	
	private static final String WM_GATE_MAINTENANCE_REGDATE									= "regDate";
	private static final String WM_GATE_MAINTENANCE_REGUSER									= "regUser";

	/**
	 * REGULAR and TEMPORARY come from the strings regular and temporary, and UNKNOWN covers
	 * everything else.
	 */
	public enum WmGateMaintenanceType {
		WM_GATE_MAINTENANCE_TYPE_UNKNOWN,	// 알 수 없음
		WM_GATE_MAINTENANCE_TYPE_REGULAR,	// 정기 점검
		WM_GATE_MAINTENANCE_TYPE_TEMPORARY	// 긴급 점검
	}
	
	/**
	 * DOMAIN and GAME come from the strings domain and game in the maintenanceType value.
	 */
	public enum WmGateMaintenanceRange {
		WM_GATE_MAINTENANCE_RANGE_UNKNOWN,	// 알 수 없음
		WM_GATE_MAINTENANCE_RANGE_DOMAIN,	// 도메인
		WM_GATE_MAINTENANCE_RANGE_GAME	// 게임 하나
	}
	
	WmGateMaintenance(Map<String, Object> object) {
		super(object);
	}
	
	/**
	 * maintenanceId 값을 반환한다
	 * @return maintenanceId
	 */
	public String getMaintenanceId() {
		return (String)getObject(WM_GATE_MAINTENANCE_MAINTENANCEID);
	}
	
	/**
	 * reason 값을 반환한다
	 * @return reason
	 */
	public String getReason() {
		return (String)getObject(WM_GATE_MAINTENANCE_REASON);
	}
	
	/**
	 * domain 값을 반환한다
	 * @return domain
	 */
	public String getDomain() {
		return (String)getObject(WM_GATE_MAINTENANCE_DOMAIN);
	}
	
	/**
	 * gameCode 값을 반환한다
	 * @return gameCode
	 */
	public String getGameCode() {
		return (String)getObject(WM_GATE_MAINTENANCE_GAMECODE);
	}
	
	/**
	 * beginDate 값을 반환한다
	 * @return beginDate
	 */
	public Date getBeginDate() {
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_MAINTENANCE_BEGINDATE));
	}
	
	/**
	 * endDate 값을 반환한다
	 * @return endDate
	 */
	public Date getEndDate() {
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_MAINTENANCE_ENDDATE));
	}
	
	/**
	 * 종료 시각까지 남은 시간을 초 단위로 반환한다
	 * @return 남은 시간(초), 이미 지났으면 0
	 */
	public int getRemainTime() {
		// Computes the milliseconds until the end date, clamps them at zero and truncates to whole
		// seconds. An end 90,500 ms ahead gives 90, and one already past gives 0. The end value
		// must be present and parseable, because getTime is called on the result directly.
		long now = System.currentTimeMillis();
		long diff = getEndDate().getTime()- now;
		if(diff < 0) {
			diff = 0;
		}
		
		// Integer division drops the fraction, so 999 ms left reports 0 seconds just as an expired
		// window does.
		return  (int) (diff / 1000);
	}
	
	/**
	 * type 값을 반환한다
	 * @return type
	 */
	public WmGateMaintenanceType getType() {
		String typeString = (String)getObject(WM_GATE_MAINTENANCE_TYPE);
		return convertStringToMaintenanceType(typeString);
	}
	
	/**
	 * range 값을 반환한다
	 * @return range
	 */
	public WmGateMaintenanceRange getRange() {
		String rangeString = (String)getObject(WM_GATE_MAINTENANCE_RANGE);
		return convertStringToMaintenanceRange(rangeString);
	}
	
	/**
	 * status 값을 반환한다
	 * @return status
	 */
	public String getStatus() {
		// Status is returned as the raw string, with no enum mapping, unlike type and range.
		return (String)getObject(WM_GATE_MAINTENANCE_STATUS);
	}
	
	/**
	 * regDate 값을 반환한다
	 * @return regDate
	 */
	private Date getRegDate() {
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_MAINTENANCE_REGDATE));
	}
	
	/**
	 * regUser 값을 반환한다
	 * @return regUser
	 */
	private String getRegUser() {
		return (String)getObject(WM_GATE_MAINTENANCE_REGUSER);
	}

	
	/**
	 * The literal is the receiver, so a null value is handled without failing: null gives UNKNOWN,
	 * and Regular in any letter case gives REGULAR.
	 */
	private static WmGateMaintenanceType convertStringToMaintenanceType(String typeString) {
		WmGateMaintenanceType type;
		if("regular".equalsIgnoreCase(typeString))
			type = WmGateMaintenanceType.WM_GATE_MAINTENANCE_TYPE_REGULAR;
		else if("temporary".equalsIgnoreCase(typeString))
			type = WmGateMaintenanceType.WM_GATE_MAINTENANCE_TYPE_TEMPORARY;
		else
			type = WmGateMaintenanceType.WM_GATE_MAINTENANCE_TYPE_UNKNOWN;
		
		return type;
	}
	
	/**
	 * Follows the same scheme for scope: domain and game match case-insensitively, and anything
	 * else, null included, gives UNKNOWN.
	 */
	private static WmGateMaintenanceRange convertStringToMaintenanceRange(String rangeString) {
		WmGateMaintenanceRange range;
		if("domain".equalsIgnoreCase(rangeString))
			range = WmGateMaintenanceRange.WM_GATE_MAINTENANCE_RANGE_DOMAIN;
		else if("game".equalsIgnoreCase(rangeString))
			range = WmGateMaintenanceRange.WM_GATE_MAINTENANCE_RANGE_GAME;
		else
			range = WmGateMaintenanceRange.WM_GATE_MAINTENANCE_RANGE_UNKNOWN;
		
		return range;
	}
}
