/*
 * Hosts three tabs in a TabHost: block list, history and settings, each shown by its own activity.
 * onCreate sets up the Facebook lifecycle helper, the exception handler and either a first-run
 * phone prompt or a what's-new dialog. It then builds the tabs and picks the starting tab from the
 * "intparam" extra. onTabChanged greys every tab, highlights the current one and sets the window
 * title. The lifecycle overrides forward to the helper and save or restore the current tab index;
 * the tabHost field they use is assigned in onCreate.
 */
package com.lorvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public class MainActivity extends TabActivity
    implements TabHost.OnTabChangeListener {

	// facebook...
	UiLifecycleHelper uiHelper = null;
	
	/**
	 * Each tab gets the tag "tab" plus its label, so two equal labels would share a tag. The
	 * indicator is inflated against the tab widget without being attached, because tabHost.addTab
	 * attaches it. On any exception the tab is skipped and only a log entry is written.
	 */
	private void addTab(String label, int drawableid, Intent intent) {
		try {
			tabHost = getTabHost();
			TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);
			View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);

			TextView title = (TextView) tabIndicator.findViewById(R.id.tab_titulek);
			title.setText(label);
			title.setGravity(Gravity.CENTER);

			ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
			icon.setImageResource(drawableid);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

			spec.setIndicator(tabIndicator);
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
		catch (Exception e)
		{
	    	if (CConfig.WARN) Log.e("MainActivity", "addTab: " + e.toString());			
		}
	}

	/**
	 * A highlighted tab gets black text and a non-highlighted one grey; the icon is always
	 * replaced by the drawable passed in, which onTabChanged chooses as the normal or the "_over"
	 * variant.
	 */
	private void MarkTab(View w, int drawableid, Boolean marked) {
		try {
			TextView title = (TextView) w.findViewById(R.id.tab_titulek);
			if (marked)
			{
				title.setTextColor(Color.parseColor("#000000"));
			}
			else
			{
				title.setTextColor(Color.parseColor("#808080"));
			}
			ImageView icon = (ImageView) w.findViewById(R.id.tab_icon);
			icon.setImageResource(drawableid);
		}
		catch (Exception e)
		{
	    	if (CConfig.WARN) Log.e("MainActivity", "MarkTab: " + e.toString());			
		}
	}
	
	//FB...
	@Override
	public void onPause() {
	    super.onPause();
	    if (uiHelper!=null)
	    	{uiHelper.onPause();}
	    if (CConfig.VERBOSE) Log.i("MainActivity", "onPause: " + tabHost.getCurrentTab());
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (uiHelper!=null)
	    	{uiHelper.onDestroy();}
	    if (CConfig.VERBOSE) Log.i("MainActivity", "onDestroy");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// consume the requested tab and clear the extras
		String value = getIntent().getStringExtra("intparam");
	    // Clearing the extras stops the same request from switching tabs again on a later resume.
	    getIntent().replaceExtras((Bundle) null);		
	    if (!TextUtils.isEmpty(value))
	    {
	    	// "settings" maps to index 2 and "history" to index 1, matching the order in which
	    	// onCreate adds the tabs; any other value leaves the current tab alone.
	    	if (value.equals("settings"))
	    	{
	    		if (tabHost.getCurrentTab()!=2)
	    		{
	    			tabHost.setCurrentTab(2);
	    			if (CConfig.VERBOSE) Log.i("MainActivity", "onResume: changetab to 2");
	    		}
	    	}
	    	else if (value.equals("history"))
	    	{
	    		if (tabHost.getCurrentTab()!=1)
	    		{
	    			tabHost.setCurrentTab(1);
	    			if (CConfig.VERBOSE) Log.i("MainActivity", "onResume: changetab to 1");
	    		}
	    	}
	    }
	    if (uiHelper!=null)
	    	{uiHelper.onResume();}
	    if (CConfig.VERBOSE) Log.i("MainActivity", "onResume: " + tabHost.getCurrentTab());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	      super.onSaveInstanceState(outState);
	      if (uiHelper!=null)
	    	  uiHelper.onSaveInstanceState(outState);
	      // The index is stored as a string under "acttab", so tab 1 is saved as "1" and later
	      // parsed back with Integer.parseInt in onRestoreInstanceState.
	      String acttab = String.valueOf(tabHost.getCurrentTab());
	      outState.putSerializable("acttab", acttab);
	      if (CConfig.VERBOSE) Log.i("MainActivity", "onSaveInstanceState - " + acttab);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    String acttab = (String) savedInstanceState.getSerializable("acttab");
	    // An empty saved string skips the tab switch.
	    if (acttab.length()>0)
	    	{tabHost.setCurrentTab(Integer.parseInt(acttab));}
	    if (CConfig.VERBOSE) Log.i("MainActivity", "onRestoreInstanceState - " + acttab);
	}
	  
	//--
	TabHost tabHost;
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	try {
	        super.onCreate(savedInstanceState);
	        // Becomes true only when no phone number of at least 9 characters is stored; it then
	        // forces the settings tab and skips the global-count check below.
	        boolean bFirstTime = false;
	        setContentView(R.layout.activity_main);
	        //--- facebook
	        uiHelper = new UiLifecycleHelper(this, null);
	        uiHelper.onCreate(savedInstanceState);
	        //--- allow everything on the main thread
	        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            //---
            MyExceptionHandler.registerExceptionHandler();
	        //---
	        if (AppExt.app==null) AppExt.app = this;
	        //---
	        CFce.getKeyHashes(this);
	        //---
	        if (AppExt.cfg.sim_phone.length()<9)
	        {
	        	// A stored sim_phone shorter than 9 characters, such as an empty one, opens the
	        	// phone entry dialog instead of the what's-new check.
	        	CPhoneCheck	pc = new CPhoneCheck(this, this.getString(R.string.phone_number), this.getString(R.string.enter_correct_phone));
	        	pc.show();
	        	bFirstTime = true;
	        }
	        else
	        {
	        	// check version - what is new
	        	int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	        	// When the stored version code differs from the installed one, the dialog is shown
	        	// and the new code is saved, so later launches of the same version skip it.
	        	if (AppExt.cfg.i_ver_code != versionCode)
	        	{
	    	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    	        alert.setTitle(AppExt.context.getString(R.string.what_is_new_heading) + ' ' + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
	    	        alert.setMessage(AppExt.context.getString(R.string.what_is_new_body));
	    	        alert.setIcon(R.drawable.ic_launcher);
	    	        alert.setPositiveButton(AppExt.context.getString(R.string.but_continue), null);
	    	        AlertDialog d = alert.create();
	    	        d.show();
					AppExt.cfg.i_ver_code = versionCode;
					AppExt.cfg.Save();
	        	}
	        }
	        //---
	        tabHost = getTabHost();  // The activity TabHost
	        // The listener is registered before the tabs are added and selected, so the
	        // setCurrentTab calls below run onTabChanged, which marks the tabs and sets the title.
	        tabHost.setOnTabChangedListener(this);
	        Intent intent;  // Reusable Intent for each tab
	        intent = new Intent().setClass(this, Tab1.class);        
	        // Tab order fixes the indexes used everywhere else: 0 block list, 1 history, 2
	        // settings. The first tab starts with its "_over" icon because it is the initially
	        // selected one.
	        addTab(this.getString(R.string.menu_block), R.drawable.tab1_over, intent);
	        intent = new Intent().setClass(this, Tab2.class);      
	        addTab(this.getString(R.string.menu_history), R.drawable.tab2, intent);
	        intent = new Intent().setClass(this, Tab3.class);        
	        addTab(this.getString(R.string.menu_settings), R.drawable.tab3, intent);
	        //initial...  
	        String value = getIntent().getStringExtra("intparam");
	        // && binds tighter than ||, so this reads as ("settings" requested) or first run; a
	        // first run therefore always opens settings.
	        if (!TextUtils.isEmpty(value) && value.equals("settings") || bFirstTime)
	        	tabHost.setCurrentTab(2);
	        else if (!TextUtils.isEmpty(value) && value.equals("history"))
	        	tabHost.setCurrentTab(1);
	        else tabHost.setCurrentTab(0);
	        // check global amount of blocked numbers 
	        if (!bFirstTime && AppExt.cfg.i_glob_count==0)
	        {
	        	// With no globally blocked numbers yet, the settings tab is opened and its
	        	// download button is clicked in code, if the tab's view and the button can be
	        	// found.
	        	tabHost.setCurrentTab(2);
	        	View V = tabHost.getCurrentView();
	        	if (V!=null)
	        	{
	        		Button B = (Button)V.findViewById(R.id.but_download_database);
	        		if (B!=null)
	        			B.performClick();
	        	}
	        }
    	}
	    catch (Exception e) {
	        	// Any exception ends the rest of the setup, leaving only a log entry.
	        	if (CConfig.WARN) Log.e("MainActivity", "onCreate: " + e.toString());		
	    	}
    }
    
    /**
     * Restarts the activity with its own intent, extras included, and finishes this instance. The
     * NO_ANIMATION flag and overridePendingTransition(0, 0) around finish() suppress the
     * transition animations.
     */
    public void RestartApp()
    {
    	try
    	{
	    	Intent intent = getIntent();
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        overridePendingTransition(0, 0);
	        finish();
	        overridePendingTransition(0, 0);
	        startActivity(intent);    	
    	}
	    catch (Exception e) {
    	    if (CConfig.WARN) Log.e("MainActivity", "RestartApp: " + e.toString());        
	    }
    }
    
    //FB...
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback receives the outcome of a Facebook native dialog that was started from this
        // activity.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                    @Override
                    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    	if (CConfig.WARN) Log.e("MainActivity", "onError: " + error.toString());        
                    }

                    @Override
                    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                        // Only a reported completion counts as sharing: i_shared is set to -1 and
                        // saved, and a thank-you toast is shown.
                        if (FacebookDialog.getNativeDialogDidComplete(data)) {
                            // Yeppieee, we have posted something
                            Context ctx = getApplicationContext();
                            AppExt.cfg.i_shared = -1;
                            AppExt.cfg.Save();
                            if (CConfig.VERBOSE) Log.i("MainActivity", "onComplete: Post published (or cancelled nobody knows)");
                            Toast.makeText(ctx, ctx.getString(R.string.thanks_for_fb_sharing), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }    
    
	// Next Tab
	@Override
	public void onTabChanged(String tabId) {
		try {
			// Every indicator is first reset to its normal icon and grey text, then the current
			// one is marked below. Only indexes 0 to 2 are handled.
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				if (i == 0)
					MarkTab(tabHost.getTabWidget().getChildAt(i), R.drawable.tab1, false);
				else if (i == 1)
					MarkTab(tabHost.getTabWidget().getChildAt(i), R.drawable.tab2, false);
				else if (i == 2)
					MarkTab(tabHost.getTabWidget().getChildAt(i), R.drawable.tab3, false);
			}
			if (CConfig.VERBOSE) Log.i("tabs", "CurrentTab: " + tabHost.getCurrentTab());
			// set text
			if (tabHost.getCurrentTab()==0)
			{
				MarkTab(tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()), R.drawable.tab1_over, true);
				// Non-premium titles read "app name - full heading", while premium ones read "app
				// name premium-descriptor - short heading".
				if (AppExt.cfg.i_premium==0)
				{
					this.setTitle(tabHost.getContext().getString(R.string.app_name)+" - " + tabHost.getContext().getString(R.string.blocked_phone_numbers));
				}
				else
				{
					this.setTitle(tabHost.getContext().getString(R.string.app_name)+" "+tabHost.getContext().getString(R.string.premium_desc)+" - " + tabHost.getContext().getString(R.string.blocked_phone_numbers_short));									
				}
			}
			else if (tabHost.getCurrentTab()==1)
			{
				MarkTab(tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()), R.drawable.tab2_over, true);
				if (AppExt.cfg.i_premium==0)
				{
					this.setTitle(tabHost.getContext().getString(R.string.app_name)+" - " + tabHost.getContext().getString(R.string.history_of_blocking));
				}
				else
				{
					this.setTitle(tabHost.getContext().getString(R.string.app_name)+" "+tabHost.getContext().getString(R.string.premium_desc)+" - " + tabHost.getContext().getString(R.string.history_of_blocking_short));					
				}
				// refresh content for last event occured
				Activity act = getCurrentActivity();
				if (act instanceof Tab2)
				{
					((Tab2)act).RefreshContent();
				}
			}
			else if (tabHost.getCurrentTab()==2)
			{
				MarkTab(tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()), R.drawable.tab3_over, true);
				if (AppExt.cfg.i_premium==0)
				{
					this.setTitle(tabHost.getContext().getString(R.string.app_name)+" - " + tabHost.getContext().getString(R.string.application_settings));
				}
				else
				{
					this.setTitle(tabHost.getContext().getString(R.string.app_name)+" "+tabHost.getContext().getString(R.string.premium_desc)+" - " + tabHost.getContext().getString(R.string.application_settings_short));					
				}
			}
		} catch (Exception e) {
			if (CConfig.WARN) Log.e("MainActivity", "onTabChanged: " + e.toString());
		}
	}	
}
