/*
 * Shows a swipeable gallery of the image URLs passed in the launching intent's extras ("imgUrls",
 * "initImgId", "longestDim", "region_name"). fillView builds the layout and creates one
 * ImageFragment per URL. It hands these to a SimpleFragmentAdapter on a LockableViewPager, with
 * images loaded through an ImageFetcher sized to the longest dimension and given the "images"
 * cache; getImageWorker returns that fetcher. On a configuration change the fragments are
 * destroyed and fillView runs again. The current page index and longest dimension are kept in
 * fields, so the rebuilt pager opens on the page last selected.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.view.SkiresortBaseFragmentActivity;
import de.lornelor.skiresort.view.common.gallery.ImageCache;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageFragment;
import de.lornelor.skiresort.view.common.gallery.ImageResizer;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;

import java.util.List;
import java.util.Vector;

public class ImageGalleryActivity extends SkiresortBaseFragmentActivity
{

	private LockableViewPager mPager;
	private ImageView sponsorImageView;
	private PagerAdapter mPagerAdapter;
	private ImageResizer mImageWorker;

	List<Fragment> fragments;

	/**
	 * -1 means not yet read from the intent; after that it holds the selected page, so later
	 * rebuilds keep it.
	 */
	private int mInitialImageIndex=-1;
	private List<String> mImgUrlsToShow;

	/**
	 * -1 means not yet read from the intent; once set, rebuilds reuse it and size the new
	 * ImageFetcher the same way.
	 */
	private int mLongestDimension=-1;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When the screen started with request code Constants.REQUEST_EXIT reports success, this gallery passes
		// RESULT_OK on to its own caller and closes as well.
		if (requestCode==Constants.REQUEST_EXIT && resultCode ==RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fillView();
	}

	private void fillView()
	{
		setContentView(R.layout.activity_image_gallery);
		ActivityHelper.addSponsorLogo(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display.getRotation() == Surface.ROTATION_270 || display.getRotation() == Surface.ROTATION_90)
		{
			// hide header_layout because app is in landscape mode
			final LinearLayout header = (LinearLayout)findViewById(R.id.imageGalleryHeader);
			header.removeAllViews();
		}
		else
		{
			final TextView titleView = (TextView)findViewById(R.id.lblGalleryHeaderTitle);
			titleView.setText(getIntent().getExtras().getString("region_name"));
		}


		mImgUrlsToShow = getIntent().getExtras().getStringArrayList("imgUrls");
		// Read from the intent only while still -1, so after onConfigurationChanged the page the
		// user swiped to wins over the initial one.
		if (mInitialImageIndex==-1) mInitialImageIndex = getIntent().getExtras().getInt("initImgId");
		if (mLongestDimension==-1) mLongestDimension = getIntent().getExtras().getInt("longestDim");

		// add adapter
		mImageWorker = new ImageFetcher(this, mLongestDimension);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, "images"));
		mImageWorker.setImageFadeIn(false);
		mPager = (LockableViewPager) super.findViewById(R.id.imageGalleryPager);
		fragments = new Vector<Fragment>();
		// A null or empty URL list leaves the adapter with no pages.
		if (mImgUrlsToShow!=null && mImgUrlsToShow.size()>0)
		{
			for (String imgUrl : mImgUrlsToShow)
			{
				ImageFragment f = ImageFragment.newInstance(imgUrl);
				fragments.add(f);
			}
		}

		mPagerAdapter = new SimpleFragmentAdapter(super.getSupportFragmentManager(), fragments);
		mPager.setAdapter(mPagerAdapter);
		// ViewPager clamps the index to the adapter's range, so with 3 images an index of 5 opens
		// the last page.
		mPager.setCurrentItem(mInitialImageIndex, true);

		mPager.setPagingEnabled(true);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int newIndex)
			{
				// Stored so that a later rebuild in onConfigurationChanged reopens this page.
				mInitialImageIndex = newIndex;

				for (int i = 0; i < fragments.size(); i++)
				{
					if (i!=mInitialImageIndex)
					{
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});

		sponsorImageView = (ImageView)findViewById(R.id.imgSponsorLogo);
		// In landscape the logo keeps its space but is hidden; any other orientation value leaves
		// the layout's visibility unchanged.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			sponsorImageView.setVisibility(View.INVISIBLE);
		}
		else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			sponsorImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each ImageFragment is destroyed before the list is cleared, since clearing drops the only
	 * references to them. The pager, adapter and worker are then dropped, and fillView rebuilds
	 * everything from the intent and the kept index.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.activity_image_gallery);
		for (Fragment f : fragments)
		{
			((ImageFragment)f).destroy();
		}
		mPager.removeAllViews();
		mPager=null;
		mPagerAdapter=null;
		mImageWorker=null;
		fragments.clear();
		fragments=null;
		fillView();
	}

	public LockableViewPager getViewPager()
	{
		return mPager;
	}

	public ImageWorker getImageWorker()
	{
		return mImageWorker;
	}
}
