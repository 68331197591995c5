/*
 * Stand-in for the Facebook SDK's share dialog (its 3.x release needs a support library that is
 * not served here). It hands the share to the Facebook app's activity when that app is installed.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookDialogException;

public class FacebookDialog {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String ACTION_SHARE = "com.facebook.platform.PLATFORM_ACTIVITY";
	/** The result extra in which the Facebook app tells that the share was completed. */
	public static final String DID_COMPLETE_KEY = "didComplete";
	public static final int REQUEST_CODE = 0xface;

	public enum ShareDialogFeature { SHARE_DIALOG }

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	/**
	 * The features are ignored and only the package's presence is checked; the SDK also checks
	 * that the installed app supports the requested features.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result != null && result.getBoolean(DID_COMPLETE_KEY, false);
	}

	private final Activity activity;
	private final Bundle share;

	private FacebookDialog(Activity activity, Bundle share) {
		this.activity = activity;
		this.share = share;
	}

	/** Starts the Facebook app's share activity; its result comes back to the activity. */
	public PendingCall present() {
		if (!canPresentShareDialog(activity)) throw new FacebookDialogException("the Facebook app is not installed");
		Intent intent = new Intent(ACTION_SHARE).setPackage(FACEBOOK_PACKAGE).putExtras(share);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle share = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			share.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setApplicationName(String name) {
			share.putString("application_name", name);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			share.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			share.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			share.putString("picture", picture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, share);
		}
	}
}
