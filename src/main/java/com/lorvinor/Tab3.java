/*
 * Binds a settings tab to the shared AppExt.cfg object, so that toggles and a radio group both
 * show and change its integer flags, and each change is saved with Save(). onCreate inflates the
 * layout, wires the download button and adds an ad banner only for non-premium users. The banner's
 * pause, resume and destroy follow the activity lifecycle. onStart reloads every control from cfg
 * each time the tab becomes visible, disables the premium-only controls when i_premium is not 1,
 * and attaches the listeners that write changes back.
 */
package com.lorvinor;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

public class Tab3 extends Activity  implements android.widget.CompoundButton.OnCheckedChangeListener {

	private AdView adView = null;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			switch (buttonView.getId()) {
			case R.id.but_block_unkn:
				AppExt.cfg.i_block_invisible_numbers = isChecked?1:0;
				break;
			case R.id.but_premium_block_not_in_contacts:
				AppExt.cfg.i_premium_block_not_in_contacts = isChecked?1:0;
				break;
			case R.id.but_premium_automatic_update:
				AppExt.cfg.i_premium_auto_update = isChecked?1:0;
				break;
			case R.id.but_premium_block_sms:
				AppExt.cfg.i_premium_block_sms = isChecked?1:0;
				break;
			default:
				return;
			}
			AppExt.cfg.Save();			
		} catch(Exception e) {
            if (CConfig.WARN) {
  	  	      Log.e("Tab3", "onCheckedChanged: " + e.toString()); 
            }		
		}
	}
	
	/**
	 * Maps the checked radio button to the stored block-type code: none gives 0, always gives 1
	 * and free-time gives 2. When nothing is checked, getCheckedRadioButtonId gives -1, and that
	 * or any other id falls through to the default of 0.
	 */
	public int getBlockType(RadioGroup rg)
	{
		int res;
		res = 0; // none
		int q = rg.getCheckedRadioButtonId();
		if (q == R.id.radioBlockNone) {
			res = 0;
		} else if (q == R.id.radioBlockAlways) {
			res = 1;
		} else if (q == R.id.radioBlockFreetime) {
			res = 2;
		}
		return res;
	}
	
	/**
	 * Inverse of getBlockType: walks the group's direct children and checks the button whose id
	 * matches the code, stopping at the first match. A code outside 0 to 2 leaves the selection
	 * unchanged. Checking a button fires the group's change listener if one is attached.
	 */
	public void setBlockType(RadioGroup rg, int id_block_type)
	{
		int count = rg.getChildCount();
		for (int i = 0; i < count; i++) {
			View o = rg.getChildAt(i);
			if (o instanceof RadioButton) {
				RadioButton radioBtn = (RadioButton) o;
				if (radioBtn.getId() == R.id.radioBlockNone) {
					if (id_block_type == 0) {
						radioBtn.setChecked(true);
						return;
					}
				} else if (radioBtn.getId() == R.id.radioBlockAlways) {
					if (id_block_type == 1) {
						radioBtn.setChecked(true);
						return;
					}
				} else if (radioBtn.getId() == R.id.radioBlockFreetime) {
					if (id_block_type == 2) {
						radioBtn.setChecked(true);
						return;
					}
				}
			}					
		}
	}
	
	@Override 
    public void onPause() { 
        // adView stays null for premium users, because onCreate only creates a banner when
        // i_premium is 0, so each lifecycle hook checks for null first.
        if (adView != null) { 
            adView.pause(); 
        } 
        super.onPause(); 
    } 
    
    @Override 
    public void onResume() { 
        super.onResume(); 
        if (adView != null) { 
            adView.resume(); 
        } 
    }
    
    @Override 
    public void onDestroy() { 
        if (adView != null) { 
            adView.destroy(); 
        } 
        super.onDestroy(); 
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.tab3);
			Button btnDownload = (Button) findViewById(R.id.but_download_database);
			btnDownload.setOnClickListener(new Button_Clicker4(getApplicationContext(), this));
			
            // For non-premium users the banner is inserted into the tab's layout, and the shared
            // ads_loaded flag records that ads were set up.
            if (AppExt.cfg.i_premium == 0 ) {
				LinearLayout layout = (LinearLayout)findViewById(R.id.tab3_layout);
				adView = CFce.InsertBanner(this, layout);
				AppExt.ads_loaded = true;
			}
		} catch(Exception e) {
            if (CConfig.WARN) {
  	  	      Log.e("Tab3", "onCreate: " + e.toString()); 
            }		
		}
	}

	@Override
	protected void onStart() {    
		try {
		super.onStart();
		TextView mTV = (TextView)findViewById(R.id.txt_premium_features);
		// Picks the text that tells the user whether premium features are active.
		if (AppExt.cfg.i_premium == 1) {
			mTV.setText(getString(R.string.premium_features));
		} else {
			mTV.setText(getString(R.string.premium_features_not_active));
		}
		
		ToggleButton mToggle; 
		
		mToggle = (ToggleButton)findViewById(R.id.but_block_unkn);
		mToggle.setChecked(AppExt.cfg.i_block_invisible_numbers == 1);
		// The listener is attached after setChecked, so on the first start, filling in the stored
		// state does not trigger a save. On later starts it is already attached, but setChecked
		// only fires when the value actually changes.
		mToggle.setOnCheckedChangeListener(this);
		
		RadioGroup rg = (RadioGroup)findViewById(R.id.radioBlockType);
		setBlockType(rg, AppExt.cfg.i_block_call_center);
		// Writes the selected block type to i_block_call_center as 0, 1 or 2 and saves. An
		// unrecognised id returns without saving.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int id_block_type) {
	                switch (id_block_type){
	                	case R.id.radioBlockNone:
	                		AppExt.cfg.i_block_call_center = 0;
	                		break;
	                	case R.id.radioBlockAlways:
	                		AppExt.cfg.i_block_call_center = 1;
	                		break;
	                	case R.id.radioBlockFreetime:
	                		AppExt.cfg.i_block_call_center = 2;
	                		break;
	                	default:
	                		return;
	                }
	                AppExt.cfg.Save();
			    }
			});
		RadioButton mRadio = (RadioButton)findViewById(R.id.radioBlockFreetime);
		// Free-time blocking is premium-only. A stored value of 2 without premium is lowered to 1,
		// for example 2 becomes "always". Because the radio listener is already attached,
		// setBlockType here also runs that listener's save, before the explicit Save.
		mRadio.setEnabled(AppExt.cfg.i_premium == 1);
		if (AppExt.cfg.i_premium == 0 && AppExt.cfg.i_block_call_center == 2) {
			AppExt.cfg.i_block_call_center = 1;
			setBlockType(rg, AppExt.cfg.i_block_call_center);
			AppExt.cfg.Save();
		}
		
		mToggle = (ToggleButton)findViewById(R.id.but_premium_block_not_in_contacts);
		
		mToggle.setEnabled(AppExt.cfg.i_premium == 1);
		mToggle.setChecked(AppExt.cfg.i_premium_block_not_in_contacts == 1);
		mToggle.setOnCheckedChangeListener(this);
		
		mToggle = (ToggleButton)findViewById(R.id.but_premium_automatic_update);
		
		mToggle.setEnabled(AppExt.cfg.i_premium == 1);
		mToggle.setChecked(AppExt.cfg.i_premium_auto_update == 1);
		mToggle.setOnCheckedChangeListener(this);

		mToggle = (ToggleButton)findViewById(R.id.but_premium_block_sms);
		
		mToggle.setEnabled(AppExt.cfg.i_premium == 1);
		mToggle.setChecked(AppExt.cfg.i_premium_block_sms == 1);
		mToggle.setOnCheckedChangeListener(this);
		
		// From KitKat on, the SMS-blocking label is replaced with a warning text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			TextView txt_premium_block_sms = (TextView) findViewById(R.id.txt_premium_block_sms);
			txt_premium_block_sms.setText(R.string.premium_warn_sms); 
		}
		
		} catch(Exception e) {
            if (CConfig.WARN) {
  	  	      Log.e("Tab3", "onStart: " + e.toString()); 
            }		
		}
	}
}
