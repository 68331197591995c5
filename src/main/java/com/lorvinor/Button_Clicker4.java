/*
 * Runs a network sync when the button is clicked, on a background thread. It first reports the
 * device's settings and counters to the API and applies the returned user id and premium flag. It
 * then streams a blocklist into the local SQLite store while a progress dialog tracks it, and
 * uploads locally changed blocked numbers and call history, clearing their sync flags once the
 * server accepts them. All UI work is posted through progressBarHandler, so it runs on the looper
 * of the thread that built this listener. The fields rd, db and progressBar are shared across
 * threads: one thread opens and reads the list header, and a second thread reads the rest of rd
 * and closes it.
 */
package com.lorvinor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.FacebookDialogException;
import com.facebook.widget.FacebookDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

class Button_Clicker4 implements View.OnClickListener {

	/**
	 * Counts finished steps for the dialog: one per list line read, then one after saving config
	 * and one after the centers upload. For example, icount 3 gives a max of 5, with progress
	 * moving 1, 2, 3, then 4, then 5.
	 */
	private int progressBarStatus = 0;
	/**
	 * Created with no looper argument, so it binds to the constructing thread; every post below
	 * runs there in the order it was queued.
	 */
	private Handler progressBarHandler = new Handler();
	private ProgressDialog progressBar; 
	/**
	 * Opened by the first worker thread and handed off to the import thread, which reads every
	 * line after the header.
	 */
	private BufferedReader rd;
	private SQLiteHelper db;
	private Context context;
	private View view;
	private Tab3 tab;
	
	public Button_Clicker4(Context context,Tab3 tab) {		
		this.context = context;
		this.tab = tab;
	}
	
