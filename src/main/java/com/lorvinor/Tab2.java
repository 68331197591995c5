/*
 * Activity showing block history from SQLiteHelper.getHistory and letting the user unblock a
 * number from it. onCreate wires the clear-history button, adds a banner for non-premium users,
 * fills the list and may show a review prompt governed by three config fields. The context menu's
 * single item marks the number's record as type 10, which SmsReceiver skips. It then sends an
 * empty message to Tab1's MyHandler through AppExt. RefreshContent rebuilds the list the same way
 * onCreate does.
 */
package com.lorvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class Tab2 extends Activity {
  
  /**
   * Set on long press in onCreateContextMenu and read in onContextItemSelected.
   */
  private CallHist selected_row;    
  private Context context;
  private Tab2 tab;
  /**
   * Created in onCreate with this activity; public so other code can reach it.
   */
  public MyHistHandler hist_refresh_handler;   
  /**
   * Null for premium users, so the lifecycle methods check it.
   */
  private AdView adView = null;
  
  @Override
  public void onPause() {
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
      setContentView(R.layout.tab2);       
      context = getApplicationContext();
      tab = this;
      hist_refresh_handler = new MyHistHandler(context, tab);
      Button but1 = (Button) findViewById(R.id.but_clear_history);
      but1.setOnClickListener(new Button_Clicker3(context, tab));
      if (AppExt.cfg.i_premium == 0) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.tab2_layout);
        adView = CFce.InsertBanner(this, ll);
        AppExt.ads_loaded = true;
      }      
      ArrayList<CallHist> chist = GetBlockHistory(context);
      //add to view
      ListView lv1 = (ListView) findViewById(R.id.BlockHistoryList);
      lv1.setAdapter(new MyBlockAdap(context, chist));
      registerForContextMenu(lv1);
      
      // ask for a review at most once a week until the user agrees
      int now_ndays = CFce.daysFromCheckPoint();      
      // An i_rcmd_cnt of -1 stops prompting for good; more than one blocked message is also
      // required. Example: total 3, cnt 0, next 0, now 100 gives a prompt, with next set to 107
      // and cnt to 1. These are saved before the dialog shows, so cancelling still waits seven
      // days.
      if ((AppExt.cfg.i_blocked_total > 1) && (AppExt.cfg.i_rcmd_cnt >= 0)) {
        if (AppExt.cfg.i_rcmd_next < now_ndays) {     
          AppExt.cfg.i_rcmd_next = now_ndays + 7;
          AppExt.cfg.i_rcmd_cnt++;
          AppExt.cfg.Save();
          AlertDialog.Builder alert = new AlertDialog.Builder(tab);
          alert.setTitle(context.getString(R.string.review_request));
          alert.setMessage(context.getString(R.string.review_request_detail));
          alert.setIcon(R.drawable.ic_launcher);
          alert.setPositiveButton(context.getString(R.string.button_review), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {             
              //direct to Play Store...
              Intent viewIntent = new Intent("android.intent.action.VIEW",
                  Uri.parse("market://details?id=com.lorvinor"));
              try {
                startActivity(viewIntent);
                // Prompting stops only after startActivity succeeds. If no app handles the URI,
                // the count is unchanged and the prompt returns after the next date.
                AppExt.cfg.i_rcmd_cnt = -1;
                AppExt.cfg.Save();
              } catch (ActivityNotFoundException ex) {
                if (CConfig.WARN) Log.e("Tab2", "onClick: " + ex.toString());
              }
            }
          });
          // Cancel only dismisses the dialog; the next prompt date was already saved.
          alert.setNegativeButton(context.getString(R.string.button_cancel), null);
          AlertDialog alrt = alert.create();
          alrt.show();
        }
      }
    } catch (Exception ex) {
      if (CConfig.WARN) Log.e("Tab2", "onCreate: " + ex.toString());
    }         
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {        
    try {
      super.onCreateContextMenu(menu, v, menuInfo);        
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      ListView lv1 = (ListView) findViewById(R.id.BlockHistoryList);
      selected_row = (CallHist) lv1.getItemAtPosition(info.position);  
      menu.setHeaderTitle(getString(R.string.select_operation));
      // Group id 1 matches the check in onContextItemSelected.
      menu.add(1, v.getId(), 0, getString(R.string.unblock_locally));            
    } catch (Exception ex) {   
      if (CConfig.WARN) Log.e("Tab2", "onCreateContextMenu: " + ex.toString());
    }  
  }        

  @Override
  public boolean onContextItemSelected(MenuItem item) {          
    try {
      if (item.getGroupId() != 1) {        
        return false;      
      }
      SQLiteHelper sql = new SQLiteHelper(context);
      String phone = selected_row.getPhone();      
      CallCenter cc = sql.getCenter(phone);
      // A missing record changes nothing, yet true is still returned.
      if (cc != null) {
        //must unblock with this
        cc.setIs_Loc(true);
        cc.setC_Type(10);        
        cc.setIs_Sync(true);
        sql.updateCenter(cc);
        AppExt.cfg.UpdateCounts();
        Toast.makeText(context, context.getString(R.string.blocking_removed) + ": " + cc.toString(), Toast.LENGTH_LONG).show();
        //send message to Tab1 to refresh list
        MyHandler myHandler = ((AppExt)context.getApplicationContext()).getMyHandler();
        if (myHandler != null) {
          myHandler.sendMessage(myHandler.obtainMessage());
        }     
      }
      return true;
    } catch (Exception ex) {
      if (CConfig.WARN) Log.e("Tab2", "onContextItemSelected: " + ex.toString());
      return true;
    }
  }  

  /**
   * Re-reads context and tab, then swaps in a new adapter built from fresh history.
   */
  public void RefreshContent() {
    try {      
      context = getApplicationContext();
      tab = this;
      ArrayList<CallHist> chist = GetBlockHistory(context);
      //add to view
      ListView lv1 = (ListView) findViewById(R.id.BlockHistoryList);
      lv1.setAdapter(new MyBlockAdap(context, chist));
    } catch (Exception ex) {
      if (CConfig.WARN) Log.e("Tab2", "RefreshContent: " + ex.toString());
    }         
  }
         
  /**
   * Static; history rows carry no type, so 0 is passed for every row. On a database failure, the
   * rows built so far are returned.
   */
  public static ArrayList<CallHist> GetBlockHistory(Context context) {
    ArrayList<CallHist> chist = new ArrayList<CallHist>();
    try {
      SQLiteHelper sql = new SQLiteHelper(context);        
      List<CallHistory> history = sql.getHistory();
      for (int i = 0; i < history.size(); i++) {
        CallHistory row = history.get(i);
        CallHist ch = new CallHist(row.getPhone(), row.getTitle(), row.getD_Rec(), AppExt.cfg.sim_dial, 0);
        chist.add(ch);    
      }        
      return chist;
    } catch (Exception ex) {
      if (CConfig.WARN) Log.e("Tab2", "GetBlockHistory: " + ex.toString());
    }
    return chist;      
  }
  
}
