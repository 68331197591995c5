/*
 * Stand-in for the Facebook SDK (its 3.x release needs a support library that is not served
 * here): a share dialog that cannot be presented.
 */
package com.facebook;

public class FacebookDialogException extends RuntimeException {
	public FacebookDialogException(String message) {
		super(message);
	}
}
