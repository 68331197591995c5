/*
 * Stand-in for the ad service's banner view (the ad SDK is not served here). A plain view that
 * shows "Ad" while running; it serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	/** Paused with its activity: shown disabled. */
	public void pause() {
		// The SDK's pause() pauses the ad but leaves the view enabled.
		setEnabled(false);
	}

	public void resume() {
		setEnabled(true);
	}

	/** Destroyed with its activity: leaves its layout. */
	public void destroy() {
		if (getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) getParent()).removeView(this);
	}
}
