/*
 * Wraps a raw key/value map from a response, where a null map reads as empty. getMap and keys
 * return fresh shallow copies, so editing them leaves the wrapped map unchanged.
 */
package com.valdaria.weme.promotion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PromotionObject {

	private final Map<String, Object> objectMap;
	
	protected PromotionObject(Map<String, Object> object) {
		
		this.objectMap = object;
	}
	
	public Map<String, Object> getMap() {
		
		return ((objectMap == null) ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(objectMap));
	}
	
	public Object getObject(String key) {
		
		return ((objectMap == null) ? null : objectMap.get(key));
	}
	
	public List<String> keys() {
		
		return ((objectMap == null) ? new ArrayList<String>() : new ArrayList<String>(objectMap.keySet()));
	}
}
