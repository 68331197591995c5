package com.lorvinor.host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setup: lets the real TabActivity code run, so that MainActivity starts its tab activities. */
@Implements(android.app.TabActivity.class)
public class PassTabActivity extends ShadowActivity {
}
