package com.valdaria.weme.gate.info;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base wrapper over a parsed JSON map; the map is held by reference, not copied, and a null map
 * behaves as empty.
 */
public class WmGateObject {
	
	private final Map<String, Object> objectMap;
	
	/**
	 * WmGateObject 를 생성하고 초기화한다.
	 * 
	 * @param object 관리할 object
	 */
	protected WmGateObject(Map<String, Object> object) {
		objectMap = object;
	}

	/**
	 * map 값을 반환한다.
	 * 
	 * @return map
	 */
	public Map<String, Object> getMap() {
		// Returns a shallow copy in a LinkedHashMap, so callers can change the copy without
		// touching the wrapped map, but nested values are shared.
		Map<String, Object> cloneMap;
		if (objectMap == null) {
			cloneMap = new LinkedHashMap<String, Object>();
		} else {
			cloneMap = new LinkedHashMap<String, Object>(objectMap);
		}

		return cloneMap;
	}

	/**
	 * object 값을 반환한다.
	 * 
	 * @param key key
	 * @return object
	 */
	public Object getObject(String key) {
		// Null for both a missing key and a null map.
		Object object = (objectMap == null ? null : objectMap.get(key));
		return object;
	}
	
	
	/**
	 * keys 값을 반환한다. 
	 * 
	 * @return all keys
	 */
	public List<String> keys() {
		List<String> keys;
		if (objectMap == null) {
			keys = new ArrayList<String>();
		} else {
			// Snapshot of the keys; later changes to the map are not reflected.
			keys = new ArrayList<String>(objectMap.keySet());
		}

		return keys;
	}
}
