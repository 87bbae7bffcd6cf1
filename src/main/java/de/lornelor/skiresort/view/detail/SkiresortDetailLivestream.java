/*
 * Plays a livestream in a VideoView with a MediaController, using the url and region_name extras
 * that SkiresortDetailFragmentWebcams puts in the intent. fillView shows the region name as the
 * title in portrait, empties the header in landscape, and runs again against a freshly set layout
 * after each configuration change.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.view.SkiresortBaseActivity;

public class SkiresortDetailLivestream extends SkiresortBaseActivity {
	/**
	 * Read from the intent on the first fillView only and reused on later calls.
	 */
	String mUrl = null;
	
    public void fillView() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Rotation 0 or 180 keeps the title; 90 or 270 empties the header so the video gets the
		// space.
		if (display.getRotation() != Surface.ROTATION_270 && display.getRotation() != Surface.ROTATION_90) {
	    	TextView titleView = (TextView)findViewById(R.id.lblLivestreamHeaderTitle);
	    	titleView.setText(getIntent().getExtras().getString("region_name"));
		} else {
	    	LinearLayout header = (LinearLayout)findViewById(R.id.imageLivestreamHeader);
	    	header.removeAllViews();
		}
    	
    	// player
        if (mUrl == null) {
            mUrl = getIntent().getExtras().getString("url");
        }
    	
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        VideoView videoHolder = (VideoView)findViewById(R.id.detailLivestreamVideo);
        MediaController mc = new MediaController(this);
        videoHolder.setMediaController(mc);
        videoHolder.setVideoPath(mUrl);
        videoHolder.requestFocus();
        videoHolder.start();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skiresort_detail_livestream);
        
        fillView();
    }

    /**
     * Uses the menu resource of the plan web view screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_skiresort_detail_plan_webview, menu);
        return true;
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
       // The layout is set again before fillView, so the new configuration gets a fresh view tree
       // and the player is set up anew.
       setContentView(R.layout.activity_skiresort_detail_livestream);
	   fillView();
	}
}
