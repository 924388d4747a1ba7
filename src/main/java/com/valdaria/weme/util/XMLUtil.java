/*
 * Turns an XML string into a map from each element name to the text event that directly follows
 * its start tag, reading the UTF-8 bytes with a namespace-aware pull parser. Any exception during
 * setup or parsing is logged and makes the method return null instead of a partial map.
 */
package com.valdaria.weme.util;

import com.valdaria.weme.WmLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XMLUtil {

	private static final String TAG = "XMLUtil";
	
	private XMLUtil() {}
	
	public static Map<String, String> xmlStringToMap(String xmlString) {
		Map<String, String> objectMap = new HashMap<String, String>();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			InputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
				
			xpp.setInput(is, "UTF-8");
		
			String tagString = null;
			// The loop header never advances the parser; each branch calls next() itself, so a
			// start tag reads one event ahead, and an event that is not text is examined on the
			// next pass rather than skipped.
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; ) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagString = xpp.getName();
					eventType = xpp.next();
					if (XmlPullParser.TEXT == eventType) {
						// Whitespace counts as text and later names overwrite earlier ones:
						// "<r>\n<a>1</a><a>2</a></r>" yields {r="\n", a="2"}.
						objectMap.put(tagString, xpp.getText());
						break;
					}
					// the event following a non-text start tag is handled on the next pass
					break;

				default:
					eventType = xpp.next();
					
				}
			}
			
			
		} catch (Exception e) {
			WmLog.e(TAG,  e.getMessage(), e);
			return null;
		}
		
		return objectMap;
	}
}
