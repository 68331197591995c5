/*
 * Deletes every history row through SQLiteHelper when clicked. It then posts an empty message to
 * tab.hist_refresh_handler so Tab2 can reload.
 */
package com.lorvinor;

import android.content.Context;
import android.util.Log;
import android.view.View;

class Button_Clicker3 implements View.OnClickListener{
    private Context context;
    private Tab2 tab;
    
	public Button_Clicker3(Context context, Tab2 tab2) {
		this.context = context;
		this.tab = tab2;
	}
	
    @Override
    public void onClick(View v) {
    	try {
    		SQLiteHelper db = new SQLiteHelper(context);
    		db.deleteAllHistory();
    		// The refresh is posted only after the delete returns. If the delete throws, no
    		// message is sent.
    		tab.hist_refresh_handler.sendMessage(tab.hist_refresh_handler.obtainMessage());    		
		} catch(Exception e) {
        	if(CConfig.WARN) Log.e("Button_Clicker3", "onClick: " + e.toString());
		}
    }
}
