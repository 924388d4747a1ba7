/*
 * Wraps one notice entry of the gate response and reads each value from the wrapped map when its
 * getter is called. Begin and end dates are parsed from strings. The showType and noticeType
 * strings become enums through the static converters, which give UNKNOWN for unrecognized or
 * absent text.
 */
package com.valdaria.weme.gate.info;

import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

public final class WmGateNotice extends WmGateObject {
	
	public static final String WM_GATE_NOTICE_NOTICEID			= "id";
	/**
	 * getType reads showType and getRange reads noticeType, so the constant names follow the enums
	 * rather than the keys.
	 */
	public static final String WM_GATE_NOTICE_TYPE				= "showType";
	public static final String WM_GATE_NOTICE_RANGE				= "noticeType";
	public static final String WM_GATE_NOTICE_GAMECODE			= "game";
	public static final String WM_GATE_NOTICE_DOMAIN			= "domain";
	public static final String WM_GATE_NOTICE_CONTENTS			= "contents";
	public static final String WM_GATE_NOTICE_BEGINDATE			= "begin";
	public static final String WM_GATE_NOTICE_ENDDATE			= "end";
	public static final String WM_GATE_NOTICE_DETAILLINK		= "detailLink";
	
	private static final String WM_GATE_NOTICE_REGUSER			= "regUser";
	private static final String WM_GATE_NOTICE_REGDATE			= "regDate";
	
	/**
	 * ONCE and REPEAT come from the strings once and repeat, and UNKNOWN covers all others.
	 */
	public enum WmGateNoticeType {
		WM_GATE_NOTICE_TYPE_UNKNOWN,
		WM_GATE_NOTICE_TYPE_ONCE,
		WM_GATE_NOTICE_TYPE_REPEAT
	}
	
	/**
	 * DOMAIN and GAME come from the strings domain and game in the noticeType value.
	 */
	public enum WmGateNoticeRange {
		WM_GATE_NOTICE_RANGE_UNKNOWN,
		WM_GATE_NOTICE_RANGE_DOMAIN,
		WM_GATE_NOTICE_RANGE_GAME
	}
	
	WmGateNotice(Map<String, Object> object) {
		super(object);
	}
	
	/**
	 * noticeId 값을 반환한다
	 * @return noticeId
	 */
	public String getNoticeId() {
		return (String)getObject(WM_GATE_NOTICE_NOTICEID);
	}
	
	/**
	 * contents 값을 반환한다
	 * @return contents
	 */
	public String getContents() {
		return (String)getObject(WM_GATE_NOTICE_CONTENTS);
	}
	
	/**
	 * detailLink 값을 반환한다
	 * @return detailLink
	 */
	public String getDetailLink() {
		return (String)getObject(WM_GATE_NOTICE_DETAILLINK);
	}
	
	/**
	 * domain 값을 반환한다
	 * @return domain
	 */
	public String getDomain() {
		return (String)getObject(WM_GATE_NOTICE_DOMAIN);
	}
	
	/**
	 * gameCode 값을 반환한다
	 * @return gameCode
	 */
	public String getGameCode() {
		return (String)getObject(WM_GATE_NOTICE_GAMECODE);
	}
	
	/**
	 * beginDate 값을 반환한다
	 * @return beginDate
	 */
	public Date getBeginDate() {
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_NOTICE_BEGINDATE));
	}
	
	/**
	 * endDate 값을 반환한다
	 * @return endDate
	 */
	public Date getEndDate() {
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_NOTICE_ENDDATE));
	}
	
	/**
	 * type 값을 반환한다
	 * @return type
	 */
	public WmGateNoticeType getType() {
		String typeString = (String)getObject(WM_GATE_NOTICE_TYPE);
		return convertStringToNoticeType(typeString);
	}
	
	/**
	 * range 값을 반환한다
	 * @return range
	 */
	public WmGateNoticeRange getRange() {
		return convertStringToNoticeRange((String)getObject(WM_GATE_NOTICE_RANGE));
	}
	
	/**
	 * regDate 값을 반환한다
	 * @return regDate
	 */
	private Date getRegDate() {
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_NOTICE_REGDATE));
	}
	
	/**
	 * regUser 값을 반환한다
	 * @return regUser
	 */
	private String getRegUser() {
		return (String)getObject(WM_GATE_NOTICE_REGUSER);
	}
	
	/**
	 * The literal is the receiver, so an absent value yields UNKNOWN instead of failing. For
	 * example, Game gives RANGE_GAME.
	 */
	private static WmGateNoticeRange convertStringToNoticeRange(String rangeString) {
		WmGateNoticeRange range;
		if("domain".equalsIgnoreCase(rangeString))
			range = WmGateNoticeRange.WM_GATE_NOTICE_RANGE_DOMAIN;
		else if("game".equalsIgnoreCase(rangeString))
			range = WmGateNoticeRange.WM_GATE_NOTICE_RANGE_GAME;
		else
			range = WmGateNoticeRange.WM_GATE_NOTICE_RANGE_UNKNOWN;
		return range;
	}
	
	/**
	 * Follows the same pattern as the range converter: REPEAT in upper case gives TYPE_REPEAT, and
	 * null gives TYPE_UNKNOWN.
	 */
	private static WmGateNoticeType convertStringToNoticeType(String typeString) {
		WmGateNoticeType type;
		if("once".equalsIgnoreCase(typeString))
			type = WmGateNoticeType.WM_GATE_NOTICE_TYPE_ONCE;
		else if("repeat".equalsIgnoreCase(typeString))
			type = WmGateNoticeType.WM_GATE_NOTICE_TYPE_REPEAT;
		else
			type = WmGateNoticeType.WM_GATE_NOTICE_TYPE_UNKNOWN;
		return type;
	}
}
