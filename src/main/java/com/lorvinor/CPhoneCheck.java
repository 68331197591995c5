/*
 * Shows a dialog asking for the user's own phone number. When the number is valid, it stores the
 * number in the shared config and presses the download button on the current tab of MainActivity.
 * show builds the EditText and the dialog, then fits the OK button with the inner listener. The
 * listener calls the outer getText and setPhone, so it works only after show has created input.
 * Invalid input leaves the dialog open with a toast.
 */
package com.lorvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class CPhoneCheck {

    private Activity activity;
    private String message;
    private String title;
    private Context ctx;
    private EditText input;
    /**
     * Writes a number back into the field so the user sees the cleaned or canonised form.
     */
    private void setPhone(String p_phone)
    {
        input.setText(p_phone);
    }   
    public CPhoneCheck(Activity activity, String title, String message) {
        this.activity = activity;
        ctx=activity.getApplicationContext();
        this.title = title;
        this.message = message;
    }
    /**
     * Returns the field text with characters removed by CFce.PhoneRemoveChars and puts the cleaned
     * text back in the field. It returns an empty string when there is no text.
     */
    private String getText()
    {
        String s="";
        Editable value = input.getText(); 
    
        if (value != null) 
        {
          s=CFce.PhoneRemoveChars(value.toString());
          setPhone(s);
        }        
    
    return(s);
    }
    
    
    public void show() { 
    try {
        // A new field is made on every show, so each dialog starts empty.
        input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(title);
        alert.setMessage(message);
        alert.setIcon(R.drawable.ic_launcher);
        
        alert.setView(input);
        
        // The builder gets a null listener and the real one is attached to the Button after show.
        // A builder listener would close the dialog on every click. getButton returns null until
        // the dialog is shown.
        alert.setPositiveButton(ctx.getString(R.string.button_ok), null);

        AlertDialog d=alert.create();
        d.show();
    
        Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new CfgOnClickListener(activity, d));


    }
    catch (Exception e) {
            if (CConfig.WARN) { Log.e("PhoneCheck", "show: "+ e.toString());}
    }
    
    }

public class CfgOnClickListener implements View.OnClickListener{

    private AlertDialog d;
    private Activity activity;
    public CfgOnClickListener(Activity activity, AlertDialog d) {
            this.activity=activity;
            this.d=d;
        }


    @Override
    public void onClick(View arg0) {
        try {
            String phone=getText();
            // Numbers shorter than 4 characters are rejected before they are canonised.
            if (phone.length()<4) {
                    Toast.makeText(activity, ctx.getString(R.string.phone_invalid), Toast.LENGTH_LONG).show();
            } else {
                phone=CFce.CanonizePhoneNumber(phone, AppExt.cfg.sim_country, AppExt.cfg.sim_dial);
                
                // A number is refused only if it starts with the local dial code and its national
                // part fails CFce.PhoneNumberLength. For example, with a 3-character dial code and
                // a 13-character number, a length of 10 is checked. Numbers with another prefix
                // skip the length check.
                if (!CFce.PhoneNumberLength(AppExt.cfg.sim_country, phone.length() - AppExt.cfg.sim_dial.length()) && 
                    phone.startsWith(AppExt.cfg.sim_dial)
                )
                {
                        // Shows the canonised number in the field so the user can see what was
                        // refused.
                        setPhone(phone);
                        Toast.makeText(ctx, ctx.getString(R.string.phone_invalid), Toast.LENGTH_LONG).show();
                        input.requestFocus();
                } else
                {

                        //edit and save

                        AppExt.cfg.sim_phone=phone;
                        // The number is saved before the dialog closes, so it persists even if the
                        // download click below fails.
                        AppExt.cfg.Save();

                        d.dismiss();
                        
                        //click download
                        View tv=((MainActivity) activity).tabHost.getCurrentView();
                        // Requires the activity to be a MainActivity whose current tab holds the
                        // download button. Otherwise the cast or the null view throws, and the
                        // exception is only logged after the dialog has already closed.
                        Button B = (Button) tv.findViewById(R.id.but_download_database);
                        B.performClick();
                        
                }
            }
        }
        catch (Exception e) {
                if (CConfig.WARN) { Log.e("CfgOnClickListener", "onClick: "+ e.toString());}
            }

        }

        
    }
}
