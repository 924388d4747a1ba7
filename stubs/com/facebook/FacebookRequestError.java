/*
 * Stand-in for the Facebook SDK 3.x FacebookRequestError: the error a Graph request or dialog was
 * answered with.
 */
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public FacebookException getException() {
		// A new exception is made on each call, whereas the SDK keeps one instance per error.
		return new FacebookServiceException(this, errorMessage);
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: " + errorMessage + "}";
	}
}
