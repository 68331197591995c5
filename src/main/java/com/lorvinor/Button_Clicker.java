/*
 * Opens a pick list of recent incoming and missed callers when clicked. Rows come from the system
 * call log, one per number, and are sorted with CallHistComparator. Picking a row strips any
 * international prefix from its number. The number and cached name then go to a CPhoneEnter
 * dialog, which reports back through tab.block_refresh_handler.
 */
package com.lorvinor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

class Button_Clicker implements View.OnClickListener{
    private Context context;
    private Context view_context;
    /**
     * These are set on each pick. full_phone is the listed number, phone is that number without a
     * leading "+" or "00", and label is the cached name. All three start out empty.
     */
    private String full_phone, phone, label;
    private Tab1 tab;
    private ArrayAdapter<CallHist> arrayAdapter;
    
	public Button_Clicker(Context context, Tab1 tab) {
		this.context = context;
		this.tab = tab;
		full_phone = "";
		phone = "";
		label = "";
	}
	
    @Override
    public void onClick(View v) {
    	try {
    		// Dialogs and the adapter use the clicked view's context, while strings come from the
    		// constructor's context.
    		view_context = v.getContext();
			// If the query fails this list is empty or partial, and the dialog still opens.
			ArrayList<CallHist> callhist = getCallDetails(context);
			Collections.sort(callhist, new CallHistComparator());
			arrayAdapter = new ArrayAdapter<CallHist>(view_context, R.layout.select_list_single_choice);
			for(int i=0; i<callhist.size(); i++) {
				arrayAdapter.add(callhist.get(i));
			}
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(view_context);
	        builderSingle.setIcon(R.drawable.ic_launcher);
	        builderSingle.setTitle(context.getString(R.string.select_number));
	        builderSingle.setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });
	        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    CallHist CH = arrayAdapter.getItem(which);
	                    full_phone = CH.getPhone();
	                    label = CH.getJmeno();
	                    // For example, both "+441234" and "00441234" become "441234".
	                    if(full_phone.startsWith("+")) phone = full_phone.substring(1);
	                    else if(full_phone.startsWith("00")) phone = full_phone.substring(2);
	                    else phone = full_phone;
	                    // An empty number leaves the list open and does nothing.
	                    if(phone.length()>0) {
		                    dialog.dismiss();
		        			CPhoneEnter pe = new CPhoneEnter(view_context, context.getString(R.string.block_number), context.getString(R.string.enter_correct_phone), phone, label, tab.block_refresh_handler);
		        			pe.show();
	                    }
	                }
	            });
	        builderSingle.show();
        } catch (Exception e) {
        	if(CConfig.WARN) Log.e("Button_Clicker", "onClick: " + e.toString());
        }
    }
    
    /**
     * Reads the whole call log newest first, using strOrder. It keeps incoming and missed calls
     * from the last 30 days and returns at most one entry per normalized number.
     */
    private ArrayList<CallHist> getCallDetails(Context ctx) {
    	ArrayList<CallHist> mylist = new ArrayList<CallHist>();
    	Hashtable<String, String> hashTable = new Hashtable<String, String>(); //names table
    	Cursor managedCursor = null;
    	 try {
	        // A null projection returns all columns. Any failure here, or while reading rows, is
	        // caught below.
	        managedCursor = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,null, null,null, strOrder);
	        Calendar cal = Calendar.getInstance();
	        Date currentLocalTime = cal.getTime();
	
	        int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME );
	        int number = managedCursor.getColumnIndex( CallLog.Calls.NUMBER );
	        int type = managedCursor.getColumnIndex( CallLog.Calls.TYPE );
	        int date = managedCursor.getColumnIndex( CallLog.Calls.DATE);
	        while ( managedCursor.moveToNext() ) {
	            String phNumber = managedCursor.getString( number );
	            String callType = managedCursor.getString( type );
	            String callDate = managedCursor.getString( date );
	            Date callDayTime = new Date(Long.valueOf(callDate));
	            String CallName = managedCursor.getString( name );
	            String dir = "";
	            // Call types other than these three leave dir empty, and the filter below then
	            // skips those rows.
	            int dircode = Integer.parseInt( callType );
	            switch( dircode ) {
	                case CallLog.Calls.OUTGOING_TYPE:
	                    dir = "OUTGOING";
	                    break;
	                case CallLog.Calls.INCOMING_TYPE:
	                    dir = "INCOMING";
	                    break;
	                case CallLog.Calls.MISSED_TYPE:
	                    dir = "MISSED";
	                    break;
	            }
	            // only calls from the last 30 days
	            Calendar cal1 = Calendar.getInstance();
	            cal1.setTime(callDayTime);
	            // Moves the call time forward 30 days and keeps the row if the result is still
	            // after now. A call 10 days old lands 20 days ahead and is kept; one 40 days old
	            // lands 10 days back and is dropped. The shifted time is what ends up stored in
	            // CallHist.
	            cal1.add(Calendar.DATE, 30);
	            callDayTime = cal1.getTime();
	            if((dir.equals("INCOMING") || dir.equals("MISSED")) && callDayTime.after(currentLocalTime)) {
		            if(CallName == null) CallName = "";	// cached name may be null
		            if(phNumber.startsWith("+")) phNumber = phNumber.substring(1);
		            else if(phNumber.startsWith("00")) phNumber = phNumber.substring(2);
		            // Numbers of two characters or fewer are dropped. Because rows come newest
		            // first, the hashtable keeps each number's most recent call and skips older
		            // repeats.
		            if(phNumber.length()>2 && !hashTable.containsKey(phNumber)) {
			            mylist.add(new CallHist(phNumber, CallName, callDayTime, AppExt.cfg.sim_dial, 0));
		            	hashTable.put(phNumber, CallName);
		            }
	            }
	        }
    	} catch (Exception e) {
        	if(CConfig.WARN) Log.e("Button_Clicker", "getCallDetails: " + e.toString());
        } finally {
        	// The cursor is closed in every case, even when reading failed.
        	if(managedCursor != null) managedCursor.close();
        }
    	return mylist;
    }

	private final static String strOrder = android.provider.CallLog.Calls.DATE + " desc";
}
