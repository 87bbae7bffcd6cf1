/*
 * A fragment that shows a random resort teaser when the device is shaken. ShakeRecognizer reports
 * shakingStarted, which vibrates and shows a placeholder, and shakingStopped, which calls
 * createTeaser. createTeaser picks a random winter-package customer and loads its image through
 * the ImageWorker; imageReceived or imageFailed then ends the load. shakingActive is set in
 * onResume and cleared in onStop and onDestroy, which limits shake handling and navigation to the
 * visible period. loadingTeaser, set while a shake or load is in progress, keeps a shake from
 * vibrating again.
 */
package de.lornelor.skiresort.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.AsyncImageLoader;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

import java.util.List;

public class ShakeItActivity extends Fragment implements ShakeRecognizer.Callback,ImageWorker.ImageWorkerObserver {
	
	private View view;
	private Vibrator vibrator;
	private ShakeRecognizer shakeRecognizer;
	private boolean shakingActive = true;
	private boolean loadingTeaser=false;
	private Context context;

	Resort teaseredResort;
	View teaserImageWrapper;
	ImageView teaserImageView;
	TextView teaserResortName;
	private ImageWorker mImageWorker;
	
	/**
	 * Holds the most recent teaser bitmap so it can be recycled when it is replaced or the
	 * fragment is destroyed.
	 */
	Bitmap bitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	private void showResortDetails(int regionId) {
		
		// A teaser tap after onStop does nothing, because shakingActive is false by then.
		if (shakingActive) {
			
			Intent showDetailIntent = new Intent(view.getContext(), SkiresortDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("region_id", regionId);
			showDetailIntent.putExtras(bundle);
			startActivity(showDetailIntent);
		
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.activity_shakeit, container, false);

		teaserImageView=(ImageView)view.findViewById(R.id.teaser_image);
		teaserImageView.setImageDrawable(getResources().getDrawable(R.drawable.shakeit));
		teaserImageWrapper=view.findViewById(R.id.teaserBorder);
		
		FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.teaserBorder);
		
		// height is three quarters of the screen width
		int height = getResources().getDisplayMetrics().widthPixels/4*3 ;
		frameLayout.getLayoutParams().height = height;
		
		createImageWorker(height);
		
		teaserResortName = (TextView)view.findViewById(R.id.teaser_resort_name);
		teaserResortName.setText("Shake it");
		
		// A recognizer must exist here, because onResume closes it without a null check before
		// creating a new one.
		shakeRecognizer = new ShakeRecognizer(view.getContext(), 1.5, SensorManager.SENSOR_DELAY_FASTEST, this);
		context=view.getContext();
		return view;
	}
	private void createImageWorker(int height){
		// Only one worker is created per fragment instance, so a recreated view keeps the height
		// from the first call.
		if(mImageWorker==null){
			mImageWorker = new ImageFetcher(getActivity(), height);
			mImageWorker.setImageCache(AsyncImageLoader.getInstance().getCache());
			mImageWorker.setImageFadeIn(false);

		}
	}
	
