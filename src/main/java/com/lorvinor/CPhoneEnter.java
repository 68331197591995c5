/*
 * Shows a dialog for adding a phone number with a label and a category to the local blacklist. It
 * checks the number the same way CPhoneCheck does and also requires a label of at least three
 * characters. On success it stores a CallCenter marked local and synced with the current time. It
 * then refreshes the config counts and signals the optional handler. The inner listener writes the
 * parsed input into the outer phone, label and ptype fields, so these hold the last submitted
 * values.
 */
package com.lorvinor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.sql.Timestamp;
import java.util.Date;

public class CPhoneEnter {

    private Context context;
    private String title;
    private String message;
    private String phone;
    private String label;
    /**
     * The category code chosen by getType: 1, 2, 3 or 9, or 0 when nothing is chosen.
     */
    private int ptype;
    
    private EditText input_phone;
    private RadioGroup input_type;
    private EditText input_label;
  
    private View view;
    
    private void setPhone(String p_phone)
    {
        input_phone.setText(p_phone);
    }   
    
    /**
     * May be null. When set, it gets one empty message after a successful insert.
     */
    private Handler notify_done;

    /**
     * _phone and _label must not be null. show calls phone.length(), and a null value throws
     * before the dialog appears.
     */
    public CPhoneEnter(Context _context, String _title, String _message, String _phone, String _label, Handler _notify_done) {
    	context = _context;
    	title = _title;
    	message = _message;
        phone = _phone;
        label = _label;
        notify_done = _notify_done;
    	
    }
    /**
     * Same cleaning as in CPhoneCheck: characters are stripped by CFce.PhoneRemoveChars and the
     * result is written back to the field.
     */
    private String getPhone()
    {
        String s="";
        Editable value = input_phone.getText(); 
    
        if (value != null) 
        {
          s=CFce.PhoneRemoveChars(value.toString());
          setPhone(s);
        }        
    
    return(s);
    }
    /**
     * Returns the label unchanged, without trimming, so spaces count toward the minimum length.
     */
    private String getLabel()
    {
        String s="";
        Editable value = input_label.getText(); 
    
        if (value != null) 
        {
          s=value.toString();
        }        
    
        return(s);
    }
    private int getType()
    {
	    int res=0;
	    // With no button checked, the id matches no case and the result stays 0.
	    switch(input_type.getCheckedRadioButtonId()) {
		    case R.id.radioCallCenter:     res=1;
				    break;
			case R.id.radioAnnoyingPerson: res=2;
				    break;
			case R.id.radioFinancialTrap:  res=3;
				    break;
			case R.id.radioOther:          res=9;
				    break;
		}

    return(res);
    }

    public void show() { 
    try {

        // Builds the dialog and inflates its layout under AppTheme, whatever theme the passed
        // context has.
        ContextThemeWrapper ctw = new ContextThemeWrapper( context, R.style.AppTheme);
        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setTitle(title);
        
            LayoutInflater li = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.enter_phone, null);
            alert.setView(view);

        alert.setIcon(R.drawable.ic_launcher);
		
		input_phone = (EditText) view.findViewById(R.id.txtPhone);
		input_phone.setText(phone);
		input_label = (EditText) view.findViewById(R.id.txtLabel);
		input_label.setText(label);
		input_type = (RadioGroup) view.findViewById(R.id.radioCallType);
		// Focuses the phone field when no number was given. Otherwise it focuses the label, which
		// is the field still to fill.
		if (phone.length()==0) {input_phone.requestFocus();} else {input_label.requestFocus();}
		
		
        // OK gets a null listener here and its real handler after show, so invalid input does not
        // close the dialog. Cancel keeps the builder's default and simply closes.
        alert.setPositiveButton(context.getString(R.string.button_ok), null);
        alert.setNegativeButton(context.getString(R.string.button_cancel), null);

        AlertDialog d=alert.create();
        d.show();
    
        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new CfgOnClickListener(d));
    }

    catch (Exception e) {
            if (CConfig.WARN) { Log.e("CPhoneEnter", "show: "+ e.toString());}
    }
    
    }

public class CfgOnClickListener implements View.OnClickListener{

    private AlertDialog d;
    
    public CfgOnClickListener(AlertDialog d) {
            this.d=d;
        }


    @Override
    public void onClick(View arg0) {
        try {

            phone=getPhone();
            label=getLabel();
            ptype=getType();
	    
            // Rejects numbers shorter than 4 characters after cleaning, and leaves the dialog
            // open.
            if (phone.length()<4) {
                    Toast.makeText(context, context.getString(R.string.phone_invalid), Toast.LENGTH_LONG).show();
                    input_phone.requestFocus();
            } else {
             
                phone=CFce.CanonizePhoneNumber(phone, AppExt.cfg.sim_country, AppExt.cfg.sim_dial);
                    
                // Refuses only numbers that start with the local dial code and whose remaining
                // length fails CFce.PhoneNumberLength. Numbers with another prefix are accepted
                // without a length check.
                if (!CFce.PhoneNumberLength(AppExt.cfg.sim_country, phone.length() - AppExt.cfg.sim_dial.length()) && 
                    phone.startsWith(AppExt.cfg.sim_dial)
                )
                {
                        setPhone(phone);
                        Toast.makeText(context, context.getString(R.string.phone_invalid), Toast.LENGTH_LONG).show();
                        input_phone.requestFocus();
                 
                } else
                {
                        // The label needs at least 3 characters. For example, "ab" is refused and
                        // "abc" is accepted.
                        if (label.length()<3) {
                            Toast.makeText(context, context.getString(R.string.lab_caption_error), Toast.LENGTH_LONG).show();
                            input_label.requestFocus();
                        } else
                        {
                            SQLiteHelper cDb = new SQLiteHelper(context);
                            // Stored as local-only (is_glob false) and already synced. The current
                            // time is passed as a Timestamp, which is a Date subclass.
                            cDb.addCenter(new CallCenter(phone,
                                                         label, 
                                                         ptype, 
                                                         false, //is_glob 
                                                         true,  //is_loc
                                                         true,  //is_sync
                                                         new Timestamp((new Date()).getTime())));
                                        
                                        
                            Toast.makeText(context, context.getString(R.string.selected_number_blocked, phone), Toast.LENGTH_LONG).show();
                            // Refreshes the config counts, saves them and signals the count
                            // handler before the dialog closes.
                            AppExt.cfg.UpdateCounts();
                             
                            d.dismiss();

                            // The caller is signalled only after a successful insert, never on
                            // cancel or on refused input.
                            if (notify_done != null) notify_done.sendMessage(notify_done.obtainMessage());
                                 
                        }
                }
            }
        }
        catch (Exception e) {
                if (CConfig.WARN) { Log.e("CfgOnClickListener", "onClick: "+ e.toString());}
            }

        }

        
    }
}
