/*
 * Handler that, on any message, reloads Tab2's block-history list.
 */
package com.lorvinor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import java.util.ArrayList;

public class MyHistHandler extends Handler {
		
	private Context context;
	private Tab2 tab;
	
    public MyHistHandler(Context context, Tab2 tab) {
        this.context = context;
        this.tab = tab;
    }

    @Override 
    public void handleMessage(Message mesg) {
    	// The history is read again and shown through a new adapter on each message.
    	ArrayList<CallHist> items = Tab2.GetBlockHistory(context);
    	ListView lv1 = (ListView)tab.findViewById(R.id.BlockHistoryList);
		lv1.setAdapter(new MyBlockAdap(this.context, items));
    }	
    
}
