package com.lorvinor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host setup: lets the real TabSpec code run, so that a tab's content is its activity. */
@Implements(TabHost.TabSpec.class)
public class PassTabSpec {
}
