/*
 * Shows the sponsor landing page as HTML in a WebView and sends the options menu back to the rest
 * of the app. onCreate reads the page line by line, from the cache copy if it exists and otherwise
 * from the assets. It rewrites any viewport meta tag so the 640px-wide design is scaled to the
 * screen, then loads the text with the folder it came from as base URL. Menu choices store the
 * wanted function in SkiresortApplication.gotoFunction and finish with RESULT_OK. When the page
 * was opened from the splash, leaving it starts SkiresortMainActivity instead of just returning.
 */
package de.lornelor.skiresort.view.sponsor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.view.ImpressumActivity;
import de.lornelor.skiresort.view.SkiresortBaseActivity;
import de.lornelor.skiresort.view.SkiresortMainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SponsorLandingPageActivity extends SkiresortBaseActivity {
/**
 * Set from the CALLED_FROM_SPLASH extra in onCreate; onOptionsItemSelected and onBackPressed check
 * it to decide whether SkiresortMainActivity must be started when this screen is left.
 */
boolean calledFromSplash = false;
	
	// Ratio of the screen width to the 640px design width of the landing page
	private double getScale(){
		  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		  int width = display.getWidth();
		  // Uses the raw display width in pixels; for example a 1080px wide screen gives 1080 /
		  // 640 = 1.6875, and a 320px screen gives 0.5.
		  return new Double(width)/new Double(640);
		}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sponsor_landing_page);
		
				// The flag stays false unless the starting intent carries CALLED_FROM_SPLASH.
				if (this.getIntent().getExtras().containsKey("CALLED_FROM_SPLASH"))
				{
					calledFromSplash = this.getIntent().getExtras().getBoolean("CALLED_FROM_SPLASH");
				}
		
		
		WebView sponsorLandingPage = (WebView) findViewById(R.id.sponsor_landing_page);
		WebSettings webSettings = sponsorLandingPage.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);

		// JavaScript and file access are on so the page's scripts and files next to it in assets
		// or cache can load; from Jelly Bean on, scripts in file URLs get no access to other file
		// URLs or to content of any origin.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		sponsorLandingPage.setPadding(0, 0, 0, 0);
		
		try {
		
			double scale = this.getScale();
			
			// Prefer a downloaded landing page in the cache over the bundled one
			boolean loadFromAssets = true;
			// Only the existence of the cached file is checked, not its contents, so any file at
			// this path replaces the bundled page.
			File cachedPage = new File(SkiresortApplication.getCacheDirectory()+"/sponsor/landing_page.html");
			if (cachedPage.exists())
			{
				loadFromAssets = false;
			}

			BufferedReader r = null;
			
			if (loadFromAssets)
			{
				r = new BufferedReader(new InputStreamReader(getAssets().open("sponsor/landing_page.html")));
			}
			else
			{
				r = new BufferedReader(new InputStreamReader(new FileInputStream(cachedPage)));
			}
			StringBuilder sb = new StringBuilder();
			String s = null;
			while ( (s = r.readLine()) != null)
			{
				// Only on versions above Honeycomb, any line containing the viewport meta tag is
				// replaced whole by one with the screen's pixel width and both initial and maximum
				// scale set to scale, so a 1080px screen renders at 1.6875 and cannot be zoomed
				// further; other text on that same line is dropped.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
				{
					if (s.indexOf("meta name=\"viewport\"") > -1)
					{
						s = "<meta name=\"viewport\" content=\"width="+this.getResources().getDisplayMetrics().widthPixels+", initial-scale="+scale+", maximum-scale="+scale+"\"/>";
					}
				}
				// readLine strips line breaks, so each line gets its break back.
				sb.append(s).append('\n');
			}
			r.close();
			s = sb.toString();
			// The base URL is the folder the page came from, so relative links and images in the
			// HTML resolve against the assets folder or the cache folder.
			if (loadFromAssets)
				sponsorLandingPage.loadDataWithBaseURL("file:///android_asset/sponsor/", s, "text/html", "utf-8", null);
			else
			{
				String url = SkiresortApplication.getCacheDirectory()+"/sponsor/";
				sponsorLandingPage.loadDataWithBaseURL("file://" + url, s, "text/html", "utf-8", null);
			}
		
		}
		
		catch (Exception pExp) {
			// Any failure, such as an I/O error while reading, is only logged, and the WebView
			// then stays empty.
			Log.e("LANDING_PAGE", pExp.getLocalizedMessage(), pExp);
		}
		
	}
	

	/**
	 * Creation of options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}
	
	@Override
	public void onResume()
	{
		// The landing page statistic is sent on every resume, including on return from the imprint
		// screen.
		ActivityHelper.sendSponsorStatistic(ActivityHelper.SponsorStatisicEnum.SponsorStatisticTypeLandingPage);
		super.onResume();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean returnValue;
		
		// Imprint opens on top of this screen; search, favourites, tips and shake-it each store
		// their target in the static SkiresortApplication.gotoFunction, so the value outlives this
		// activity, then set RESULT_OK and finish.
		switch(item.getItemId()){
		case R.id.menu_imprint:
			Intent showImpressumIntent = new Intent(this, ImpressumActivity.class);
			this.startActivity(showImpressumIntent);
			returnValue = true;
			break;
			
		case R.id.menu_search:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SEARCH;
			setResult(Activity.RESULT_OK);
			finish();
			returnValue = true;
			break;
			
		case R.id.menu_favs:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_FAVS;
			setResult(Activity.RESULT_OK);
			finish();
			
			returnValue = true;
			break;
		case R.id.menu_tipps:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_TIPPS;
			setResult(Activity.RESULT_OK);
			finish();
			returnValue = true;
			break;
		case R.id.menu_shake_it:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SHAKEIT;
			setResult(Activity.RESULT_OK);
			finish();
			returnValue = true;
			break;
			
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		// From the splash no screen is left below, so the chosen function also starts the main activity, as back does.
		if (this.calledFromSplash && isFinishing())
			this.startActivity(new Intent(this, SkiresortMainActivity.class));
		return returnValue;
	}
	
	@Override
	public void onBackPressed()
	{
		// Mirrors the menu case: when opened from the splash, back closes the page and opens
		// SkiresortMainActivity through the application context; otherwise back behaves normally.
		if (this.calledFromSplash)
		{
			this.finish();
			Intent i = new Intent();
			i.setClass(SkiresortApplication.getAppContext(), SkiresortMainActivity.class);
			this.startActivity(i);
		}
		else super.onBackPressed();
	}
}
