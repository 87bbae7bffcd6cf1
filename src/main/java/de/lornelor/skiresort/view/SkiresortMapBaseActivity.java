/*
 * Keeps map screens in step with the app's shown-activity registry and language. Pausing
 * unregisters and reapplies LanguageHelper's locale; resuming registers and may show the sponsor
 * splash.
 */
package de.lornelor.skiresort.view;

import android.content.res.Configuration;

import com.google.android.maps.MapActivity;

import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;

/**
 * Base activity for map screens, with the same life cycle handling as SkiresortBaseActivity.
 */
public abstract class SkiresortMapBaseActivity extends MapActivity {

    @Override
    protected void onPause(){
    	super.onPause();
    	
    	// unregister this activity as shown
    	SkiresortApplication.unregisterShownActivity(this);
    	
    	// set language
    	Configuration config = new Configuration(getResources().getConfiguration());
		// A copy of the current configuration, so only the locale differs from what the resources
		// already use.
		config.locale = LanguageHelper.getLocale();
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
    
    @Override
    protected void onResume(){
    	// register this activity as shown
    	SkiresortApplication.registerShownActivity(this);
    	
    	// The splash needs both the pending flag and an active sponsor.
    	if ( SkiresortApplication.showSponsorOnNextLaunch && ActivityHelper.isSponsorActive() ) {
			SkiresortApplication.showSponsorSplash(this);
    	}

        super.onResume();
    }
}