	public void createTeaser() {
		
		if (shakingActive) {
			
			// image view and wrapper
			teaserImageView = (ImageView)view.findViewById(R.id.teaser_image);
			teaserImageWrapper = view.findViewById(R.id.teaserBorder);
			teaserImageView.setClickable(true);
			teaserImageView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if(teaseredResort!=null)
	                	showResortDetails(teaseredResort.region_id);
	            }
	        });
			teaserResortName = (TextView)view.findViewById(R.id.teaser_resort_name);
			// Cleared here and set again only when a load starts, so a shake without a teaser to
			// load does not keep later shakes from vibrating.
			loadingTeaser=false;

			try {
			
				List<Resort> customers = DataProvider.getInstance().getWinterPackageCustomers();
				
				if (customers.size() > 0) {
									
					// select a random resort
					int rnd = (int)(Math.random()*customers.size());
					int regId = customers.get(rnd).region_id;
					teaseredResort = DataProvider.getInstance().getResortById(regId);
					
					// If the resort is missing or has no image, loadingTeaser stays false and the
					// name still reads "Shaking...".
					if (teaseredResort!=null && teaseredResort.bild1!=null) {
						
						teaserResortName.setText(LanguageHelper.getWinerPackageName(teaseredResort));
						
						// load image, crop
						loadingTeaser=true;
						// The requested image width is the screen width divided by 1.5; for 1080
						// pixels it is 720. This fragment receives the result callbacks.
						mImageWorker.loadImage(ResortHelper.getBildLinkForResort(teaseredResort, (int)(getResources().getDisplayMetrics().widthPixels/1.5), 1), teaserImageView, this, getActivity().findViewById(R.id.shakeitProgress));
					}
				}
				
			} catch (Exception e) {
				// Any failure in the lookup or the load clears the loading state and hides the
				// teaser frame on the UI thread.
				loadingTeaser=false;
				
				try  {
				
				e.printStackTrace();
				
				getActivity().runOnUiThread(new Runnable() {
				     public void run() {
				        if (teaserImageWrapper != null)
				        	teaserImageWrapper.setVisibility(View.INVISIBLE);
				     }
				});
			} catch (Exception e2) {
				e2.printStackTrace();
				getActivity().runOnUiThread(new Runnable() {
				     public void run() {
				        if (teaserImageWrapper != null)
				        	teaserImageWrapper.setVisibility(View.INVISIBLE);
				     }
				});
			}
			
			}
		}
		
	}

	
	@Override
	public void onResume() {
		
		super.onResume();
		
		this.shakingActive = true;
	
		// Replaces the recognizer that was closed in onStop, so shakes are detected again after
		// the fragment returns.
		shakeRecognizer.close();
		shakeRecognizer = new ShakeRecognizer(context, 1.5, SensorManager.SENSOR_DELAY_FASTEST, this);
	}
	
	@Override
	public void onStop() {
		
		// Shake handling is cut off before the recognizer is closed; onResume later builds a fresh
		// recognizer.
		this.shakingActive = false;
		shakeRecognizer.close();
		
		super.onStop();
		
	}
	
	
	 
	@Override
	public void onDestroy() {
		this.shakingActive = false;

		// The null check is needed because this method sets the field to null.
		if (shakeRecognizer != null) {
			this.shakeRecognizer.close();
			shakeRecognizer = null;
		}
		
				
		if (bitmap != null) {
			this.bitmap.recycle();
		}
		
		if (teaserImageView != null) {
			AsyncImageLoader.getInstance().getImageWorker();
			// Cancels any load still pending for this view, so a late result is not put into a
			// cleared view.
			ImageWorker.cancelWork(teaserImageView);
			teaserImageView.setImageBitmap(null);
			teaserImageView = null;
		}
		
		teaseredResort = null;
	
		super.onDestroy();
		
	}

	@Override
	public void shakingStarted() {
		
		// Reacts only when the hosting SkiresortMainActivity shows tab 3 and the fragment is
		// active.
		if (	((SkiresortMainActivity)getActivity()).mTabHost.getCurrentTab() == 3 && shakingActive ) {
			
			// Vibrates for 200 ms only at the start of a shake, not while an earlier shake or load
			// is still running.
			if(!loadingTeaser)
				vibrator.vibrate(200);
			
			loadingTeaser=true;
			
			teaserImageView.setImageDrawable(getResources().getDrawable(R.drawable.shakeit));
			teaserResortName.setText("Shaking...");
		}
		
	}

	@Override
	public void shakingStopped() {
		// Because && binds tighter than ||, createTeaser also runs when there is no activity or no
		// tab host; otherwise it needs tab 3 and active shaking.
		if (getActivity()==null || ((SkiresortMainActivity)getActivity()).mTabHost == null || 	((SkiresortMainActivity)getActivity()).mTabHost.getCurrentTab() == 3 && shakingActive ) {
		createTeaser();
		}
	}

	@Override
	public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
		// The previous teaser bitmap is recycled before it is replaced, unless the cache handed out
		// the same bitmap again for the same resort. This assumes no view still shows it.
		if(this.bitmap!=null && this.bitmap!=bitmap){
			this.bitmap.recycle();
		}
		this.bitmap=bitmap;
		// Clearing the flag lets the next shake vibrate again.
		loadingTeaser=false;
	}

	@Override
	public void imageFailed(ImageView receiverImageView) {
		loadingTeaser=false;
	}

}
