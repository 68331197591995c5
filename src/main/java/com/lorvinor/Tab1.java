/*
 * Activity listing locally blocked numbers and letting the user add or remove them. onCreate
 * registers a MyHandler and a MyCntHandler on the AppExt application object, so other screens such
 * as Tab2 can reach this tab. It then wires three buttons, adds an ad banner for non-premium users
 * and fills the list from GetBlockedNumbers. A long press stores the row in selected_row for
 * onContextItemSelected, whose single item clears the record's local flag. The contact picker
 * started by ButtonSIM_Clicker returns through onActivityResult, which opens a CPhoneEnter dialog
 * for each of the contact's numbers.
 */
package com.lorvinor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class Tab1 extends Activity {
  
  /**
   * Set in onCreateContextMenu and read in onContextItemSelected, so it always refers to the row
   * last long-pressed.
   */
  private CallHist selected_row;    
  /**
   * Application context, used for the database, strings and toasts; dialogs get the activity
   * through tab instead.
   */
  private Context context;
  private Tab1 tab;
  /**
   * Request code that onActivityResult matches to recognise the contact picker's answer.
   */
  public static final int CONTACT_PICKER_RESULT = 1001;   
  /**
   * Public so CPhoneEnter dialogs can be handed it and refresh this list after adding a number.
   */
  public MyHandler block_refresh_handler;
  /**
   * Stays null for premium users, which is why every lifecycle method checks it before touching
   * the ad.
   */
  private AdView adView = null;
  
  @Override
  public void onPause() {
    // The ad is paused before the activity pauses, resumed after it resumes, and destroyed before
    // super.onDestroy.
    if (adView != null) adView.pause();
    super.onPause();                
  }

  @Override
  public void onResume() {
    super.onResume();          
    if (adView != null) adView.resume();
  }

  @Override 
  public void onDestroy() {
    if (adView != null) adView.destroy();
    super.onDestroy(); 
  }  
    
  public void onCreate(Bundle icicle) {        
    try {      
      super.onCreate(icicle);      
      setContentView(R.layout.tab1);       
      context = getApplicationContext();
      tab = this;
      // Storing both handlers on AppExt replaces any left by an earlier instance of this activity.
      block_refresh_handler = new MyHandler(context, tab);
      AppExt appState = ((AppExt)getApplicationContext());
      appState.setCntHandler(new MyCntHandler(context, tab));
      appState.setMyHandler(block_refresh_handler);
      Button but1 = (Button) findViewById(R.id.but_block_contact);
      but1.setOnClickListener(new Button_Clicker(context, tab));     
      Button but2 = (Button) findViewById(R.id.but_block_sim);
      but2.setOnClickListener(new ButtonSIM_Clicker(context, tab)); 
      Button but3 = (Button) findViewById(R.id.but_add_manually);
      but3.setOnClickListener(new Button_Clicker2(context, tab));      
      // The banner appears only when i_premium is exactly 0.
      if (AppExt.cfg.i_premium == 0) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.tab1_layout);
        adView = CFce.InsertBanner(this, ll);
        AppExt.ads_loaded = true;
      }                                       
      // The list is filled after the handlers are registered, so a refresh request from elsewhere
      // has a target.
      ArrayList<CallHist> chist = GetBlockedNumbers(context);      
      ListView lv1 = (ListView) findViewById(R.id.BlockedList);
      lv1.setAdapter(new MyBlockAdap(context, chist));
      registerForContextMenu(lv1);
      // Reads back the MyCntHandler stored above and sends it an empty message.
      MyCntHandler cntHandler = ((AppExt)context.getApplicationContext()).getCntHandler();
      if (cntHandler != null) {
        cntHandler.sendMessage(cntHandler.obtainMessage());
      }   
    } catch (Exception ex) {
      if (CConfig.WARN) Log.e("Tab1", "onCreate: " + ex.toString());
    }         
  }     
         
  /**
   * Static so other code can rebuild the list. Each CallCenter from getLocalCenters becomes a
   * CallHist carrying sim_dial and its type. If the database fails partway, whatever rows were
   * built before the exception are returned, possibly none, but never null.
   */
  public static ArrayList<CallHist> GetBlockedNumbers(Context context) {
    ArrayList<CallHist> chist = new ArrayList<CallHist>();
    try {
      SQLiteHelper sql = new SQLiteHelper(context);        
      List<CallCenter> centers = sql.getLocalCenters();
      for (int i = 0; i < centers.size(); i++) {
        CallCenter cc = centers.get(i);
        CallHist ch = new CallHist(cc.getPhone(), cc.getTitle(), cc.getD_Rec(), AppExt.cfg.sim_dial, cc.getC_Type());
        chist.add(ch);    
      }        
      return chist;
    } catch (Exception ex) {
      if (CConfig.WARN) Log.e("Tab1", "GetBlockedNumbers: " + ex.toString());
    }
    return chist;      
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {        
    try {
      super.onCreateContextMenu(menu, v, menuInfo);        
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      ListView lv1 = (ListView) findViewById(R.id.BlockedList);
      // The position of the pressed row selects the CallHist shown by the adapter.
      selected_row = (CallHist) lv1.getItemAtPosition(info.position);  
      menu.setHeaderTitle(getString(R.string.select_operation));
      // Group id 1 is what onContextItemSelected checks for.
      menu.add(1, v.getId(), 0, getString(R.string.delete_record));      
    } catch (Exception ex) {   
      if (CConfig.WARN) Log.e("Tab1", "onCreateContextMenu: " + ex.toString());
    }  
  }        

  @Override
  public boolean onContextItemSelected(MenuItem item) {          
    try {
      // Items from any other group are left to other handlers by returning false.
      if (item.getGroupId() != 1) {
        return false;      
      }

      SQLiteHelper sql = new SQLiteHelper(context);
      String phone = selected_row.getPhone();      
      // The record is re-read from the database by phone number rather than taken from the list
      // row.
      CallCenter cc = sql.getCenter(phone);
      //must just update to reflect it is removed
      cc.setIs_Loc(false);  //it is/was not local 
      cc.setIs_Sync(true);
      sql.updateCenter(cc);
      // Counts are refreshed and the list is rebuilt so the removed number disappears at once.
      AppExt.cfg.UpdateCounts();
      ArrayList<CallHist> chist = GetBlockedNumbers(context);
      ListView lv1 = (ListView) findViewById(R.id.BlockedList);
      lv1.setAdapter(new MyBlockAdap(context, chist));
      Toast.makeText(context, context.getString(R.string.blocking_removed) + ": " + selected_row.toString(), Toast.LENGTH_LONG).show();      
      return true;
    } catch (Exception ex) {
      if (CConfig.WARN) Log.e("Tab1", "onContextItemSelected: " + ex.toString());
      // True is returned even on failure, so the menu event counts as handled.
      return true;
    }
  }  

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Any result other than RESULT_OK, such as the user backing out of the picker, is only logged.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case CONTACT_PICKER_RESULT:
          Cursor cursor = null;
          try {
            String phone = "";
            Uri result = data.getData();
            if (CConfig.VERBOSE) Log.i("onActivityResult", "Got a contact result: "+result.toString());
            // The picked contact's URI ends in its contact id, which selects that contact's phone
            // rows.
            String id = result.getLastPathSegment();
            cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[] { id },
                null);
            int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            // Every phone row of the contact is visited. Only a "+" or "00" prefix is stripped
            // here, unlike in SmsReceiver: "+447700" becomes "447700", while "7700" stays
            // unchanged.
            cursor.moveToFirst();
            do {                  
              String name = cursor.getString(nameIdx);
              String number = cursor.getString(phoneIdx);
              if (number.startsWith("+")) {
                number = number.substring(1);
              } else if (number.startsWith("00")) {
                number = number.substring(2);
              }              
              phone = number;
              if (phone.length()>0) {
                // One dialog opens per non-empty number, so a contact with two numbers opens two
                // dialogs. The refresh handler lets each dialog update the list.
                CPhoneEnter pe = new CPhoneEnter(tab,
                    context.getString(R.string.block_number),
                    context.getString(R.string.enter_correct_phone), phone, name, tab.block_refresh_handler);           
                pe.show();     
              }
            } while (cursor.moveToNext());
          } catch (Exception e) {
            if (CConfig.WARN) Log.e("onActivityResult", "Failed to get contact data", e);
          } finally {
            // The cursor is closed on both success and failure.
            if (cursor != null) {
              cursor.close();
            }
          }
          break;
      }
    } else {
      // gracefully handle failure
      if (CConfig.VERBOSE) Log.i("onActivityResult", "Warning: activity result not ok");
    }
  }

  /**
   * Launches the system contact picker; the choice comes back to onActivityResult under
   * CONTACT_PICKER_RESULT.
   */
  class ButtonSIM_Clicker implements android.view.View.OnClickListener {

    private Context context;
    private Tab1 tab;

    public ButtonSIM_Clicker(Context c, Tab1 t) {
      context = c;
      tab = t;
    } 

    @Override
    public void onClick(View v) {
      try
      {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);        
        // Being an inner class, it calls the enclosing activity's startActivityForResult, so the
        // result reaches Tab1.
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);        
      } catch (Exception ex) {
         if (CConfig.WARN) Log.e("ButtonSIM_Clicker", "onClick: " + ex.toString());
       }
    }    
  }

}
