/*
 * Stand-in for the sign-in SDK's dialog error type (the sign-in service cannot be had here).
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
