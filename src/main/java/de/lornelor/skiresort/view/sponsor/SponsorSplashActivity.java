/*
 * Shows a sponsor splash screen on each resume, or skips straight to SkiresortMainActivity when
 * ActivityHelper reports no active sponsor or that it should not be shown again. When shown, the
 * image comes from the cache copy if it can be opened, else from the assets. The show time is
 * saved to preferences, and a Timer closes the splash after 4 seconds. Tapping the image cancels
 * that timer and hands over to SkiresortApplication.showSponsor, and onPause cancels it too.
 */
package de.lornelor.skiresort.view.sponsor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.view.SkiresortMainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SponsorSplashActivity extends Activity {

	/**
	 * Created anew in each setupView that shows the splash and null until then, which is why
	 * onPause checks it.
	 */
	Timer closeTimer;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
	}
	
	
	@Override
	protected void onResume() {

		super.onResume();
		// Registers this activity as shown, and onPause removes it from
		// SkiresortApplication.visibleActivities; the showSponsorOnNextLaunch flag is cleared on
		// every resume.
		SkiresortApplication.registerShownActivity(this);
		SkiresortApplication.showSponsorOnNextLaunch = false;
		
        this.setupView();
        

	}
	
	@Override
	protected void onPause() {
		
		SkiresortApplication.visibleActivities.remove(this);
		// Leaving the splash stops its timer; the next resume sets the splash up again.
		if (closeTimer != null) closeTimer.cancel();
		super.onPause();
	}
	
	public void setupView()
	{
		// The app start statistic is sent on every call, before the sponsor check, so each resume
		// counts once.
		ActivityHelper.sendSponsorStatistic(ActivityHelper.SponsorStatisicEnum.SponsorStatisticTypeAppStart);
		if (ActivityHelper.isSponsorActive() && ActivityHelper.showSponsorAgain())
		{
			ActivityHelper.sendSponsorStatistic(ActivityHelper.SponsorStatisicEnum.SponsorStatisticTypeSplash);
			setContentView(R.layout.activity_sponsor_splash);

			ImageView splashImageView = (ImageView) findViewById(R.id.sponsor_splash_image);
			boolean success = false;
			// Prefer a downloaded splash image, fall back to the bundled one
			File cachedImage = new File(SkiresortApplication.getCacheDirectory()+"/sponsor/sponsor_splash.png");
			// Only an exception while opening or reading the cached file leads to the asset
			// fallback; if the asset also fails, the image is left empty.
			if (cachedImage.exists())
			{
				try (FileInputStream in = new FileInputStream(cachedImage)) {
					splashImageView.setImageBitmap(BitmapFactory.decodeStream(in));
					success = true;
				} catch (Exception e) {}
			}
			
			if (!success)
			{
				try (InputStream in = getAssets().open("sponsor/sponsor_splash.png")) {
					splashImageView.setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (Exception e) {
					splashImageView.setImageBitmap(null);
				}
			}
			SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Stores the time this splash was shown under LAST_SPLASH_TIMESTAMP; commit() writes
			// it synchronously.
			editor.putLong("LAST_SPLASH_TIMESTAMP", System.currentTimeMillis());
			editor.commit();
			
			closeTimer  = new Timer();
			
			// After 4000 ms the splash closes and, unless the intent has DONT_OPEN_MAIN set to
			// true, starts SkiresortMainActivity; the task runs on the Timer's own thread.
			closeTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					finish();
					if (!getIntent().getBooleanExtra("DONT_OPEN_MAIN", false))
					{
						Intent i = new Intent();
						i.setClass(SkiresortApplication.getAppContext(), SkiresortMainActivity.class);
						startActivity(i);
					}
				}
			}, 4000);
	
				splashImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancelling the timer keeps it from also opening SkiresortMainActivity
						// after a tap.
						finish();
						closeTimer.cancel();
						SkiresortApplication.showSponsor(true, SponsorSplashActivity.this);					
					}
				});
		}
		else
		{
			// With no splash to show, the activity closes at once and starts SkiresortMainActivity
			// without any timer.
			finish();
			Intent i = new Intent();
			i.setClass(SkiresortApplication.getAppContext(), SkiresortMainActivity.class);
			startActivity(i);
		}
	}
}
