/*
 * Opens the CPhoneEnter dialog with an empty number and name so the user types a number by hand.
 * The result comes back through tab.block_refresh_handler, and any exception is only logged.
 */
package com.lorvinor;

import android.content.Context;
import android.util.Log;
import android.view.View;

class Button_Clicker2 implements View.OnClickListener{
    private Context context;
    private Tab1 tab;
    
	public Button_Clicker2(Context context, Tab1 tab) {
		this.context = context;
		this.tab = tab;
	}
	
    @Override
    public void onClick(View v) {
    	try {
			CPhoneEnter pe = new CPhoneEnter(v.getContext(), context.getString(R.string.block_number), context.getString(R.string.enter_correct_phone), "", "", tab.block_refresh_handler);
			pe.show();
        } catch (Exception e) {
        	if(CConfig.WARN) Log.e("Button_Clicker2", "onClick: " + e.toString());
        }
    }
}
