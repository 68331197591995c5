/*
 * Stand-in for the Facebook SDK's lifecycle helper (its 3.x release needs a support library that
 * is not served here). It keeps the pending share and hands its result back to the callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private static final String PENDING_CALL_KEY = "com.facebook.UiLifecycleHelper.pendingCall";

	private final Activity activity;
	private FacebookDialog.PendingCall pendingCall;

	/**
	 * statusCallback is ignored, and onResume, onPause and onDestroy do nothing; the SDK's helper
	 * uses them to manage the active session.
	 */
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(PENDING_CALL_KEY)) {
			pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(PENDING_CALL_KEY));
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null) outState.putInt(PENDING_CALL_KEY, pendingCall.getRequestCode());
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	/** Hands the Facebook app's answer to the pending share on to the callback. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		if (pendingCall == null || pendingCall.getRequestCode() != requestCode) return;
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		Bundle results = (data != null && data.getExtras() != null) ? data.getExtras() : new Bundle();
		if (callback == null) return;
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(call, results);
		} else {
			callback.onError(call, new FacebookDialogException("share ended with result " + resultCode), results);
		}
	}
}
