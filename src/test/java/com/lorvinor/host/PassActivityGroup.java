package com.lorvinor.host;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setup: lets the real ActivityGroup code run, so that MainActivity starts its tab activities. */
@Implements(android.app.ActivityGroup.class)
public class PassActivityGroup extends ShadowActivity {
}
