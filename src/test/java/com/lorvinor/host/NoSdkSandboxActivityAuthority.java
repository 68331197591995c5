/*
 * A Robolectric shadow for a hidden platform class, named by a string because that class is
 * outside the SDK. It answers false for every context and intent, so no started activity counts as
 * a sandbox activity.
 */
package com.lorvinor.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host setup: Robolectric's ActivityThread has no system context for this check; no intent is a sandbox's. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