    // This is the click event.
	@Override
	public void onClick(final View v) {
		// The network may not be used on the UI thread: the work runs on a thread of its own, with
		// the button off until it has handed over to the progress dialog.
		v.setEnabled(false);
		new Thread(new Runnable() {
		@Override
		public void run() {
		try {
		view = v;
		
		// Wait max 5*500ms for correct network conditions.
		int i = 0;
		while (!CFce.isNetworkAvailable(context) && i < 5) {
			i++;
			Thread.sleep(500);
		}
		if (CFce.isNetworkAvailable(context)) {
			
			
			// The reply to this request is expected as "userId:premiumFlag" separated by a colon.
			Uri.Builder builder = Uri.parse(CConfig.sApi_URL + "u.aspx").buildUpon();
			String url = builder
					.appendQueryParameter("p", AppExt.cfg.sim_phone)
					.appendQueryParameter("c", AppExt.cfg.sim_country)
					.appendQueryParameter("e", AppExt.cfg.email)
					.appendQueryParameter("i", AppExt.cfg.sim_imei)
					.appendQueryParameter("o", AppExt.cfg.sim_operator)
					.appendQueryParameter("s", String.valueOf(AppExt.cfg.i_shared))
					.appendQueryParameter("b", String.valueOf(AppExt.cfg.i_blocked_total))
					.appendQueryParameter("r", String.valueOf(AppExt.cfg.i_rcmd_cnt))
					.appendQueryParameter("vc", String.valueOf(AppExt.cfg.i_ver_code))
					.appendQueryParameter("pu", String.valueOf(AppExt.cfg.i_purchased))
					.build().toString();
			
			if (CConfig.VERBOSE)
				Log.i("API:sign",url);
			

			//
			// Account activation
			//
			String out = HttpQuery.connect(url);				
			// A field that is not numeric throws NumberFormatException, which the outer catch
			// turns into the update-failed toast; the list download is then skipped.
			if (out != null && out.length() > 0) {
				String[] fields = out.split(":");
				// Collects changes so the config is saved only once, after both fields are
				// checked.
				boolean bMod = false;
				
				// User ID
				if (AppExt.cfg.i_id_user == 0) {
					// The server's id is taken only when none is stored yet (0), so a stored id is
					// never overwritten.
					AppExt.cfg.i_id_user = Integer.parseInt(fields[0]);
					bMod = true;
					if (CConfig.VERBOSE)
						Log.i("API:sign-assigned user", String.valueOf(AppExt.cfg.i_id_user));
				}
				
				// Premium account
				if (AppExt.cfg.i_premium == 0 && Integer.parseInt(fields[1]) == 1) {
					AppExt.cfg.i_premium = 1;
					bMod = true;
					if (CConfig.VERBOSE)
						Log.i("API:sign-activated premium", String.valueOf(AppExt.cfg.i_premium));
					CFce.createNotificationWithParam(AppExt.context, 
							AppExt.context.getString(R.string.app_name),
							AppExt.context.getString(R.string.premium_account_activated), 
							"settings", true);
					//
					// Update UI - activate Premium features
					//
					progressBarHandler.post(new Runnable() {
						@Override
						public void run() {
					// Features label update
					TextView mTV = (TextView) tab.findViewById(R.id.txt_premium_features);
					mTV.setText(tab.getString(R.string.premium_features));
					// Block not in contacts
					ToggleButton mToggle = (ToggleButton) tab.findViewById(R.id.but_premium_block_not_in_contacts);
					mToggle.setEnabled(AppExt.cfg.i_premium == 1);
					mToggle.setChecked(AppExt.cfg.i_premium_block_not_in_contacts == 1);
					// Auto Update
					ToggleButton mToggleAutoUpdate = (ToggleButton) tab.findViewById(R.id.but_premium_automatic_update);
					mToggleAutoUpdate.setEnabled(AppExt.cfg.i_premium == 1);
					mToggleAutoUpdate.setChecked(AppExt.cfg.i_premium_auto_update == 1);
					// SMS
					ToggleButton mToggleSms = (ToggleButton) tab.findViewById(R.id.but_premium_block_sms);
					mToggleSms.setEnabled(AppExt.cfg.i_premium == 1);
					mToggleSms.setChecked(AppExt.cfg.i_premium_block_sms == 1);
					// Block type
					RadioButton mRadio = (RadioButton) tab.findViewById(R.id.radioBlockFreetime);
					mRadio.setEnabled(AppExt.cfg.i_premium == 1);
						}
					});
				}
				// Deactivate premium features
				else if (AppExt.cfg.i_premium == 1 && Integer.parseInt(fields[1]) == 0) {
					AppExt.cfg.i_premium = 0;
					bMod = true;
					if (CConfig.VERBOSE)
						Log.i("API:sign-deactivated premium", String.valueOf(AppExt.cfg.i_premium));
					CFce.createNotificationWithParam(AppExt.context, 
							AppExt.context.getString(R.string.app_name),
							AppExt.context.getString(R.string.premium_account_deactivated), 
							"settings", true);	
					// Update UI 
					//
					progressBarHandler.post(new Runnable() {
						@Override
						public void run() {
					// Features label update
					TextView mTV = (TextView) tab.findViewById(R.id.txt_premium_features);				
					mTV.setText(tab.getString(R.string.premium_features_not_active));
					// Block not in contacts
					ToggleButton mToggle = (ToggleButton) tab.findViewById(R.id.but_premium_block_not_in_contacts);
					mToggle.setEnabled(AppExt.cfg.i_premium == 1);
					mToggle.setChecked(AppExt.cfg.i_premium_block_not_in_contacts == 1);
					// Auto Update
					ToggleButton mToggleAutoUpdate = (ToggleButton) tab.findViewById(R.id.but_premium_automatic_update);
					mToggleAutoUpdate.setEnabled(AppExt.cfg.i_premium == 1);
					mToggleAutoUpdate.setChecked(AppExt.cfg.i_premium_auto_update == 1);
					// SMS
					ToggleButton mToggleSms = (ToggleButton) tab.findViewById(R.id.but_premium_block_sms);
					mToggleSms.setEnabled(AppExt.cfg.i_premium == 1);
					mToggleSms.setChecked(AppExt.cfg.i_premium_block_sms == 1);
					// Block type
					RadioGroup rg =	(RadioGroup) tab.findViewById(R.id.radioBlockType);
					RadioButton mRadio = (RadioButton) tab.findViewById(R.id.radioBlockFreetime);
					mRadio.setEnabled(AppExt.cfg.i_premium == 1);
					// A block type of 2 is reset to 1 once premium is off. The config is saved
					// here, because this runnable runs later than the save done by the worker
					// thread.
					if (AppExt.cfg.i_premium == 0 && AppExt.cfg.i_block_call_center == 2) {
						AppExt.cfg.i_block_call_center = 1;
						tab.setBlockType(rg, AppExt.cfg.i_block_call_center);
						AppExt.cfg.Save();
					}
						}
					});
				}				

				// Save config.
				if (bMod)
					AppExt.cfg.Save();
			}
			
			db = new SQLiteHelper(context);
				
			// The current db version is sent, and the reply's first line is "version:count" for
			// the lines that follow.
			builder = Uri.parse(CConfig.sApi_URL + "l.aspx").buildUpon();
			url = builder
					.appendQueryParameter("p", AppExt.cfg.sim_phone)
					.appendQueryParameter("c", AppExt.cfg.sim_country)
					.appendQueryParameter("v", String.valueOf(AppExt.cfg.i_db_version))
					.build().toString();
			
			if (CConfig.VERBOSE)
				Log.i("API:list",url);				

			
			rd = HttpQuery.getBufferedReader(url);
						
			String line = rd.readLine();				
			// A null first line means there is nothing to import; the reader is closed in the else
			// branch and no dialog appears.
			if (line != null) {
				String[] fields = line.split(":");
				
				// The count only sizes the dialog. The version is stored only after every line has
				// been read, so a failed import leaves the old version in place.
				final int icount = Integer.parseInt(fields[1]);
				final int i_db_version = Integer.parseInt(fields[0]);
				
				// The dialog is built on the handler thread and the import moves to another
				// thread, so reading the stream does not block that looper. This runnable is
				// queued ahead of the re-enable in the finally block, so the non-cancelable dialog
				// is already showing when the button is enabled again.
				progressBarHandler.post(new Runnable() {
					@Override
					public void run() {
				try {
				// Blocklist update started
				progressBar = new ProgressDialog(v.getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage(context.getString(R.string.updating_db));
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setProgress(0);
				progressBar.setMax(icount+2);
				progressBar.show();
				progressBarStatus = 0;
	
				
				// Update thread
				new Thread(new Runnable() {
					// Defaults to the success text and is switched to the failure text by either
					// catch; the closing toast shows whichever is left.
					private int message = R.string.database_was_updated;

					@Override
					public void run() {
						// loop
						try {
							String line;
																	
							while ((line = rd.readLine()) != null) {	
								// Incremented for every line, blank or malformed too, so the bar
								// keeps pace with the count from the header.
								progressBarStatus++;
								
								if (line != null && line.length() > 0) {
								    String[] s = line.split(";");								    					    
								    // Only four-field records are stored, and s[3] is not read. If
								    // s[2] is not an integer, NumberFormatException stops the
								    // import, and rows added before it remain in the database.
								    if (s.length == 4) {
									    // Update
									    progressBarHandler.post(new Runnable() {
									    	@Override
									    	public void run() {
									    		progressBar.setProgress(progressBarStatus);
									    	}
									    });	
									    
							            CallCenter c = new CallCenter(s[0], s[1], Integer.parseInt(s[2]), 
							            		true, false, 
							            		false, new Timestamp(0)); 
							            db.addCenter(c);
													
							            try {
											// Pauses 10 ms per stored record, so a 1000-line list
											// takes at least 10 seconds.
											Thread.sleep(10);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
								    }
						        }
                            }
						    rd.close(); 
											
						    // Save configuration
						    int days = CFce.daysFromCheckPoint();						
						    // Stored only after the full read, alongside the new version, before
						    // UpdateCounts runs.
						    AppExt.cfg.i_db_updated = days;
						    AppExt.cfg.i_db_version = i_db_version;						    
						    AppExt.cfg.UpdateCounts();
	
						    // Update
						    progressBarStatus++;
						    progressBarHandler.post(new Runnable() {
						    	@Override
						    	public void run() {
						    		progressBar.setProgress(progressBarStatus);
						    	}
						    });	
						    						    						    
						    // post phones of differences
						    List<CallCenter> centers = db.getSyncCenters();
						    StringBuilder sb = new StringBuilder();
						    
						    for (int i = 0; i < centers.size(); i++) {
						    	if (sb.length() > 0)
						    		sb.append("|");
						    	sb.append(centers.get(i).getPhone() + ";" + 
						    			centers.get(i).getTitle() + ";" + 
						    			centers.get(i).getC_Type() + ";" + 
						    			(centers.get(i).getIs_Loc() ? 1 : 0));
						    }
						    						 
						    // An empty list sends no request, so flags are cleared only after a
						    // successful upload.
						    if (sb.length() > 0) {
						        Uri.Builder builder = Uri.parse(CConfig.sApi_URL + "b.aspx").buildUpon();
						        String url = builder
								    .appendQueryParameter("p", AppExt.cfg.sim_phone)
								    .appendQueryParameter("c", AppExt.cfg.sim_country)
								    .appendQueryParameter("b", sb.toString())
								    .build().toString();
							    if (CConfig.VERBOSE)
							    	Log.i("API:block", url);
							    String out = HttpQuery.connect(url);
							    
							    // Update sync flag for each record
							    if (out != null && out.length() > 0 && CFce.isNumeric(out) &&
							    	Integer.parseInt(out) > 0) {
							    	// Flags are cleared only when the reply is a positive number;
							    	// in every other case the rows stay flagged and are sent again
							    	// on the next click.
							    	for (int i = 0; i < centers.size(); i++) {
							    		if (centers.get(i).getIs_Sync()) {
							    			centers.get(i).setIs_Sync(false);
							    			db.updateCenter(centers.get(i));
							    	   }
							    	}
							    }
						    }

						    // Update
						    progressBarStatus++;
						    progressBarHandler.post(new Runnable() {
						    	@Override
						    	public void run() {
						    		progressBar.setProgress(progressBarStatus);
						    	}
						    });	

						    // post call history
						    List<CallHistory> history = db.getSyncHistory();
						    
						    sb = new StringBuilder();						    
						    for (int i = 0; i < history.size(); i++) {
						    	if (sb.length() > 0)
						    		sb.append("|");
						    	// Each entry is the phone and the record time as minutes from the
						    	// check point, for example "x;1440", joined with "|" like the
						    	// centers.
						    	sb.append(history.get(i).getPhone() + ";" + CFce.minutesFromCheckPoint(history.get(i).getD_Rec()));
						    }
						    						 
						    if (sb.length() > 0) {
						        Uri.Builder builder = Uri.parse(CConfig.sApi_URL + "h.aspx").buildUpon();
						        String url = builder
								    .appendQueryParameter("p", AppExt.cfg.sim_phone)
								    .appendQueryParameter("c", AppExt.cfg.sim_country)
								    .appendQueryParameter("b", sb.toString())
								    .build().toString();
							    if (CConfig.VERBOSE)
							    	Log.i("API:history", url);
							    
							    String out = HttpQuery.connect(url);
							    // Update sync flag for each record
							    if (out != null && out.length() > 0 && CFce.isNumeric(out) &&
							    	Integer.parseInt(out) > 0) {
							    	for (int i = 0; i < history.size(); i++) {
							    		if (history.get(i).getIs_Sync()) {
							    			history.get(i).setIs_Sync(false);
							    			db.updateHistory(history.get(i));
							    	   }
							    	}
							    }
						    }			    

						    // Update UI
						    try {
								// Leaves the full bar on screen for half a second before the
								// dialog closes.
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						    progressBar.dismiss();
						}
						catch (NumberFormatException fex) {
							fex.printStackTrace();
							message = R.string.database_update_failed;
							progressBar.dismiss();
						}
						catch (IOException ioex) {
							ioex.printStackTrace();
							message = R.string.database_update_failed;
							progressBar.dismiss();
						}
						
						//
						// Restart if premium to unload ads
						//
						
						if (AppExt.cfg.i_premium == 1 && AppExt.ads_loaded && AppExt.app != null) {
							if (CConfig.VERBOSE)
								Log.e("Button_Clicker4", "Restarting application to unload ads.");
							AppExt.app.RestartApp();
						}
						
						
						//
						// Share
						//
						try {
							// Any exception here is logged and swallowed, so the result toast
							// below is still posted.
							if (CFce.isFacebookAvailable(tab) && FacebookDialog.canPresentShareDialog(context, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                                // A negative share count turns the prompt off; any value from 0 up
                                // shows it after every update.
                                if (AppExt.cfg.i_shared >= 0) { 								
                                	progressBarHandler.post(new Runnable() {
                                		@Override
                                		public void run() {
                    						// The dialog is built from the tab rather than the
                    						// application context, so it is attached to that
                    						// activity's window.
                    						AlertDialog.Builder alert = new AlertDialog.Builder(tab);

                    						alert.setTitle(context.getString(R.string.share_on_facebook));
                    						alert.setMessage(context.getString(R.string.protect_your_friends_facebook));
                    						alert.setIcon(R.drawable.ic_launcher);
                    						
                    						alert.setPositiveButton(context.getString(R.string.button_share), null);
                    						alert.setNegativeButton(context.getString(R.string.button_cancel), null);

                    						AlertDialog d = alert.create();				
                    			    		d.show();
                    			    		// The positive button exists only after show(), so its
                    			    		// listener is replaced here; dismissing is left to
                    			    		// FacebookOnClickListener.
                    			    		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new FacebookOnClickListener(d));
                                		}
                                	});
                                }
                            }
						}
						catch(FacebookDialogException ex) {
							if (CConfig.WARN)
								Log.e("Button_Clicker4", "onClick/FBShare: " + ex.toString());
						}
						catch(Exception ex) {
							if (CConfig.WARN)
								Log.e("Button_Clicker4", "onClick/FBShare: " + ex.toString());
						}
						
						
						// Update UI
						progressBarHandler.post(new Runnable() {
					    	@Override
					    	public void run() {
					    		Toast.makeText(tab, context.getString(message), Toast.LENGTH_LONG).show();
					    	}
						});	
				    }
				 }).start();				
				} catch (Exception ex) {
					if (CConfig.WARN)
						Log.e("Button_Clicker4", "onClick: " + ex.toString());
				}
					}
				});
			}
			else
				rd.close();
		}
		else
			progressBarHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(v.getContext(), context.getString(R.string.app_needs_inet_connection), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception ex) {
			if (CConfig.WARN)
				Log.e("Button_Clicker4", "onClick: " + ex.toString());
			try {
				if (rd != null)
					rd.close();
			} catch (IOException e) {
				if (CConfig.WARN)
					Log.e("Button_Clicker4", "onClick: " + e.toString());
			}
			progressBarHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(tab, context.getString(R.string.database_update_failed), Toast.LENGTH_LONG).show();
				}
			});
		} finally {
			// Always runs, but because it is posted it takes effect only after every runnable this
			// thread queued earlier.
			progressBarHandler.post(new Runnable() {
				@Override
				public void run() {
					v.setEnabled(true);
				}
			});
		}
		}
		}).start();
	}
	
	
	/**
	 * Handles the share button of the prompt, counting the share and opening the Facebook share
	 * dialog from the tab's parent activity.
	 */
	public class FacebookOnClickListener implements View.OnClickListener {		
		private AlertDialog d;
		
		public FacebookOnClickListener(AlertDialog d) {
			this.d = d;
		}
		
		@Override
		public void onClick(View v) {
			try {
				if (FacebookDialog.canPresentShareDialog(context, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) { 
	    			// The count is increased and saved before the dialog is presented, so it goes
	    			// up even if the user then cancels inside Facebook.
	    			if (AppExt.cfg.i_shared >= 0) {
	    				AppExt.cfg.i_shared++; 
	    				AppExt.cfg.Save();  					
	    			
					
    					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(tab.getParent())
    			        .setLink(CConfig.sWebURL + "share.aspx?mobile=1")
    			        .setApplicationName(context.getString(R.string.app_name))
    			        .setName(context.getString(R.string.fb_title))
    			        .setDescription(context.getString(R.string.fb_desc))
    			        .setPicture("http://www.service.example/images/logo_big.png")
    			        .build();
    					// The call is tracked by the parent activity's uiHelper so the share
    					// result is returned to it; the parent must be a MainActivity, or the cast
    					// throws and is logged below.
    					MainActivity m = (MainActivity) tab.getParent();
    					m.uiHelper.trackPendingDialogCall(shareDialog.present());
    					
	    			}
    			}
				
				// Dismisses the prompt whether or not sharing was available, but a failure before
				// this point leaves the prompt open.
				d.dismiss();
			} catch (Exception ex) {
				if (CConfig.WARN)
					Log.e("FacebookOnClickListener", "onClick: " + ex.toString());
			}
		}
	}
}
