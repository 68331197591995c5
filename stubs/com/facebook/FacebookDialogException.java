/*
 * Stand-in for the Facebook SDK's dialog exception (its 3.x release needs a support library that
 * is not served here): thrown when a share cannot be presented or does not complete.
 */
package com.facebook;

public class FacebookDialogException extends RuntimeException {
	/**
	 * The SDK's constructor also takes an error code and a URL.
	 */
	public FacebookDialogException(String message) {
		super(message);
	}
}
