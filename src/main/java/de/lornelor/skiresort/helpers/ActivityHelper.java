/*
 * Static helpers shared by activities: alert dialogs, rows of key and value labels built in code
 * with dp-scaled margins, a header sync indicator that can be shown from any thread, and network
 * and tablet checks. The class also drives the sponsor features. It reads the last splash
 * timestamp and the sponsor flag from the skiresort_prefs preferences and loads the sponsor logo
 * from the files-directory cache or the bundled asset. It also reports sponsor views to a
 * statistics endpoint on the application's shared thread pool.
 */
package de.lornelor.skiresort.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.service.GenericJsonService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivityHelper {
		
    /**
     * The error lines, joined by newlines, follow msg on a new line; a null list leaves just msg
     * and a trailing newline. The dialog can only be closed with OK.
     */
    public static void showServiceError(Activity a, List<String> errors, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        StringBuilder txt = new StringBuilder();
        if (errors != null) {
	        for (String errMsg : errors) {
	        	if (txt.length() > 0) {
	        		txt.append("\n");
	        	}
	        	txt.append(errMsg);
	        }
        }
        builder.setMessage(msg + "\n" + txt).setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public static void showInfo(Context c, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(msg).setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public static void setMargin(View v, int left, int top, int right, int bottom) {
    	// The scale factor is dp2px(1), and setMarginInPx applies values unchanged. For example,
    	// if dp2px(1) returns 2, a margin of 20 becomes 40.
    	int multi = FormatHelper.dp2px(1);
    	left *= multi;
    	top *= multi;
    	right *= multi;
     	bottom *= multi;
    	setMarginInPx(v, left, top, right, bottom);
    }

    public static void setMarginInPx(View v, int left, int top, int right, int bottom ) {
    	// Requires the view to already have layout params. Only width, height and the new margins
    	// carry over into the replacement, so other fields of the old params, such as weight, are
    	// not kept.
    	MarginLayoutParams marginParams = new MarginLayoutParams(v.getLayoutParams());
    	marginParams.setMargins(left, top, right, bottom);
    	// Params for a LinearLayout parent stay LinearLayout params; any other kind is replaced
    	// with FrameLayout params.
    	if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
	    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
	        v.setLayoutParams(layoutParams);
    	} else {
	    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
	        v.setLayoutParams(layoutParams);    		
    	}
    }

    public static TextView addRow(Context context, String text, int styleId, ViewGroup parent) {
		
    	TextView txtTitleLabel = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		txtTitleLabel.setLayoutParams(lp);
		txtTitleLabel.setText(text);
		txtTitleLabel.setTextAppearance(context, styleId);
		parent.addView(txtTitleLabel);
		return txtTitleLabel;
    }

    public static TextView addKeyRow(Context context, String key, ViewGroup parent) {
    	return addKeyRow(context, key, parent, false);
    }

    public static TextView addValueRow(Context context, String value, ViewGroup parent) {
    	return addRow(context, value, R.style.infoValue, parent);
    }
    
    public static View addDividerRow(Context context, ViewGroup parent) {
    	// A plain TextView serves as a 1 dp tall line in the yellow color; its bottom gravity
    	// applies inside a LinearLayout.
    	View divider = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, FormatHelper.dp2px(1));
		lp.gravity = Gravity.BOTTOM;
		divider.setBackgroundResource(R.color.skiresort_yellow);
		divider.setLayoutParams(lp);
		parent.addView(divider);
		return divider;
    }

    public static TextView addKeyRow(Context context, String key, ViewGroup parent, Boolean divider) {
		TextView txtView;
    	// With a divider, the 20 dp top gap goes above the divider and the key sits right under
    	// it; without one, the key itself gets the gap. A null Boolean throws on unboxing.
    	if (divider) {
    		View view = addDividerRow(context, parent);
    		setMargin(view, 0, 20, 0, 0);
    		txtView = addRow(context, key, R.style.infoKey, parent);
    	} else {
    		txtView = addRow(context, key, R.style.infoKey, parent);
    		setMargin(txtView, 0, 20, 0, 0);
    	}
    	
    	return txtView;
    }

    public static void showSyncText(final Activity a, final String txt) {
    	// Posting to the UI thread lets worker threads call this; views missing from the layout
    	// are skipped.
    	a.runOnUiThread(new Runnable() {
    		public void run() {
	    		TextView synchText = (TextView)a.findViewById(R.id.syncIndicatorText);
	    		if (synchText != null) {
	    			synchText.setText(txt);
	    		}
	    		
	    		View v = a.findViewById(R.id.header_sync_indicator);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
    		}
    	});
    }

    public static void hideSyncText(final Activity a) {
    	a.runOnUiThread(new Runnable() {
    		public void run() {
	    		View v = a.findViewById(R.id.header_sync_indicator);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
    		}
    	});
    }
    
    public static boolean showSponsorAgain() {
    	boolean res = true;
    	SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, making the difference the full current time; this method
        // only reads and never stores a timestamp.
        Long lastSplash = prefs.getLong("LAST_SPLASH_TIMESTAMP", 0);
        if (System.currentTimeMillis() - lastSplash < Constants.MIN_TIME_BETWEEN_SPONSOR_SPLASHES) { // wait 3 min
        	res = false;
        }
        return res;
    }

    public static boolean isSponsorActive() {
    	boolean res = false;
		// deactivate for english
		if (LanguageHelper.getLocale() != Locale.ENGLISH) {
	    	SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
	    	res = prefs.getBoolean("SPONSOR_ACTIVE_V_1_30", false);
		}
    	return res;
    }
    
    public static void addSponsorLogo(final Activity activity) {
		// Searched under the content view; layouts without imgSponsorLogo get no change at all.
		ImageView logoView = (ImageView)activity.findViewById(android.R.id.content).findViewById(R.id.imgSponsorLogo);
		if (logoView != null) {
    	
			if (!ActivityHelper.isSponsorActive()) {
				// INVISIBLE keeps the logo's space in the layout.
				logoView.setVisibility(View.INVISIBLE);
			} else {
				logoView.setVisibility(View.VISIBLE);
				boolean success = false;
				// A cached logo in the files directory wins. On a missing file or a read failure
				// the bundled asset with the same relative path is used, and if that fails too the
				// image is left as it was.
				File logoFile = new File(SkiresortApplication.getCacheDirectory() + "/sponsor/sponsor_logo.png");
				if (logoFile.exists()) {
					try (FileInputStream in = new FileInputStream(logoFile)) {
						logoView.setImageBitmap(BitmapFactory.decodeStream(in));
						success = true;
					} catch (Exception e) {
						// no cached image available
					}
				} 
	
				if (!success) {
					try {
						logoView.setImageBitmap(BitmapFactory.decodeStream(activity.getAssets().open("sponsor/sponsor_logo.png")));
					} catch (IOException i) {
					}
				}			
	     		logoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkiresortApplication.showSponsor(false, activity);
					}
				});
				// Every call while the sponsor is active sends one Logo statistic, so each screen
				// that adds the logo counts a view.
				ActivityHelper.sendSponsorStatistic(SponsorStatisicEnum.SponsorStatisticTypeLogo);	     		
			}
		}
    }
    
	public enum SponsorStatisicEnum {
	    SponsorStatisticTypeSplash, 
	    SponsorStatisticTypeLogo,
	    SponsorStatisticTypeLandingPage,
	    SponsorStatisticTypeAppStart
	}
    
	public static void sendSponsorStatistic(final SponsorStatisicEnum type) {
    	SkiresortApplication.threadPool.execute(new Thread() {
			public void run() {
			    DefaultHttpClient httpClient = GenericJsonService.getThreadSafeClient();
			    try {
			    	// The type is sent as its ordinal, so the order of the SponsorStatisicEnum
			    	// constants fixes the numbers: SponsorStatisticTypeLogo is sent as 1, and
			    	// reordering them changes what is reported.
			    	HttpGet httpGet = new HttpGet("http://stats.example/v6/countStatisticsCall.php?type=" + type.ordinal() + "&client=android&appVersion=" + SkiresortApplication.getVersion());
			    	httpClient.execute(httpGet);
			    } catch (Exception e){
			    	// ignore
			    }
			    // Runs whether or not the request failed.
			    httpClient.getConnectionManager().shutdown();
			}
    	});
	}
	
	public static boolean isNetworkOnline(Activity activity) {
		boolean status=false;
		try{
		    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // Any exception yields false.
		    NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    // Mobile is checked before Wi-Fi, and only the CONNECTED state counts; connecting or
		    // any other state gives false.
		    if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
		        status= true;
		    } else {
		            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
		            status= true;
		        }
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return status;
	}

	public static boolean isTablet(Context context) {
	    // Masks out the screen-size bits; large and xlarge both count as tablets, while small and
	    // normal do not.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
