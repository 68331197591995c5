/*
 * Receives a broadcast and reads the current call state from TelephonyManager. Only when the phone
 * is ringing does it pass the incoming number on to ThePhoneStateListener.ReceiveCall for
 * handling.
 */
package com.lorvinor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

public class BlockCall extends BroadcastReceiver {
    private static final String TAG = "Phone call";

    private ITelephony telephonyService;
    static ThePhoneStateListener phoneStateListener = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
		// Every exception is caught and logged, including a null from getExtras(), so a bad
		// broadcast cannot crash the receiver.
		try {
			TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
			int callstate = telephony.getCallState();
			if(CConfig.VERBOSE) Log.v(TAG, "onReceive .... " + String.valueOf(callstate));
	
			if (callstate == TelephonyManager.CALL_STATE_RINGING) {
				String phone = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				// The number extra may be absent, so it is replaced by "" rather than passing null
				// on.
				if(phone == null) phone = "";
				ThePhoneStateListener.ReceiveCall(context, phone);
			}
		} catch (Exception e) {
			if(CConfig.WARN) Log.e("BlockCall", "onReceive: " + e.toString());
		}		
    }
}
