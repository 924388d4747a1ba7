/*
 * Builds a tree of Java objects from an XML plist resource found by name. Dict elements become
 * HashMaps, array elements become ArrayLists, and leaf elements become Integer, String, Boolean,
 * byte[], Date or Float values. The constructor runs parse right away. Parse walks the pull-parser
 * events with a stack whose top is the container that receives each new value, and the last key
 * read names dictionary entries. Any exception is printed and swallowed, so callers learn the
 * outcome only from isValidPList and root.
 */
package com.valdaria.weme.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

public class PListParser {
	/**
	 * Set true by the plist start tag; any other start tag seen before it throws
	 * PListInvalidException, which ends parsing.
	 */
	public Boolean isValidPList = false;
	/**
	 * Open containers, innermost on top; parse replaces it with a fresh stack on each call.
	 */
	Stack<Object> stack = null;
	/**
	 * Taken from the stack top after the first start tag inside plist, so it holds the outermost
	 * container; stays null if parsing stops before that.
	 */
	public Object root = null;
	public PListParser(Context c, String xmlname) {
		parse(c, xmlname);
	}

	public class PListConstants {
		public static final String TAG_PLIST = "plist";
		public static final String TAG_PLIST_ARRAY = "array";
		public static final String TAG_DICT = "dict";
		public static final String TAG_KEY = "key";
		public static final String TAG_INTEGER = "integer";
		public static final String TAG_STRING = "string";
		public static final String TAG_BOOL_FALSE = "false";
		public static final String TAG_BOOL_TRUE = "true";
		public static final String TAG_DATE = "date";
		public static final String TAG_DATA = "data";
		public static final String TAG_REAL = "real";
	}

	public void parse(Context c, String xmlname) {
		// Looked up under the "xml" resource type; getResourceId gives 0 for a null context or an
		// empty name.
		int id = ResourceUtil.getResourceId(c, xmlname, "xml");
		XmlResourceParser xpp = c.getResources().getXml(id);
		try {
			int event = xpp.getEventType();
			boolean done = false;
			String xmlKey = null;
			stack = new Stack<Object>();
			// Parsing stops at the end of the document or at the closing plist tag, whichever
			// comes first.
			while (event != XmlPullParser.END_DOCUMENT && !done) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					String elName = xpp.getName();
					// Closing a dict or array pops it, so later values go to its parent; the empty
					// check keeps an extra closing tag from throwing.
					if (elName.equalsIgnoreCase(PListConstants.TAG_DICT)
							|| elName
									.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
						if (!stack.empty()) {
							stack.pop();
						}
					}
					if (elName.equalsIgnoreCase(PListConstants.TAG_PLIST)) {
						done = true;
					}
					break;
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equalsIgnoreCase(PListConstants.TAG_PLIST)) {
						isValidPList = true;
					} else if (!isValidPList) {
						throw new PListInvalidException("File not valid PList.");
					} else {
						// Check Dicts
						if (name.equalsIgnoreCase(PListConstants.TAG_DICT)) {
							HashMap<String, Object> tmpDict = new HashMap<String, Object>();
							// The new dict joins its parent before it is pushed, so the parent
							// holds it while it is still being filled.
							pushObjectToTopContainer(xmlKey, tmpDict);
							stack.push(tmpDict);
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
							ArrayList<Object> tmpArr = new ArrayList<Object>();
							pushObjectToTopContainer(xmlKey, tmpArr);
							stack.push(tmpArr);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_KEY)) {
							// The key stays set until the next key tag; values added to an array
							// ignore it.
							xmlKey = xpp.nextText();
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_INTEGER)) {
							// For example, <integer>42</integer> adds Integer 42; non-numeric text
							// throws NumberFormatException, which ends the parse in the catch
							// below.
							pushObjectToTopContainer(xmlKey,
									new Integer(xpp.nextText()));
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_STRING)) {
							pushObjectToTopContainer(xmlKey, xpp.nextText());
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_BOOL_FALSE)) {
							pushObjectToTopContainer(xmlKey, false);
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_BOOL_TRUE)) {
							pushObjectToTopContainer(xmlKey, true);
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_DATA)) {
							// The content is base64 text; the decoded bytes are stored.
							byte[] data = Base64.decode(xpp.nextText(), Base64.DEFAULT);
							pushObjectToTopContainer(xmlKey, data);
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_DATE)) {
							// Plist dates are ISO 8601 in UTC, e.g. 2011-03-04T12:30:00Z.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date dt = dateFormat.parse(xpp.nextText().trim());
							pushObjectToTopContainer(xmlKey, dt);
						} else if (name
								.equalsIgnoreCase(PListConstants.TAG_REAL)) {
							Float val = new Float(Float.parseFloat(xpp
									.nextText().trim()));
							pushObjectToTopContainer(xmlKey, val);
						}
						if (root == null) {
							root = stack.peek();
						}
					}
					break;
				}
				event = xpp.next();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on success and on failure, so the resource parser is always released.
			xpp.close();
		}
	}

	/**
	 * Save element to top collection
	 * 
	 * @param xmlKey
	 * @param object
	 */
	private void pushObjectToTopContainer(String xmlKey, Object object) {
		// A value that arrives with no open container is dropped; the exact class checks match
		// only the HashMap and ArrayList that parse creates.
		if (!stack.empty()) {
			Object topContainer = stack.peek();
			if (topContainer != null) {
				if (topContainer.getClass() == ArrayList.class) {
					@SuppressWarnings("unchecked")
					ArrayList<Object> arr = (ArrayList<Object>) topContainer;
					arr.add(object);
				} else if (topContainer.getClass() == HashMap.class) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> dict = (HashMap<String, Object>) topContainer;
					dict.put(xmlKey, object);
				}
			}
		}

	}

	public class PListInvalidException extends Exception {
		private static final long serialVersionUID = 1L;

		public PListInvalidException(String err) {
			super(err);
		}
	}
}
