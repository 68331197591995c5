package com.lorvinor.host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host setup: lets the real TabHost code run, so that MainActivity starts its tab activities. */
@Implements(android.widget.TabHost.class)
public class PassTabHost extends ShadowViewGroup {
}
