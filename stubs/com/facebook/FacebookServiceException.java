/*
 * Stand-in for the Facebook SDK 3.x FacebookServiceException: an error the service answered with.
 */
package com.facebook;

public class FacebookServiceException extends FacebookException {
	private static final long serialVersionUID = 1L;

	private final FacebookRequestError error;

	public FacebookServiceException(FacebookRequestError error, String message) {
		super(message);
		this.error = error;
	}

	public FacebookRequestError getRequestError() {
		return error;
	}
}
