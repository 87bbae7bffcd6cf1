/*
 * Shows either a piste plan image or, when there is no planUrl extra, a web page such as a
 * livestream page, inside a WebView under a header titled with region_name. For a plan it prefers
 * a copy in the app cache directory: on KitKat and later that copy loads straight from disk, and
 * otherwise a small HTML page wraps either a content provider address for the cached copy or the
 * remote URL. fillView redoes the locale, layout and load, and runs at creation and on every
 * configuration change.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.view.SkiresortBaseActivity;

import java.io.File;
import java.util.Locale;

public class SkiresortDetailPlanWebview extends SkiresortBaseActivity {

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child started with REQUEST_EXIT returns RESULT_OK, this screen passes RESULT_OK
        // on and finishes as well, so a chain of screens can unwind together.
        if (requestCode == Constants.REQUEST_EXIT && resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }
    
    public void fillView() {
        Configuration c = getResources().getConfiguration();
        if (c != null) {
            // The app locale is applied to the default and to the resources before setContentView,
            // so the layout is inflated in the app's language rather than the device's.
            Locale.setDefault(LanguageHelper.getLocale());
            c.locale = LanguageHelper.getLocale();
            getBaseContext().getResources().updateConfiguration(c, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.activity_skiresort_detail_plan_webview);
        ActivityHelper.addSponsorLogo(this);

    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	// Same orientation rule as the livestream player: title in portrait, empty header in
    	// landscape.
    	if (display.getRotation() != Surface.ROTATION_270 && display.getRotation() != Surface.ROTATION_90) {
        	TextView titleView = (TextView)findViewById(R.id.lblGalleryHeaderTitle);
        	titleView.setText(getIntent().getExtras().getString("region_name"));
    	} else {
        	LinearLayout header = (LinearLayout)findViewById(R.id.imageGalleryHeader);
        	header.removeAllViews();
    	}
    	
        WebView webView = (WebView) findViewById(R.id.webView1);
        // A fully transparent background, so the layout behind shows through the transparent page
        // body.
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        // get plan url from parameters
        String url = getIntent().getExtras().getString("planUrl");
        // A planUrl extra selects image mode; callers that send only url, like the webcams
        // fragment's fallback, get page mode instead.
        if (url != null) {
            boolean foundOnDisk = false;
            // The cache path is the app cache directory plus the file name ResortHelper derives
            // from the plan URL.
            String filename = SkiresortApplication.getCacheDirectory() + "/" + ResortHelper.extractPistPlanFilename(url);
            File f = new File(filename);
            foundOnDisk = f.exists();
            if (foundOnDisk) {
            	// if available show from cache using the custom file provider
            	url = "content://de.lornelor.skiresort.localimage/" + filename;
            }
            webView.getSettings().setAllowFileAccess(true);
        	if (foundOnDisk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        		// KitKat and above load the cached file directly via file://
                webView.loadUrl("file://" + filename);
        	} else {
	            // The src is HTML-encoded so quotes or ampersands in the address cannot break the
	            // attribute; the transparent body matches the transparent WebView background.
	            webView.loadData("<html><body style='padding:0px; background-color: rgba(255,255,255,0)'>" +
	            			"<img style='border: 10px solid white; margin: 10px;' src='" + TextUtils.htmlEncode(url) + "'/></body></html>", "text/html", "utf-8");
        	}
            webView.getSettings().setSupportZoom(true);
            
            webView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom works through the built-in controls, while the on-screen zoom buttons are
            // hidden on versions that have that setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // version with displayzoomcontrols()
            	webView.getSettings().setDisplayZoomControls(false);
            }
            
            // The scale is a percentage, so the plan starts at half size, and the wide viewport
            // lets the image lay out wider than the screen.
            webView.setInitialScale(50);            // start in medium zoom level
            webView.getSettings().setUseWideViewPort(true);
       } else {
        	  // fallback to url
        	  url = getIntent().getExtras().getString("url");
              // Page mode loads the url extra with plugins, JavaScript and script-opened windows
              // allowed.
              webView.getSettings().setPluginState(WebSettings.PluginState.ON);
              webView.getSettings().setJavaScriptEnabled(true);
              webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
              webView.loadUrl(url);
        }
        
        // Hides the planProgress spinner once any page load finishes, in either mode.
        WebViewClient anchorWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // switch progress off
            	findViewById(R.id.planProgress).setVisibility(View.GONE);
            }
        };
        webView.setWebViewClient(anchorWebViewClient);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.activity_skiresort_detail_plan_webview);
        
        fillView();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
       // Rebuilds the whole screen for the new configuration, including the locale, the layout and
       // the load.
       fillView();
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    }
}
