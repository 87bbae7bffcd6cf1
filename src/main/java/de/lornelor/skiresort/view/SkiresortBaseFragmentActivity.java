/*
 * Base for fragment activities that keeps the app's chosen locale in force and tracks which
 * activity is shown. onCreate copies the current configuration and applies LanguageHelper's locale
 * to the resources. onResume also sets the locale if it differs, registers the activity with
 * SkiresortApplication and may show the sponsor splash, all before calling super. onPause
 * unregisters the activity after super.
 */
package de.lornelor.skiresort.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;

import java.util.Locale;

public class SkiresortBaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = LanguageHelper.getLocale();
		getResources().updateConfiguration(config,getResources().getDisplayMetrics());
	}
	@Override
	protected void onPause(){
    	super.onPause();
    	// unregister this activity as shown
    	SkiresortApplication.unregisterShownActivity(this);
    }
	@Override
	protected void onResume(){
		// reset language
    	Configuration config = getResources().getConfiguration();
    	// This compares Locale references, so an equal but separate instance is also replaced. The
    	// configuration object is changed in place, and the default locale is updated as well.
    	if(config!=null && config.locale!=null && config.locale!=LanguageHelper.getLocale()){
	    	config.locale = LanguageHelper.getLocale();
	    	Locale.setDefault(config.locale);
    	}
    	// register this activity as shown
		 SkiresortApplication.registerShownActivity(this);
			
		// The splash appears only when SkiresortApplication has a pending sponsor display and
		// ActivityHelper reports the sponsor as active.
		if ( SkiresortApplication.showSponsorOnNextLaunch && ActivityHelper.isSponsorActive() ) {
				SkiresortApplication.showSponsorSplash(this);
		}

	    super.onResume();
	}

}
