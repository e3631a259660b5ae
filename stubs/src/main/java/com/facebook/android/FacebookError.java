/*
 * Stand-in for the sign-in SDK's error type (the sign-in service cannot be had here).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
