/*
 * Stand-in for the Facebook SDK 3.x SessionState.
 */
package com.facebook;

/**
 * This stub lacks the SDK's isOpened and isClosed methods.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
