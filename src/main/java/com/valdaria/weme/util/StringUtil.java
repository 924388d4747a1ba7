/*
 * Builds and parses URL query strings. makeRequestUrl joins a base URL with
 * makeRequestParamString, which encodes each key and value through getUrlEncodedString;
 * parseQueryString does the reverse with URLDecoder. All encoding uses UTF-8 in URLEncoder's form
 * style, where a space becomes '+'.
 */
package com.valdaria.weme.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * String utilities: request URLs, query strings and URL encoding.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * baseUrl + "?" + the parameter string, in the map's order.
     */
    public static String makeRequestUrl(String baseUrl, Map<String, String> params) {
        // An empty or null map still yields baseUrl followed by a bare '?'.
        return baseUrl + "?" + makeRequestParamString(params);
    }

    /**
     * "k1=v1&k2=v2", URL-encoded as UTF-8; entries with a null value are left out.
     */
    public static String makeRequestParamString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Skipping before the separator check keeps out doubled or leading '&'; e.g. {a=1,
                // b=null, c=x y} gives a=1&c=x+y.
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(getUrlEncodedString(entry.getKey())).append("=").append(getUrlEncodedString(entry.getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * URL-decodes "k1=v1&k2=v2" into a map; never null.
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            // Empty pairs from '&&' or a trailing '&' are skipped; a pair without '=' maps to an
            // empty value, and only the first '=' splits, so 'a=b=c' gives a mapped to 'b=c'.
            for (String pair : query.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int index = pair.indexOf('=');
                String key = index < 0 ? pair : pair.substring(0, index);
                String value = index < 0 ? "" : pair.substring(index + 1);
                // A repeated key keeps its last value, since put overwrites.
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when a read throws.
            inputStream.close();
        }
    }

    public static String getUrlEncodedString(String value) {
        // A null value throws NullPointerException inside URLEncoder.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String getDefaultEncodingString(String value) {
        // Gives the same result as getUrlEncodedString.
        return getUrlEncodedString(value);
    }
}
