package de.lornelor.skiresort.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.providers.DataProvider;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends SkiresortBaseActivity implements DataProvider.SyncObserver {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		ActivityHelper.addSponsorLogo(this);
		
		updateView();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// The observer is added here and removed in onPause, so sync callbacks only arrive while
		// the activity is in front.
		DataProvider.getInstance().addSyncObserver(this);
	}

	/**
	 * Closes this activity when the request with code Constants.REQUEST_EXIT returns successfully
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.REQUEST_EXIT) {
			
			if (resultCode == RESULT_OK) {
				// close this view
				finish();
			}
			
		}
	}
	
	/**
	 * Updates the last sync-Time in the view
	 */
	public void updateView() {
		
		// The spinner is hidden first and shown again only while a sync runs.
		findViewById(R.id.settingsProgressSync).setVisibility(View.INVISIBLE);
		
		if (DataProvider.getInstance().syncIsRunning) {
			ActivityHelper.showSyncText(this, LanguageHelper.getLocalizedString(R.string.sync_in_progress));
			findViewById(R.id.btnSyncNow).setEnabled(false);
			findViewById(R.id.settingsProgressSync).setVisibility(View.VISIBLE);
		} else {
			ActivityHelper.hideSyncText(this);
			findViewById(R.id.btnSyncNow).setEnabled(true);
			findViewById(R.id.settingsProgressSync).setVisibility(View.INVISIBLE);
		}
		
		
		// determine the timestamp of the last sync
		String lastSync = LanguageHelper.getLocalizedString(R.string.unknown);
		// This key holds the last full sync time as text. It is null when no sync was ever
		// recorded.
		String lastFullSyncPref = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE).getString("last_full_sync_v_1_2", null);
		// if it wasn't recorded, fall back to a fixed timestamp
		if (lastFullSyncPref == null) lastFullSyncPref = "18-11-2015 15:15:00";
		Date lastSyncTimestamp;
		// The string must match Constants.formatter. On a ParseException the label keeps the
		// localized "unknown" text.
		try {
			lastSyncTimestamp = Constants.formatter.parse(lastFullSyncPref);
			lastSync = FormatHelper.formatDateWithTime(lastSyncTimestamp);
		} catch (ParseException e) {}
		
		((TextView)findViewById(R.id.lblSettingsLastSyncValue)).setText(lastSync);
		
		((TextView)findViewById(R.id.lblSettingsLanguageValue)).setText(LanguageHelper.getLocale() == Locale.GERMANY ? LanguageHelper.getLocalizedString(R.string.german) : LanguageHelper.getLocalizedString(R.string.english));
	}
	
	

	/**
	 * Sync callbacks may arrive on another thread, so updateView touches the views only through
	 * runOnUiThread.
	 */
	@Override
	public void syncStarted() {
		
		// show "sync in progress" on the UI Thread
		this.runOnUiThread(new Runnable() {
			public void run() {
				updateView();
			}
		});
	}

	@Override
	public void syncEnded(boolean success) {
		
		
		
		// show the new sync timestamp on the UI Thread 
		this.runOnUiThread(new Runnable() {
			public void run() {
				updateView();
			}
		});
		
	}
	
	/**
	 * Starts a sync if the device is online, otherwise shows an info message
	 */
	public void startSync(View v) {
		
		// check if we have a connection
		if (SkiresortApplication.isOnline()) {
			
			// The observer is added again here because a sync can be started after onResume has
			// already run.
			DataProvider.getInstance().addSyncObserver(this);
			DataProvider.getInstance().performSync();
			
		} else {
			// network is offline
			ActivityHelper.showInfo(this, LanguageHelper.getLocalizedString(R.string.no_network_connection));
			
		}
		
	}
	
	/**
	 * Unsubscribe from the SyncObserver
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		
		DataProvider.getInstance().removeSyncObserver(this);
	
	}
	
	public void switchLanguage(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LanguageHelper.getLocalizedString(R.string.settings_list_languages));

		// The item order must match the checked index below and the item checks in onClick: 0 is
		// German, 1 is English.
		ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, new String[]{LanguageHelper.getLocalizedString(R.string.german),LanguageHelper.getLocalizedString(R.string.english)});

		// German is preselected only when the current locale is the Locale.GERMANY instance.
		// Otherwise English is checked.
		builder.setSingleChoiceItems(adapter, LanguageHelper.getLocale()==Locale.GERMANY?0:1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				
				String lang = "de";
				
				if(item==0){
					LanguageHelper.setLanguage("de");
				}
				else{
					LanguageHelper.setLanguage("en");
					lang = "en";
				}
					
				// store the new value in the SharedPreferences
				SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("USER_LANGUAGE", lang);
				// commit() writes synchronously, so the choice is stored before the activity
				// restarts.
				editor.commit();
				
				// this is needed to load the new language localized strings in the xml ui
				finish();
			    startActivity(getIntent());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	
}
