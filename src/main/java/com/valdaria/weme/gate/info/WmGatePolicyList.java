package com.valdaria.weme.gate.info;

import java.util.Map;

/**
 * Wraps the first element of the policy array in the gate response.
 */
public class WmGatePolicyList extends WmGateObject {

	public static final String WM_GATE_SERVER_POLICY_VERSION	= "version";
	public static final String WM_GATE_SERVER_AGREE_URL			= "agreeUrl";
	public static final String WM_GATE_SERVER_AGREE_URL_TYPE	= "agreeUrlType";
	public static final String WM_GATE_SERVER_VIEW_URL			= "viewUrl";
	public static final String WM_GATE_SERVER_VIEW_URL_TYPE		= "viewUrlType";
	
	/**
	 * WmGatePolicyList 를 생성하고 초기화한다.
	 * 
	 * @param object 관리할 object
	 */
	WmGatePolicyList(Map<String, Object> object) {
		super(object);
	}
	
	/**
	 * agreeUrl 값을 반환한다.
	 * 
	 * @return agreeUrl
	 */
	public String getAgreeUrl() {	
		return (String)getObject(WM_GATE_SERVER_AGREE_URL);
	}

	
	/**
	 * agreeUrlType 값을 반환한다.
	 * 
	 * @return agreeUrlType
	 */
	public String getAgreeUrlType() {
		return (String)getObject(WM_GATE_SERVER_AGREE_URL_TYPE);
	}
	
	/**
	 * viewUrl 값을 반환한다.
	 * 
	 * @return viewUrl
	 */
	public String getViewUrl() {
		return (String)getObject(WM_GATE_SERVER_VIEW_URL);
	}
	
	/**
	 * viewUrlType 값을 반환한다.
	 * 
	 * @return viewUrlType
	 */
	public String getViewUrlType() {
		return (String)getObject(WM_GATE_SERVER_VIEW_URL_TYPE);
	}

	/**
	 * policyVersion 값을 반환한다.
	 * 
	 * @return policyVersion
	 */
	public Long getPolicyVersion() {
		// The JSON number is expected as a Long; an integer-typed value would throw
		// ClassCastException at the cast, and a missing key returns null rather than a default.
		return (Long)getObject(WM_GATE_SERVER_POLICY_VERSION);
	}
}
