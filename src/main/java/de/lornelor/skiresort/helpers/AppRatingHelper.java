/*
 * Decides when to ask the user to rate the app, keeping its counters in the appratinghelper
 * preferences. app_launched counts one launch per call and records the first-launch time, after
 * resetting all state when the stored version differs from the installed one.
 * showDialogWhenNecessary reads that state and opens a dialog with rate, remind-later and
 * no-thanks buttons once enough launches and days have passed. Each button stores its choice, so
 * later checks stop or change.
 */
package de.lornelor.skiresort.helpers;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;

public class AppRatingHelper {

  private final static String APP_PNAME = "de.lornelor.skiresort";
  
  private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
  private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches
  private final static int DAYS_UNTIL_PROMPT_LATER = 10;
  private final static boolean resetOnVersionChange = true;

  private static Dialog dialog;
  private static String APP_TITLE = "Skiresort";

  public static void app_launched(Context context) {
	SharedPreferences prefs = context.getSharedPreferences("appratinghelper", Context.MODE_PRIVATE);	
	
	SharedPreferences.Editor editor = prefs.edit();
	
	// A missing or changed version resets everything through the same editor, which commits, so
	// the reads below see count 0. Example: on a first install the count goes from 0 to 1, and the
	// third call stores 3.
	if(prefs.getString("appversion", null) == null)
		resetAppRater(context, editor);
	else if(!prefs.getString("appversion", null).equals(getAppVersion(context))){
		resetAppRater(context, editor);		
	}
    
    //Get the number of app launches from AppRater
    long launch_count = prefs.getLong("launch_count", 0);
    launch_count++;
    editor.putLong("launch_count", launch_count);
    
    //Get the date of first app launch from AppRater
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    // After a reset this value is already set, so the 0 branch keeps any existing first-launch
    // time.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);  
    }
    editor.commit();
  }

  public static String getAppVersion(Context context) {
	  String appVersion=null;
	try {
		appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
	return appVersion;
  }

public static void showDialogWhenNecessary(Context context) {
	SharedPreferences prefs = context.getSharedPreferences("appratinghelper", Context.MODE_PRIVATE);	
	
  	SharedPreferences.Editor editor = prefs.edit();

  	//If user is fed up and doesn't want to rate the app just return
  	if (prefs.getBoolean("rated_app", false)) {
  		return;
  	}
  	if ( prefs.getBoolean("dontshowagain", false) ) {
  		return ;
  	}

	boolean remindLater = prefs.getBoolean("remindlater", false);
	
  	//Get the number of app launches from AppRater
  	long launch_count = prefs.getLong("launch_count", 0);

  	//Get the date of first app launch from AppRater
  	Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	  
  	// After remind-later the wait grows to DAYS_UNTIL_PROMPT_LATER days, still counted from the
  	// first launch: 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms. Without it, DAYS_UNTIL_PROMPT of 0
  	// leaves only the three-launch minimum.
  	if (remindLater) {
	  	if ( launch_count >= LAUNCHES_UNTIL_PROMPT) {
	  		if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT_LATER * 24 * 60 * 60 * 1000)) {
	  			showRateDialog(context, editor);
	  		}
	  	}
  	} else {
  	 
  	  	if ( launch_count >= LAUNCHES_UNTIL_PROMPT) {
  	  		if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
  	  			showRateDialog(context, editor);
  	  		}
  	  	}  		
  	}

  }

/**
 * The static dialog prevents a second dialog while one is open. The three buttons and a cancel
 * (back key) reset it to null.
 */
public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
	if (dialog == null) {
		dialog = new Dialog(context);
		dialog.setCanceledOnTouchOutside(false);
		// The back key goes through this listener; dismiss does not call it, so each button clears
		// the field itself.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				dialog = null;
			}
		});
		APP_TITLE = context.getResources().getString(R.string.app_name);
		dialog.setTitle(context.getResources().getString(R.string.apprater_rate, APP_TITLE));

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		final TextView tv = new TextView(context);
		tv.setText(context.getResources().getString(R.string.apprater_message, APP_TITLE));
		// Width and padding are in pixels, not dp.
		tv.setWidth(340);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);   	

		Button rateButton = new Button(context);
		rateButton.setText(context.getResources().getString(R.string.apprater_rate, APP_TITLE));
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.putBoolean("rated_app", true);
				editor.commit();
				try {
					// The rated flag is already committed at this point, so the prompt stops even
					// when no store app can open the page.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
				} catch (ActivityNotFoundException e) {
					// no market app: the dialog closes all the same
				}
				dialog.dismiss();
				dialog = null;
			}
		});
		ll.addView(rateButton);

		Button remindLaterButton = new Button(context);
		remindLaterButton.setText(context.getResources().getString(R.string.apprater_remind_later));
		remindLaterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editor.putBoolean("remindlater", true);

				editor.commit();
				dialog.dismiss();
				dialog = null;
			}
		});
		ll.addView(remindLaterButton);

		Button noThanksButton = new Button(context);
		noThanksButton.setText(context.getResources().getString(R.string.apprater_no_thanks));
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				dialog = null;
			}
		});
		ll.addView(noThanksButton);
		dialog.setContentView(ll);        
		dialog.show(); 
	}
  }
  
  public static void resetAppRater(Context context, SharedPreferences.Editor editor) {
		// A null editor makes this open its own; an editor passed in is committed here.
		if(editor==null){
			SharedPreferences prefs = context.getSharedPreferences("appratinghelper", Context.MODE_PRIVATE);	
			editor = prefs.edit();
		}
		editor.putString("appversion",null);
		editor.putBoolean("rated_app",false);
		editor.putBoolean("dontshowagain",false);
		editor.putBoolean("remindlater", false);
		  
		editor.putLong("launch_count", 0);
		// Restarting the first-launch time and zeroing the count makes a new version wait for
		// three fresh launches.
		editor.putLong("date_firstlaunch", System.currentTimeMillis());
		editor.putString("appversion",getAppVersion(context));
		
		editor.commit();
		
  }
}
