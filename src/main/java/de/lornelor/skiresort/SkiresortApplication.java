/*
 * Holds process-wide state for the app: a repeating timer that sends an ordered broadcast with the
 * rotation-timer action every 3 seconds, a shared five-thread worker pool, static search and list
 * modes, and the set of currently visible activities. Activities report themselves through
 * registerShownActivity and unregisterShownActivity. Ten seconds after an unregister, an empty set
 * marks the app inactive, stops the timer, clears the data provider's search index and flags the
 * sponsor for the next launch. onCreate must run before any helper that uses the application
 * context or the visible-activity set.
 */
package de.lornelor.skiresort;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.sponsor.SponsorLandingPageActivity;
import de.lornelor.skiresort.view.sponsor.SponsorSplashActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SkiresortApplication extends Application {

	public enum SearchType { SEARCH_TYPE_GENERAL, SEARCH_TYPE_TIPP_HOME_SEITE, SEARCH_TYPE_AREA_MAP, SEARCH_TYPE_AREA_LIST, SEARCH_TYPE_BY_REGION };	
	public enum ListType { LIST_TYPE_ALL, LIST_TYPE_BEST, LIST_TYPE_SNOW_REPORT, LIST_TYPE_WEATHER_REPORT };	
		
	public static int currentTabItem = 0;
	public static int listIndex = 0;
	
	private static Context context;
	
	static int poolSize = 5; 
	static int maxPoolSize = 5;
	static long keepAliveTime = 60;
	/**
	 * Capacity equals poolSize, so at most 5 tasks run and 5 wait; under ThreadPoolExecutor's
	 * default policy an eleventh concurrent execute throws RejectedExecutionException.
	 */
	static final ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(poolSize);
	public static ThreadPoolExecutor threadPool = null; 
	private static Timer mTimer;
	public static Set<Activity> visibleActivities;
	public static boolean showSponsorOnNextLaunch = false; 
	public static boolean DEBUG = false;
	
	public static boolean appIsActive = false;
	
	public static SearchType searchtype = SearchType.SEARCH_TYPE_GENERAL;
	public static ListType listtype = ListType.LIST_TYPE_ALL;

	// start the rotation timer and the shared worker pool as soon as the class is loaded
	static {
		initTimer();
		threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, queue);
	}
			
	public static void initTimer() {
		// The null check makes repeated calls harmless; because stopTimer nulls mTimer, a later
		// call starts a fresh timer.
		if (mTimer == null) {
			mTimer = new Timer();
							
			int delay = 0; // delay for 0 sec.
			int period = 3000; // repeat every 3 sec.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					Intent intent = new Intent();
					intent.setAction("de.lornelor.skiresort.rotationtimer");
					// The static block can start the timer before onCreate sets context, so ticks
					// until then send nothing.
					if (context != null)
						context.sendOrderedBroadcast(intent, null);
				}
			}, delay, period);
			
		}		
	}
	
	public static void stopTimer(){
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

	}
	
	@Override
	public void onCreate() {	
        super.onCreate();
        // Static helpers read this through getAppContext; it stays null until this line runs.
        context = this.getApplicationContext();
        
        visibleActivities = new HashSet<Activity>();
        
        LanguageHelper.initLocale();
    }

	
	public static Context getAppContext() {
        return SkiresortApplication.context;
    }	
	
	/**
	 * Returns the private files directory from getFilesDir, which the sponsor logo cache path
	 * builds on; getInternalCacheDirectory is the one that returns the cache dir.
	 */
	public static String getCacheDirectory() {
        return getAppContext().getFilesDir().getAbsolutePath(); 
	}	
	
	public static String getInternalCacheDirectory() {
		// Stays null when the system gives no cache directory.
		String res = null;
		File cacheDir = SkiresortApplication.getAppContext().getCacheDir();
		if (cacheDir != null) {
			res = cacheDir.getPath();
		}
		return res;
	}	
	
    public static String getVersion() {
    	String res = "unknown";
		try {
			// Any failure, including a missing package entry, leaves the result as "unknown".
			res = SkiresortApplication.getAppContext().getPackageManager().getPackageInfo(SkiresortApplication.getAppContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return res;
    }

   /**
    * Only the Wi-Fi and mobile network entries are queried; either being connected gives true, and
    * a null entry counts as not connected.
    */
   public static boolean isOnline() {
        boolean res = false;
        boolean isWifiConn = false;
        boolean isMobileConn = false;
        ConnectivityManager connMgr = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
	        isWifiConn = networkInfo.isConnected();
        }
        networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
        	isMobileConn = networkInfo.isConnected();
        }

        if (isWifiConn || isMobileConn) {
        	res = true;
        }
        return res;
    }   
   
   public static void showSponsor(boolean fromSplash, Context context) {
	   appIsActive = true;
	   Intent intent = new Intent();
	   intent.setClass(getAppContext() , SponsorLandingPageActivity.class);
	   intent.putExtra("CALLED_FROM_SPLASH", fromSplash);
	   // The passed context must be an Activity, else the cast throws ClassCastException; the
	   // landing page's result returns to that activity under Constants.REQUEST_EXIT.
	   Activity activity = (Activity)context;
	   activity.startActivityForResult(intent, Constants.REQUEST_EXIT);
   }
	   
   public static void showSponsorSplash(Context context) {
	   // Nothing happens while showSponsorAgain reports too little time since the stored splash
	   // timestamp; this method does not update that timestamp.
	   if(ActivityHelper.showSponsorAgain()) {
		   Intent intent = new Intent();
		   intent.setClass(getAppContext() , SponsorSplashActivity.class);
		   intent.putExtra("DONT_OPEN_MAIN", true);
		   Activity activity = (Activity)context;
		   activity.startActivity(intent);
		   SkiresortApplication.showSponsorOnNextLaunch = false;
	   }
   }
   
   
   public static void registerShownActivity(Activity activity) {
	   SkiresortApplication.showSponsorOnNextLaunch = false;
	   visibleActivities.add(activity);
	   Log.d("SPONSOR SHOW STUFF", "register -> size: " + visibleActivities.size());
   }
   
   public static void unregisterShownActivity(Activity activity) {
	   SkiresortApplication.showSponsorOnNextLaunch = false;
	   visibleActivities.remove(activity);
	   Log.d("SPONSOR SHOW STUFF", "unregister -> size: " + visibleActivities.size());
	   
	   // Each unregister schedules its own one-shot check 10000 ms later. Example: when moving
	   // from activity A to B, B registers within the delay, so the check sees size 1 and the app
	   // stays active; only once every activity is gone does it see 0.
	   final Timer t = new Timer();
	   t.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("SPONSOR SHOW STUFF", "check -> size: " + SkiresortApplication.visibleActivities.size());
				SkiresortApplication.showSponsorOnNextLaunch = (SkiresortApplication.visibleActivities.size() == 0);

				SkiresortApplication.appIsActive = (SkiresortApplication.visibleActivities.size() > 0);
				if (!appIsActive) {
					SkiresortApplication.stopTimer();
					Log.d("HALT SKIRESOT", "clear cache...");
					DataProvider.getInstance().clearSearchIndex();				
				}
				
			}
		}, 10000);
   }
    
    public boolean hasPhoneAbility()
    {
        TelephonyManager telephonyManager = (TelephonyManager)SkiresortApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // True for any phone type other than PHONE_TYPE_NONE, such as GSM or CDMA.
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    

	static public int GOTO_FUNCTION_SEARCH = 0; 	
	static public int GOTO_FUNCTION_FAVS = 1;
	static public int GOTO_FUNCTION_TIPPS = 2;
	static public int GOTO_FUNCTION_SHAKEIT = 3;
	
	/**
	 * -1 matches none of the GOTO_FUNCTION values above.
	 */
	public static int gotoFunction = -1;

}
