/*
 * Builds the shared CConfig when the process starts and fixes up the stored SIM dial code and
 * phone number. Other classes read the static fields directly (cfg, context, app, ads_loaded). The
 * two handler slots are only stored and returned here.
 */
package com.lorvinor;

import android.app.Application;
import android.content.Context;

public class AppExt extends Application {
	public static MainActivity app=null;
	public static Context context;
	public static CConfig cfg = null;
	public static boolean ads_loaded = false;
	
	@Override
	public void onCreate(){
		super.onCreate();
		context = this;
		
		cfg = new CConfig();
		// When no dial code is stored but a country is, the code is looked up from the country and
		// saved only if the lookup returns something.
		if(cfg.sim_dial.length()==0 && cfg.sim_country.length()>0) {
			cfg.sim_dial = CFce.GetDialCode(cfg.sim_country);
			if(cfg.sim_dial.length()>0)
				cfg.Save();
		}
		// A 9-digit number gets the dial code put in front, e.g. "44" plus "123456789" gives
		// "44123456789". The startsWith check stops a second prefix on later starts.
		if(cfg.sim_phone.length()==9 && cfg.sim_dial.length()>0 && !cfg.sim_phone.startsWith(cfg.sim_dial)) {
			cfg.sim_phone = cfg.sim_dial+cfg.sim_phone;
			cfg.Save();
		}
		mch = null;
	}
	
	private MyCntHandler mch;
	
	public void setCntHandler(MyCntHandler handler) {
		mch = handler;
	}
	
	public MyCntHandler getCntHandler() {
		return mch;
	}

	private MyHandler mh;
	
	public void setMyHandler(MyHandler handler) {
		mh = handler;
	}
	
	public MyHandler getMyHandler() {
		return mh;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
