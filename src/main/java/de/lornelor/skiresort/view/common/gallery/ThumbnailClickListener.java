/*
 * Opens ImageGalleryActivity for a result when a thumbnail is clicked, passing the whole URL list,
 * region name, longest dimension and the starting position. The context given to the constructor
 * must be an Activity, because onClick casts it to start the activity.
 */
package de.lornelor.skiresort.view.common.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.view.common.ImageGalleryActivity;

import java.util.ArrayList;

public class ThumbnailClickListener implements View.OnClickListener {

	private int mIndex;
	private ArrayList<String> mImgUrls;
	private Context mContext;
	private String mRegionName;
	private int mLongestDim;
	
	/**
	 * The URL list is stored by reference and sent as is on each click.
	 */
	public ThumbnailClickListener(int index, ArrayList<String> imgUrls, Context c, String regionName, int longestDimension) {
		mIndex = index;
		mImgUrls = imgUrls;
		mContext = c;
		mRegionName = regionName;
		mLongestDim = longestDimension;
	}
	
	@Override
	public void onClick(View v) {
		Intent showGalleryIntent = new Intent(mContext, ImageGalleryActivity.class);
		Bundle bundle = new Bundle();
		// The gallery receives mIndex minus one, so a listener built with index 1 sends position
		// 0.
		bundle.putInt("initImgId", mIndex-1);
		bundle.putInt("longestDim", mLongestDim);
		bundle.putStringArrayList("imgUrls", mImgUrls);
        bundle.putString("region_name", mRegionName);
        showGalleryIntent.putExtras(bundle);
		((Activity)mContext).startActivityForResult(showGalleryIntent, Constants.REQUEST_EXIT);
	}

}
