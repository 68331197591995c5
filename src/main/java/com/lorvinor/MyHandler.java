/*
 * Handler that, on any message, reloads Tab1's blocked-number list.
 */
package com.lorvinor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import java.util.ArrayList;

public class MyHandler extends Handler {
		
    private Context context;
	private Tab1 tab;
	
    public MyHandler(Context context, Tab1 tab) {
        this.context = context;
        this.tab = tab;
    }

    @Override 
    public void handleMessage(Message mesg) {
    	// A fresh list is fetched and wrapped in a new adapter on each message.
    	ArrayList<CallHist> items = Tab1.GetBlockedNumbers(context);
    	ListView lv1 = (ListView)tab.findViewById(R.id.BlockedList);
		lv1.setAdapter(new MyBlockAdap(this.context, items));
    }	
 	  
}
