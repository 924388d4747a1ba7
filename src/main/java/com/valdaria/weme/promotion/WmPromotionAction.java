package com.valdaria.weme.promotion;

import com.valdaria.weme.WmLog;

import java.util.Map;

/**
 * 
 * Platform promotion's specific execution information
 */
public class WmPromotionAction extends PromotionObject{
	
	private static final String TAG = "WmPromotionAction";
	
	private final String actionCode;

	WmPromotionAction(Map actionData) {
		
		super(actionData);		
		WmLog.d(TAG, "WmPromotionAction: " + actionData);
		
		// Throws ClassCastException if actionCode is not a string. A missing key gives null, which
		// then matches no known code.
		this.actionCode = (String)actionData.get("actionCode");
	}

	/**
	 * 특정 시점에 수행 되어야 하는 홍보정보 실행 코드 획득 메쏘드
	 * @return 실행 코드
	 */
	public String getActionCode() {
		
		return actionCode;		
	}

	@Override
	public String toString() {
		return "WmPromotionAction [actionCode=" + actionCode + "]";
	}
}
