/*
 * Reacts to incoming-SMS broadcasts, but only when both premium flags in the shared AppExt.cfg are
 * set. It rebuilds the messages from the "pdus" extra, normalizes the first sender's number and
 * looks it up with SQLiteHelper.getCenter. A match that is flagged local or global, and whose type
 * is not 10, gets a CallHistory row and a notification. Below KitKat the broadcast is also
 * aborted; on later versions the user is only told. Either way the shared blocked counter is
 * incremented and saved, and any exception is caught and logged.
 */
package com.lorvinor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Date;

public class SmsReceiver extends BroadcastReceiver{
    
    private static final String TAG = "Incoming SMS";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try {
          // Any other action goes to the else branch below and returns without doing anything.
          if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // Both flags must equal exactly 1; any other value leaves the SMS alone, with nothing
            // recorded or counted.
            if (AppExt.cfg.i_premium != 1 || AppExt.cfg.i_premium_block_sms != 1) return;
            Bundle bundle = intent.getExtras();        
            // Each element of "pdus" is a raw byte[] PDU, and each one is decoded into its own
            // SmsMessage in order.
            Object[] messages = (Object[]) bundle.get("pdus");
            SmsMessage[] smsMessage = new SmsMessage[messages.length];
            for (int n = 0; n < messages.length; n++) {
               smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
            }                                   
            // Only the sender of the first decoded PDU is checked.
            String incomingNumber = smsMessage[0].getOriginatingAddress(); 
            // Puts the number into the form used for database lookups. One leading "+" or "*" is
            // stripped, or a leading "00". Only when none of these match does a number get the
            // configured sim_dial prefix, unless it already starts with it. With sim_dial "44":
            // "+447700" and "00447700" both become "447700", and "7700" also becomes "447700".
            if (incomingNumber.startsWith("+")) {
              incomingNumber = incomingNumber.substring(1);
            } else if (incomingNumber.startsWith("*")) {
              incomingNumber = incomingNumber.substring(1);
            } else if (incomingNumber.startsWith("00")) {
              incomingNumber = incomingNumber.substring(2);
            } else if ((AppExt.cfg.sim_dial.length()>0) && (!incomingNumber.startsWith(AppExt.cfg.sim_dial))) {
              incomingNumber = AppExt.cfg.sim_dial+incomingNumber;
            }
            SQLiteHelper db = new SQLiteHelper(context);
            CallCenter cc = db.getCenter(incomingNumber);
            // Type 10 is what Tab2 sets on "unblock locally", so such a record is skipped even if
            // its global flag is set.
            if ((cc != null) && (cc.getC_Type()!=10)) {
              if ((cc.getIs_Loc()) || (cc.getIs_Glob())) {                                        
                String info = "";
                // abortBroadcast can only suppress delivery before KitKat. From KitKat on, this
                // broadcast cannot be aborted, so the else branch records the message and warns
                // the user instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                  abortBroadcast();                                      
                  // When both flags are set, the local text wins.
                  if (cc.getIs_Loc()) {
                    info = context.getString(R.string.blocked_locally);
                  } else {
                    info = context.getString(R.string.global_blacklist);
                  }              
                  // A non-empty title is appended in parentheses, giving for example
                  // "<blocked_locally text> (Sales)".
                  if (cc.getTitle().length()>0) {
                    info = info+" ("+cc.getTitle()+")";
                  }
                  // History stores the normalized number, still carrying any sim_dial prefix,
                  // along with the global flag.
                  CallHistory ch = new CallHistory(
                      incomingNumber,
                      info,                
                      new Date(),
                      true,
                      cc.getIs_Glob());
                  db.addHistory(ch);                               
                  // The prefix is stripped only for the notification text, after history has
                  // stored the full form. With sim_dial "44", "447700" is shown as "7700".
                  if ((AppExt.cfg.sim_dial.length()>0) && (incomingNumber.startsWith(AppExt.cfg.sim_dial))) {
                    incomingNumber = incomingNumber.substring(AppExt.cfg.sim_dial.length());
                  }
                  if (cc.getTitle().length()>0) {
                    CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
                        context.getString(R.string.blocked_sms_from)+" "+incomingNumber+"/"+cc.getTitle(), 
                        "history", false);                
                  } else {
                    CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
                      context.getString(R.string.blocked_sms_from)+" "+incomingNumber, "history", false);
                  }
                  if (CConfig.VERBOSE) Log.v(TAG, "SMS Blocked...."+incomingNumber);              
                } else {                      
                  //cannot block SMS...let user know...
                  if (cc.getIs_Loc()) {
                    info = context.getString(R.string.blocked_locally);
                  } else {
                    info = context.getString(R.string.global_blacklist);
                  }
                  if (cc.getTitle().length()>0) {
                    info = info+" ("+cc.getTitle()+")";
                  }
                  CallHistory ch = new CallHistory(
                      incomingNumber,
                      info,                
                      new Date(),
                      true,
                      cc.getIs_Glob());
                  db.addHistory(ch);
                  if ((AppExt.cfg.sim_dial.length()>0) && (incomingNumber.startsWith(AppExt.cfg.sim_dial))) {
                    incomingNumber = incomingNumber.substring(AppExt.cfg.sim_dial.length());
                  }
                  if (cc.getTitle().length()>0) {
                    CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
                        context.getString(R.string.unwanted_sms_from)+" "+incomingNumber+"/"+cc.getTitle(), 
                          "history", false);                
                  } else {
                    CFce.createNotificationWithParam(context, context.getString(R.string.app_name),
                      context.getString(R.string.unwanted_sms_from)+" "+incomingNumber, "history", false);                 
                  }
                  if (CConfig.VERBOSE) Log.v(TAG, "SMS Notified...."+incomingNumber);
                }
                // The counter rises for both blocked and merely notified messages. Tab2 reads it
                // to decide whether to ask for a review.
                AppExt.cfg.i_blocked_total++;
                AppExt.cfg.Save();                                    
              }        
            }                                            
          }  else return;              
        } catch (Exception ex) {
           // Errors are only logged when CConfig.WARN is set; the SMS otherwise goes through
           // untouched.
           if (CConfig.WARN) Log.e(TAG, "onReceive: " + ex.toString());
         }             
    }      
}
