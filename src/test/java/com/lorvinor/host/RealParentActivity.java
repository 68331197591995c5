/*
 * Reads the framework field mParent reflectively, so a tab activity started inside MainActivity
 * reports MainActivity as its parent. For a top-level activity that field is null.
 */
package com.lorvinor.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host setup: Robolectric's activity shadow answers getParent() from a field of its own, which is
 * null for the tabs that the real LocalActivityManager starts; this answers the real parent.
 */
@Implements(Activity.class)
public class RealParentActivity extends ShadowActivity {
	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
