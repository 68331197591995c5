/*
 * Loads the app's settings from a private SharedPreferences file into public fields, and can write
 * every field back and refresh the blacklist counts. The constructor reads each key and uses the
 * field's initial value as the default when the key is missing. When no dial code is stored yet,
 * it fills the SIM fields from CFce.ReadPhoneInfo and saves them at once. The dialogs use the
 * shared AppExt.cfg instance: they read sim_country and sim_dial from it and change fields before
 * calling Save or UpdateCounts. AppExt.context must be set before any of these methods run.
 */
package com.lorvinor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class CConfig
{
    public static int LOGLEVEL = 0;    //0=normal 1=warnings 2=verbose, test country
    /**
     * WARN and VERBOSE are worked out once, when the class is initialised; changing LOGLEVEL later
     * does not change them.
     */
    static public boolean WARN = (LOGLEVEL >= 1);
    static public boolean VERBOSE = (LOGLEVEL >= 2);

    public static final String sApi_URL     =   "http://service.example/";

    public static final String sWebURL      = "http://service.example/";

    public static final String PREFERENCES_NAME = "appsettings";

    /**
     * Each field below is stored under a key with exactly its own name. The constructor and Save
     * must keep the same keys, or values are lost between runs.
     */
    public String email = "";
    public Boolean b_icon = false;
    public String sim_phone = "";
    public String sim_imei = "";
    public String sim_country = "";
    /**
     * An empty value marks a first run. It triggers the device lookup in the constructor.
     */
    public String sim_dial = "";
    public String sim_operator = "";
    public int    i_block_invisible_numbers = 0;
    /**
     * These initial values, for example 1 here, become the defaults whenever the key is not yet
     * stored.
     */
    public int    i_block_call_center = 1;
    public int    i_answer_before_block = 0;
    public int    i_premium_block_not_in_contacts = 0;
    public int    i_premium_auto_update = 1;
    public int    i_premium_block_sms = 1;
    public int    i_db_version = 0;
    /**
     * These two are overwritten from the database by UpdateCounts.
     */
    public int    i_loc_count = 0;
    public int    i_glob_count = 0;
    public int    i_db_updated = 0;
    public int    i_db_notified = 0;
    public int    i_blocked_total = 0;
    public int    i_shared = 0;
    public int    i_rcmd_cnt = 0;
    public int    i_rcmd_next = 0;
    public int    i_id_user = 0;
    public int    i_purchased = 0;
    public int    i_premium = 0;
    public int    i_ver_code = 0;

	CConfig() {
    
        // Any exception stops loading partway. Fields not yet read keep their initial values, and
        // the error is only logged.
        try {
            
            SharedPreferences settings = AppExt.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);    
            
            // Defaults to an empty string rather than the field value, which gives the same result
            // because email starts empty.
            email                          = settings.getString("email", "");
            b_icon                         = settings.getBoolean("b_icon", b_icon);
            
            sim_phone                      = settings.getString("sim_phone", "");
            if (WARN) { Log.i("CConfig", "Load: sim_phone "+sim_phone);}
                    
      sim_imei                       = settings.getString("sim_imei", "");
      sim_country                    = settings.getString("sim_country", "");
      sim_dial                       = settings.getString("sim_dial", "");
      sim_operator                   = settings.getString("sim_operator", "");

      i_block_invisible_numbers      = settings.getInt("i_block_invisible_numbers",      i_block_invisible_numbers);
            i_block_call_center            = settings.getInt("i_block_call_center",      i_block_call_center);
      i_answer_before_block          = settings.getInt("i_answer_before_block",          i_answer_before_block);
      i_premium_block_not_in_contacts= settings.getInt("i_premium_block_not_in_contacts",i_premium_block_not_in_contacts);
      i_premium_auto_update          = settings.getInt("i_premium_auto_update",          i_premium_auto_update);
      i_premium_block_sms            = settings.getInt("i_premium_block_sms",            i_premium_block_sms);
      i_db_version                   = settings.getInt("i_db_version",                   i_db_version);
      i_loc_count                    = settings.getInt("i_loc_count",                    i_loc_count);
      i_glob_count                   = settings.getInt("i_glob_count",                   i_glob_count);
      i_db_updated                   = settings.getInt("i_db_updated",                   i_db_updated);
      i_db_notified                  = settings.getInt("i_db_notified",                  i_db_notified);
            i_blocked_total                = settings.getInt("i_blocked_total",          i_blocked_total);
            i_shared                       = settings.getInt("i_shared",    i_shared);
            i_rcmd_cnt                     = settings.getInt("i_rcmd_cnt",    i_rcmd_cnt);
            i_rcmd_next                    = settings.getInt("i_rcmd_next",    i_rcmd_next);
            i_id_user                      = settings.getInt("i_id_user",      i_id_user);
            
            i_purchased                      = settings.getInt("i_purchased",   i_purchased);
            
            i_premium                      = settings.getInt("i_premium",      i_premium);
            
            i_ver_code                      = settings.getInt("i_ver_code",      i_ver_code);
            
                       
            // The check relies on sim_dial being empty only before the first Save. Once the block
            // below saves a dial code, later loads skip the device lookup.
            if (sim_dial.length() == 0) 
            {
              
              CPhoneInfo inf=CFce.ReadPhoneInfo(AppExt.context);
              email=inf.email;
              // Keeps the stored phone when the device reports no number, so an entered number is
              // not cleared.
              if ((inf.phone_num != null) && (inf.phone_num.length() > 0))
                  sim_phone=inf.phone_num;
              sim_imei=inf.imei;
              sim_country=inf.sim_country.toUpperCase();
              // Normalises the country to two characters. An empty value becomes "US", and a
              // longer value such as "USA" is cut to "US".
              if (sim_country.length() == 0) sim_country="US"; //default
              if (sim_country.length() > 2) sim_country=sim_country.substring(0,2);
              // This override runs before the dial code lookup, so sim_dial always matches the
              // forced country.
              if (LOGLEVEL == 2) 
                  sim_country= "GB"; //test country
              sim_dial=CFce.GetDialCode(sim_country);
              sim_operator=inf.sim_operator_name;
              
              if (WARN) { Log.i("CConfig", "Init: sim_country "+sim_country);}

              // Saving here makes sim_dial non-empty for the next load.
              Save();
        }
    
       
       } catch (Exception e) {
        if (WARN) { Log.e("CConfig", "CConfig: "+ e.toString());}
    }
}

    
    /**
     * Writes every field in one editor and commits synchronously. It returns true once commit has
     * run without throwing, whatever commit itself returns, and false if any exception was caught.
     */
    public boolean Save() {
        boolean b=false;
        try {
        
            SharedPreferences settings = AppExt.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (WARN) { Log.i("CConfig", "Save: sim_phone "+sim_phone);}
            SharedPreferences.Editor editor     = settings.edit();
            
            editor.putString("email", email);
            editor.putBoolean("b_icon", b_icon);
            
            editor.putString("sim_phone", sim_phone);        
            editor.putString("sim_imei", sim_imei);
            editor.putString("sim_country", sim_country);
            editor.putString("sim_dial", sim_dial);
            editor.putString("sim_operator", sim_operator);
            
            editor.putInt("i_block_invisible_numbers", i_block_invisible_numbers);
            editor.putInt("i_block_call_center", i_block_call_center);
            editor.putInt("i_answer_before_block", i_answer_before_block);
            editor.putInt("i_premium_block_not_in_contacts", i_premium_block_not_in_contacts);
            editor.putInt("i_premium_auto_update", i_premium_auto_update);
            editor.putInt("i_premium_block_sms", i_premium_block_sms);
            editor.putInt("i_db_version", i_db_version);
            editor.putInt("i_loc_count", i_loc_count);
            editor.putInt("i_glob_count", i_glob_count);
            editor.putInt("i_db_updated", i_db_updated);
            editor.putInt("i_db_notified", i_db_notified);
            editor.putInt("i_blocked_total", i_blocked_total);
            editor.putInt("i_shared", i_shared);
            editor.putInt("i_rcmd_cnt", i_rcmd_cnt);
            editor.putInt("i_rcmd_next", i_rcmd_next);
            editor.putInt("i_id_user", i_id_user);
            
            editor.putInt("i_purchased", i_purchased);
            
            editor.putInt("i_premium", i_premium);
            
            editor.putInt("i_ver_code", i_ver_code);
            
            editor.commit();
            b=true;
        } catch (Exception e)
        {
            if (WARN) { Log.e("CConfig", "Save: "+ e.toString());}
        }
        return b;
    }
    

    
    /**
     * Re-reads the local and global counts from a new SQLiteHelper and saves them. It then posts
     * an empty message to the application's count handler as a refresh signal, and skips that when
     * no handler exists. Failures are only logged, and the stored counts are then left unchanged.
     */
    public void UpdateCounts() {
    try {
        SQLiteHelper cDb = new SQLiteHelper(AppExt.context);
        i_loc_count  = cDb.getLocCentersCnt();
        i_glob_count = cDb.getGlobCentersCnt();
        Save(); //update config
        final MyCntHandler cntHandler = ((AppExt)AppExt.context.getApplicationContext()).getCntHandler();
        if (cntHandler != null) {
           cntHandler.sendMessage(cntHandler.obtainMessage());
        } 
    }catch (Exception e) {
        if (WARN) { Log.e("CConfig", "UpdateCounts: "+ e.toString());}
    }
}


}
