/*
 * Stand-in for the Facebook SDK 3.x HttpMethod; the stand-in answers GET Graph requests.
 */
package com.facebook;

public enum HttpMethod {
	/**
	 * Only GET is defined here. The SDK also has POST and DELETE.
	 */
	GET
}
