package com.valdaria.weme.util;

import android.text.TextUtils;

import com.valdaria.weme.WmLog;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON 처리 유틸리티 클래스.
 */
public final class JSONUtil {
    private static final String TAG = "JSONUtil"; //$NON-NLS-1$

    private JSONUtil() {
    }

    /**
     * JSON 형태의 문자열로부터 Map 을 얻어낸다.
     * 
     * @param jsonString JSON 문자열
     * @return Map
     */
    public static Map<String, Object> jsonStringToMap(String jsonString) {
        WmLog.d(TAG, "jsonStringToMap: " + jsonString); //$NON-NLS-1$

        Map<String, Object> map = null;

        // Null and empty input both return null without invoking the parser.
        if (TextUtils.isEmpty(jsonString)) {
            map = null;
        } else {
            try {
                JSONParser parser = new JSONParser();
                // The cast assumes a top-level JSON object; a top-level array or a primitive
                // throws ClassCastException, which is not caught here.
                map = (JSONObject) parser.parse(jsonString);
            } catch (ParseException e) {
                WmLog.e(TAG, "ParseException", e); //$NON-NLS-1$
                map = null;
            }
        }

        return map;
    }

    /**
     * Object 요소값이 String 타입인 JSON 형태의 문자열로부터 Map 을 얻어낸다.
     * 
     * @param jsonString JSON 문자열
     * @return Map
     */
    public static Map<String, String> jsonStringToStringMap(String jsonString) {
        WmLog.d(TAG, "jsonStringToMap: " + jsonString); //$NON-NLS-1$

        Map<String, String> map = null;

        // Same rules as jsonStringToMap; the String value type is not checked, so a non-string
        // value only fails when the caller reads it as a String.
        if (TextUtils.isEmpty(jsonString)) {
            map = null;
        } else {
            try {
                JSONParser parser = new JSONParser();
                map = (JSONObject) parser.parse(jsonString);
            } catch (ParseException e) {
                WmLog.e(TAG, "ParseException", e); //$NON-NLS-1$
                map = null;
            }
        }

        return map;
    }

    /**
     * Map을 문자열 형태의 JSON으로 변환한다.
     * 
     * @param jsonMap
     * @return JSON 문자열. map이 null이면 null을 반환한다.
     */
    public static String mapToJsonString(Map<String, Object> jsonMap) {
        WmLog.d(TAG, "mapToJsonString: " + jsonMap); //$NON-NLS-1$

        // Null maps yield null rather than the text "null".
        return jsonMap == null ? null : JSONValue.toJSONString(jsonMap);
    }

    /**
     * Object 요소값이 String 타입인 맵을 문자열 형태의 JSON으로 변환한다.
     * 
     * @param jsonMap
     * @return JSON 문자열. map이 null이면 null을 반환한다.
     */
    public static String stringMapToJsonString(Map<String, String> jsonMap) {
        WmLog.d(TAG, "mapToJsonString: " + jsonMap); //$NON-NLS-1$

        return jsonMap == null ? null : JSONValue.toJSONString(jsonMap);
    }
}
