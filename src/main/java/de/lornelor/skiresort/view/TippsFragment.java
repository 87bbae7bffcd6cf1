/*
 * Builds a grid of clickable resort image tiles, two per row, from the list handed in through
 * setResortList. onCreateView inflates the layout, adds horizontal rows to its container and fills
 * them with ResortImageView tiles that all share one lazily created ImageFetcher. A tile click
 * opens the detail activity for that resort's region, but only while the host activity's tab host
 * shows tab index 2. onDetach destroys the tiles that onCreateView collected.
 */
package de.lornelor.skiresort.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.AsyncImageLoader;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageResizer;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * UI-component for displaying resorts to ski on in a grid
 */
public class TippsFragment extends Fragment{

	private static int nrOfLines = 3;	
	public List<Resort> resortList = null;
	public ImageResizer mImageWorker = null;
	/**
	 * Passed to the ImageFetcher constructor when the shared image worker is first created.
	 */
	private int mLongestDimension = 400;
	private List<ResortImageView> tipps;

	// a reference to the inflated layout
	private View view;

	@Override
	public void onResume() {
		
		Log.d("time", "TippsFragment resumed");
		super.onResume();
	}

	/**
	 * Only read in onCreateView, so the list must be set before the view is created; later calls
	 * change nothing on screen until the view is rebuilt.
	 */
	public void setResortList(List<Resort> resortList) {
		this.resortList = resortList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate layout
		this.view = inflater.inflate(R.layout.tipps_fragment, null, false);
		
		int width = getResources().getDisplayMetrics().widthPixels;
		// Pins the inflated root to the full screen width in pixels.
		view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout rowContainer = (LinearLayout) view.findViewById(R.id.layTippsMain);
		// A first row exists before the loop so the first tile always has a parent, and an empty
		// list still yields one empty row.
		LinearLayout currentRow = addRow(rowContainer);
		createImageWorker();
		
		this.tipps = new ArrayList<ResortImageView>();
		// Toggles after each tile: with four resorts, tiles 1 and 2 fill row one, tiles 3 and 4
		// fill row two, and an empty third row is left at the end.
		boolean rowSwitch = false;	
		if(resortList != null) {
			for(final Resort resort :resortList) {
				
				ResortImageView tipp = addImageView(currentRow, resort, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The loop variable is final so each listener keeps its own resort's region
					// id.
					showResortDetails(resort.region_id);
				}});
				tipps.add(tipp);
				
				// two images per row
				if (rowSwitch) {
					rowSwitch = false;
					currentRow = addRow(rowContainer);
				} else {
					rowSwitch = true;
				}
			}
		} 
				
		return this.view;
	}

	private void createImageWorker() {
		// Created once and kept across view recreations, so every tile uses the same worker.
		if(mImageWorker == null) {
			mImageWorker = new ImageFetcher(getActivity(), mLongestDimension);
			// Shares the AsyncImageLoader singleton's cache.
			mImageWorker.setImageCache(AsyncImageLoader.getInstance().getCache());
			mImageWorker.setImageFadeIn(false);
		}
	}

	private LinearLayout addRow(LinearLayout container) {
		LinearLayout currentRow;
		currentRow = new LinearLayout(getActivity());
		currentRow.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		currentRow.setLayoutParams(lp);
		// Applied after the row's layout params are set, since the margin helper works on existing
		// params.
		ActivityHelper.setMargin(currentRow, 10, 20,10,0);
		container.addView(currentRow);
		return currentRow;
	}

	private ResortImageView addImageView(LinearLayout currentRow, Resort resort, View.OnClickListener clickListener) {
		ResortImageView imageView = new ResortImageView(getActivity(), mImageWorker); 
		
		int width = getResources().getDisplayMetrics().widthPixels;
		// Resets the singleton loader's image size to half the screen width for each tile.
		AsyncImageLoader.getInstance().setImageDimension(width/2);
		int height = getResources().getDisplayMetrics().heightPixels;
		// Each tile takes half the screen width and a fifth of its height; on a 1080x1920 screen
		// that is 540 by 384 pixels.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width/2, height/5, 1);
		imageView.setLayoutParams(lp);
		imageView.setResort(resort);
		imageView.setOnClickListenerOnView(clickListener);
		ActivityHelper.setMargin(imageView, 10, 0, 10, 0);
		((FrameLayout.LayoutParams)imageView.getLayoutParams()).width = width/2;
		currentRow.addView(imageView);
				
		return imageView;
	}

	private void showResortDetails(int regionId) {
		final SkiresortMainActivity activity = ((SkiresortMainActivity)getActivity());

		if(activity.mTabHost.getCurrentTab() == 2) {
			Intent showDetailIntent = new Intent(view.getContext(), SkiresortDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("region_id", regionId);
			showDetailIntent.putExtras(bundle);
			startActivity(showDetailIntent);
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Nulling the list after clearing makes a second detach skip this cleanup.
		if(tipps != null) {
			for(ResortImageView iv:tipps){
				iv.destroy();
				iv.setTouchDelegate(null);
			}		
			this.tipps.clear();
			tipps = null;
		}

		super.onDetach();
		
	}
	
	
}
