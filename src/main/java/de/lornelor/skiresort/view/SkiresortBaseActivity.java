package de.lornelor.skiresort.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;

/**
 * General base activity to provide handling of the app life cycle.
 */
public class SkiresortBaseActivity extends Activity {



    /** Called when the activity is first created. 
     * @see SkiresortApplication
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        

    }
    
    @Override
    protected void onPause(){
    	// Shown activities are unregistered in onPause and registered again in onResume.
    	super.onPause();
    	
    	// unregister this activity as shown
    	SkiresortApplication.unregisterShownActivity(this);
    	
    	// set language
    	Configuration config = new Configuration(getResources().getConfiguration());
		// Reapplies the locale chosen in LanguageHelper to the shared resources when this activity
		// leaves the foreground.
		config.locale = LanguageHelper.getLocale();
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
    
    @Override
    protected void onResume(){
    	// register this activity as shown
    	SkiresortApplication.registerShownActivity(this);
    	
    	// The sponsor splash is shown before super.onResume(), and only when it is flagged for
    	// this launch and a sponsor is active.
    	if ( SkiresortApplication.showSponsorOnNextLaunch && ActivityHelper.isSponsorActive() ) {
			SkiresortApplication.showSponsorSplash(this);
    	}

        super.onResume();
    }
}
