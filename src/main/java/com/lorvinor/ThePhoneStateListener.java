/*
 * Decides what to do with an incoming call from the shared AppExt.cfg flags and the SQLiteHelper
 * database, then ends the call through reflection. ReceiveCall handles hidden numbers, premium
 * blocking of callers who are not in contacts, and lookups in a local or global call-center list.
 * Each blocked call is recorded in call history, raises a notification, increments i_blocked_total
 * and saves the config. When the call is allowed, it can start a background database update or
 * warn that the database is stale. EndCall first tries the getITelephony path and then the
 * getITelephonyMSim path, returning whether either one succeeded.
 */
package com.lorvinor;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Date;

public class ThePhoneStateListener extends PhoneStateListener {

        Context context;
        Intent intent;
        private static final String TAG = "Phone call";
        
        public ThePhoneStateListener(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

    	/**
    	 * Obtains the hidden ITelephony object by reflectively calling the private getITelephony
    	 * method on the TelephonyManager instance, then asks it to end the call. Any failure,
    	 * including a missing method or a security error, is caught as a Throwable, and the code
    	 * falls through to the second attempt.
    	 */
    	public static boolean EndCall(TelephonyManager telephony) {
            try {
    			Class c = Class.forName(telephony.getClass().getName());
    			Method m = c.getDeclaredMethod("getITelephony");
    			m.setAccessible(true);
    			ITelephony telephonyService = (ITelephony) m.invoke(telephony);
    			telephonyService.endCall();
            	return true;  			
    		} catch(Throwable e) {
                if (CConfig.WARN) {
           	  	      Log.e("ThePhoneStateListener", "getITelephony: " + e.toString()); 
                }		
    		}
            try {
        		// Second attempt: fetches the object returned by getITelephonyMSim and calls its
        		// endCall(int), first with 1 and then with 0. It returns true only when both
        		// invocations complete. If both attempts fail, the result is false, and callers
        		// ignore it.
        		Method getITelephonyMethod = telephony.getClass().getDeclaredMethod("getITelephonyMSim");
        		if ( getITelephonyMethod != null ) {
        			getITelephonyMethod.setAccessible(true);
        			Object objITelephonyMSim  = getITelephonyMethod.invoke(telephony);
        			Method intEndCall = objITelephonyMSim.getClass().getMethod("endCall", int.class);
        			intEndCall.invoke(objITelephonyMSim, 1);
        			intEndCall.invoke(objITelephonyMSim, 0);
                	return true;                  			
        		}
            } catch(Exception e) {
                if (CConfig.WARN) {
                	  Log.e("ThePhoneStateListener", "getITelephonyMSim: " + e.toString());
                }                    		
            }
            return false;
    	}

    	public static void ReceiveCall(Context context, String incomingNumber)
    	{
    		if (CConfig.VERBOSE) {
    			Log.v(TAG, "Receiving number .... " + incomingNumber);
    		}
            try
            {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SQLiteHelper db = new SQLiteHelper(context);
            // The outer condition is false only when the number is null or empty and hidden-number
            // blocking is on; that case is handled in the final else branch. A null or empty
            // number with blocking off does nothing.
            if (!((incomingNumber == null || incomingNumber.length() == 0) && (AppExt.cfg.i_block_invisible_numbers == 1))) {
	            	if ((incomingNumber != null) && (incomingNumber.length() > 0)) {
	            	String numcan;
	            	// The strings "-1", "-2" and "-3" are also treated as hidden callers, but only
	            	// while hidden-number blocking is enabled.
	            	if ((AppExt.cfg.i_block_invisible_numbers == 1) && (incomingNumber.equals("-1") || incomingNumber.equals("-2") || incomingNumber.equals("-3"))) {
						EndCall(telephony);
	              		CallHistory hist = new CallHistory(context.getString(R.string.unknown_number), context.getString(R.string.call_from_hidden_number), new Date(), true, false);
	              		db.addHistory(hist);
	              		CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
	              				context.getString(R.string.blocked_call_hidden_number), "history", false);
	              	    if (CConfig.VERBOSE) {
	              	    	Log.v(TAG, "Invisible number blocked...." + incomingNumber);
	              	    }
	              	AppExt.cfg.i_blocked_total++;
	              	AppExt.cfg.Save();
	            	} else {
	              		// Builds the canonical number used for history and database lookups by
	              		// stripping an international prefix. For example, "+420123" and "00420123"
	              		// both become "420123".
	              		if (incomingNumber.startsWith("+")) {
	              			numcan = incomingNumber.substring(1);
	              		} else if (incomingNumber.startsWith("00")) {
	              			numcan = incomingNumber.substring(2);
	              		} else {
	              			numcan = incomingNumber;
	              		}
	              		if (incomingNumber.length() > 0 && AppExt.cfg.i_premium == 1 && AppExt.cfg.i_premium_block_not_in_contacts == 1) {
	              			// An empty result from ContactExists means the raw number is not a
	              			// contact. The contact check uses the original incomingNumber, while
	              			// history stores numcan.
	              			String sContact = CFce.ContactExists(context, incomingNumber);
	              			if (sContact.length() == 0) {
	              				  // not in contacts
								  EndCall(telephony);
					              CallHistory hist = new CallHistory(numcan, context.getString(R.string.call_from_unknown_number), new Date(), true, false);
					              db.addHistory(hist);              				
					              // The sim_dial prefix is removed only for the notification text,
					              // after history has saved the full number. For example, with
					              // sim_dial "420", "420123456" is shown as "123456".
					              if (AppExt.cfg.sim_dial.length() > 0 && numcan.startsWith(AppExt.cfg.sim_dial)) {
					            	  numcan = numcan.substring(AppExt.cfg.sim_dial.length());
					              }
					              CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
					            		  context.getString(R.string.call_blocked) + " " + numcan, "history", false);
						          if (CConfig.VERBOSE) {
						                Log.v(TAG, "Not known number blocked....");
						          }
					              AppExt.cfg.i_blocked_total++;
					              AppExt.cfg.Save();
					              return;
	              			}
	              		}          				
	              		// Call-center blocking applies when the mode is 1 ("always"), or when it
	              		// is 2 (free time) and the user is premium and CFce.isFreeTime() is true.
	              		if (((AppExt.cfg.i_block_call_center == 1) || ((AppExt.cfg.i_premium == 1) && (AppExt.cfg.i_block_call_center == 2) && CFce.isFreeTime())) 
	              					&& (numcan.length() > 0) ) {
	              			CallCenter center = db.getCenter(numcan);
	              			// A matching entry blocks the call only if its type is not 10 and it
	              			// is flagged as local or global. When both flags are set, the local
	              			// hint wins, and the history's last argument records the global flag.
	              			if (center != null && center.getC_Type() != 10 && (center.getIs_Loc() || center.getIs_Glob())) {
								EndCall(telephony);
								String hint;
								if (center.getIs_Loc()) {
									hint = context.getString(R.string.blocked_locally);
								} else {
				              		hint = context.getString(R.string.global_blacklist);
								}
			              		if (center.getTitle().length() > 0) {
			              			hint += " (" + center.getTitle() + ")";
			              		}
			              		CallHistory hist = new CallHistory(numcan, hint, new Date(), true, center.getIs_Glob());
			              		db.addHistory(hist);              				
			              		if (AppExt.cfg.sim_dial.length() > 0 && numcan.startsWith(AppExt.cfg.sim_dial)) {
			              			numcan = numcan.substring(AppExt.cfg.sim_dial.length());
			              		}
			              		if (center.getTitle().length() > 0) {
			              			CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
			              					context.getString(R.string.call_blocked) + " " + numcan + "/" + center.getTitle(), "history", false);
			              		} else {			              			
			              			CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
			              				context.getString(R.string.call_blocked) + " " + numcan, "history", false);
			              		}
			              		if (CConfig.VERBOSE) {
			              			Log.v(TAG, "Terminated...." + incomingNumber);
			              		}
			              		AppExt.cfg.i_blocked_total++;
			              		AppExt.cfg.Save();
	              				return;
							} else if (CConfig.VERBOSE) {
			              		Log.v(TAG, "Continue receiving...." + incomingNumber);
	              			}
	              		} else if ((numcan.length() > 0)) {
	              			if (CConfig.VERBOSE) {
	              				Log.v(TAG, "CallCenter blocking disabled ...." + incomingNumber);
	              			}
                			CallCenter center = db.getCenter(numcan);
	              			if (center != null && center.getC_Type() != 10 && (center.getIs_Loc() || center.getIs_Glob())) {
	              				if (AppExt.cfg.sim_dial.length() > 0 && numcan.startsWith(AppExt.cfg.sim_dial)) {
	              					numcan = numcan.substring(AppExt.cfg.sim_dial.length());
	              				}
	              				if (center.getTitle().length() > 0) {
	              					CFce.createNotificationWithParam(
	              							context, context.getString(R.string.app_name), context.getString(R.string.warn_global_blacklist) + " " + numcan + "/" + center.getTitle(), "settings", false);
	              				} else {
	              					CFce.createNotificationWithParam(
	              							context, context.getString(R.string.app_name), context.getString(R.string.warn_global_blacklist) + " " + numcan, "settings", false);
	              				}
	              				if (CConfig.VERBOSE) {
		              				Log.v(TAG, "Warned Global Blacklist...." + incomingNumber);
	              				}
	              				return;
	              			} 
	              			if (CConfig.VERBOSE) {
	                			Log.v(TAG, "Global Blacklist ok...." + incomingNumber);
	              			}
	              		}
	              		// Only calls that were not blocked reach this point. dd is a day count
	              		// from CFce.daysFromCheckPoint, compared with the day stored in
	              		// i_db_updated.
	              		int dd = CFce.daysFromCheckPoint();
		              	// Premium auto-update runs once at least one day has passed since the last
		              	// update. It runs on a new thread so the call handling is not delayed, and
		              	// it uses the application-wide AppExt.context instead of the caller's
		              	// context.
		              	if (AppExt.cfg.i_premium == 1 && AppExt.cfg.i_premium_auto_update == 1 && dd - AppExt.cfg.i_db_updated >= 1) { 
			              	new Thread(new Runnable() {  		
			              		public void run() {
			              			if (CFce.TryUpdateDatabase(AppExt.context)) {
			              				CFce.createNotificationWithParam(AppExt.context, AppExt.context.getString(R.string.app_name), AppExt.context.getString(R.string.database_was_updated), "settings", true);
			              			}

			              		}}).start();
		              	}
		              	// The stale-database notice needs five or more days since the last update.
		              	// Storing dd in i_db_notified before notifying limits it to one notice per
		              	// day value. For example, with the last update on day 10 and dd at 15, a
		              	// notice is raised and 15 is stored, so another call on day 15 stays
		              	// silent.
		              	if (AppExt.cfg.i_block_call_center > 0 && dd - AppExt.cfg.i_db_updated >= 5 && AppExt.cfg.i_db_notified < dd) {
		              		AppExt.cfg.i_db_notified = dd; 
		              		AppExt.cfg.Save();
		              		CFce.createNotificationWithParam(context, context.getString(R.string.app_name), context.getString(R.string.database_not_actuall), "settings", true);
		              	}
	           		}
	           	}
	        } else {
				// Hidden number with blocking on: ends the call and records it the same way as the
				// "-1", "-2" and "-3" branch.
				EndCall(telephony);
        		CallHistory hist = new CallHistory(context.getString(R.string.unknown_number), context.getString(R.string.call_from_hidden_number), new Date(), true, false);
        		db.addHistory(hist);
        		CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
        				context.getString(R.string.blocked_call_hidden_number), "history", false);
        	    if (CConfig.VERBOSE) {
                    Log.v(TAG, "Invisible number blocked....");
        	    }
  		    	AppExt.cfg.i_blocked_total++;
  		    	AppExt.cfg.Save();
        	}
            } catch(Exception e) {
                if (CConfig.WARN) {
      	  	      Log.e("ThePhoneStateListener", "ReceiveCall: " + e.toString()); 
                }		
          	}    		
    	}
    	
        @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Logs the new state when verbose logging is on. Every state then reaches the
                // default case, which returns.
                super.onCallStateChanged(state, incomingNumber);
                if (CConfig.VERBOSE) {
                	Log.v("ThePhoneStateListener", "Call.... state: " + String.valueOf(state));
                }
                switch (state)
                {
                    default:
                        return;
                }
            }
}
