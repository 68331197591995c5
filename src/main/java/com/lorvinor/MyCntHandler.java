/*
 * Handler that, on any message, rewrites Tab1's blocked-number label; the message contents are
 * ignored.
 */
package com.lorvinor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class MyCntHandler extends Handler {
		
    private Context context;
	private Tab1 tab;
	
    public MyCntHandler(Context context, Tab1 tab) {
        this.context = context;
        this.tab = tab;
    }

    @Override 
    public void handleMessage(Message mesg) {
    	TextView txt = (TextView)tab.findViewById(R.id.textBlockedPhone);
        // With i_loc_count 3 and i_glob_count 120, the label ends in " 3/120".
        txt.setText(context.getString(R.string.blocked_phone_numbers) + 
        		" " + String.valueOf(AppExt.cfg.i_loc_count) +
        		"/" +
        		String.valueOf(AppExt.cfg.i_glob_count));
    }	
 	  
}
