/*
 * Fills a grid of image tiles, two per row, with resorts from the data provider's premium list;
 * tapping a tile opens a fresh detail screen for that resort. If the list holds more than six
 * entries, shuffleList draws six random ones whose region differs from the current resort;
 * otherwise every entry is shown in list order without filtering. Rows are created as needed: one
 * before the loop and a new one after every second tile, so an even count leaves an empty last
 * row. All tiles share one image worker backed by the AsyncImageLoader cache.
 */
package de.lornelor.skiresort.view.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.AsyncImageLoader;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageResizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SkiresortDetailFragmentTipps extends Fragment {
	private static String TAG = "SkiresortDetailFragmentOtherSkiResorts";
	/**
	 * Lines times columns (3 × 2 = 6) is both the shuffle threshold and the number of resorts
	 * drawn.
	 */
	private static int nrOfLines = 3;
	private static int nrOfColoumns = 2;
	
	public Resort resort = null;
	public List<Resort> resortList = null;
	private View view;
	
	/**
	 * Created lazily by createImageWorker and never replaced once set.
	 */
	public ImageResizer mImageWorker = null;
	private int mLongestDimension = 400;

	/**
	 * Holds each tile created in onCreateView, in the order they were added.
	 */
	private List<ResortImageView> tipps;
	
	public SkiresortDetailFragmentTipps() {
	}

	public SkiresortDetailFragmentTipps(Resort r) {
		setResort(r);
	}
	
	public void setResort(Resort resort) {
		this.resort = resort;
	}
	
	@Override
	public void onResume() {
		Log.d("time", "TippsFragment resumed");
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.resort == null) {
			this.resort = ((SkiresortDetailActivity)getActivity()).getResort();
		}
		
		this.view = inflater.inflate(R.layout.activity_skiresort_detail_tipps, null, false);
		int width = getResources().getDisplayMetrics().widthPixels;
		view.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));

		LinearLayout rowContainer = (LinearLayout) view.findViewById(R.id.layTippsMain);
		// The first row exists before any tile, so the loop always has a row to add to.
		LinearLayout currentRow = addRow(rowContainer);

		createImageWorker();

		tipps = new ArrayList<ResortImageView>();
		try {
			resortList = DataProvider.getInstance().getWinterPackagePremiumCustomers();
			if (resortList.size() > nrOfLines * nrOfColoumns) {
				resortList = shuffleList(resortList);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			resortList = new ArrayList<Resort>();
		}
		// Toggles every tile: tile 1 goes to row 1 and sets the flag; tile 2 also goes to row 1,
		// clears the flag and creates row 2; tile 3 starts row 2.
		boolean rowSwitch = false;
		// This loop variable shadows the field, so each click listener captures the tile's own
		// resort, not the current one.
		for (final Resort resort : resortList) {
			tipps.add(addImageView(currentRow, resort, new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	showResortDetails(resort.region_id);
	            }
	        }));
			if (rowSwitch) {
				rowSwitch = false;
				currentRow = addRow(rowContainer);
			} else {
				rowSwitch = true;
			}
		}

		return view;
	}

	/**
	 * Draws six distinct indices at random; an index whose resort shares the current resort's
	 * region_id is marked used and a new index is drawn. The loop relies on the list holding at
	 * least six resorts from other regions.
	 */
	private List<Resort> shuffleList(List<Resort> resortList){

		List<Resort> resultList = new ArrayList<Resort>();
		List<Integer> randomNumbers = new ArrayList<Integer>();

		for (int i = nrOfLines*nrOfColoumns; i>0; i--){

			Resort listResort;
			Integer randomNumber;
			do {

				// Math.random() lies in [0, 1), so truncation yields 0 to size-1; e.g. size 10 and
				// 0.57 give index 5.
				randomNumber = new Integer((int)(Math.random() * resortList.size())) ;
				while (randomNumbers.contains(randomNumber)){
					randomNumber = new Integer((int)(Math.random() * resortList.size()));
				}

				// The index is recorded even when the region check then rejects it, so a rejected
				// index is never drawn again.
				randomNumbers.add(randomNumber);
				listResort = (resortList.get(randomNumber));
			} while (listResort.region_id == resort.region_id);

			resultList.add(listResort);
		}

		return resultList;
	}
	
	private void createImageWorker() {
		if (mImageWorker == null) {
		    mImageWorker = new ImageFetcher(getActivity(), mLongestDimension);
		    mImageWorker.setImageCache(AsyncImageLoader.getInstance().getCache());
		    mImageWorker.setImageFadeIn(false);
		}
	}
	
	private LinearLayout addRow(LinearLayout container) {
		LinearLayout currentRow = new LinearLayout(getActivity());
	    currentRow.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    currentRow.setLayoutParams(lp);
  	  	ActivityHelper.setMargin(currentRow, 10, 20, 10, 0);
  	  	container.addView(currentRow);
		return currentRow;
	}

	/**
	 * Each tile is half the screen width by a quarter of its height, e.g. 540 × 480 px on a 1080 ×
	 * 1920 screen; each call also sets the loader's image dimension to half the width.
	 */
	private ResortImageView addImageView(LinearLayout currentRow, Resort resort, OnClickListener clickListener) {
		ResortImageView imageView = new ResortImageView(getActivity(), mImageWorker);
		int width = getResources().getDisplayMetrics().widthPixels;
		AsyncImageLoader.getInstance().setImageDimension(width/2);
		int height = getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width/2, height/4, 1);
        imageView.setLayoutParams(lp);
        imageView.setResort(resort);

        imageView.setOnClickListenerOnView(clickListener);

  	  	ActivityHelper.setMargin(imageView, 10, 0, 10, 0);
  	  	((FrameLayout.LayoutParams)imageView.getLayoutParams()).width = width/2;

  	  	currentRow.addView(imageView);
  	  	
  	  	return imageView;
	}

	/**
	 * Finishes the current detail activity before starting a new one for the region, so the new
	 * screen replaces this one. It needs view to still exist for its context.
	 */
	private void showResortDetails(int regionId) {
		Activity a = getActivity();
		a.finish();
		Intent showDetailIntent = new Intent(view.getContext(), SkiresortDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("region_id", regionId);
		showDetailIntent.putExtras(bundle);
		startActivity(showDetailIntent);
	}
}
