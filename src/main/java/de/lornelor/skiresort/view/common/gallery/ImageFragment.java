/*
 * Fragment that shows one gallery image by URL in a ZoomableImageView. newInstance stores the URL
 * in the arguments and onCreate reads it back. Once hosted by ImageGalleryActivity,
 * onActivityCreated takes the shared image worker and pager, gives the pager to the view so
 * zooming can lock paging, and starts the load. The worker reports the bitmap through
 * imageReceived, which keeps it so destroy can recycle it after cancelling work.
 */
package de.lornelor.skiresort.view.common.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.view.common.ImageGalleryActivity;
import de.lornelor.skiresort.view.common.LockableViewPager;
import de.lornelor.skiresort.view.common.ZoomableImageView;

public class ImageFragment extends Fragment implements ImageWorker.ImageWorkerObserver {

	private static final String IMAGE_URL_EXTRA = "resId";

	private ImageWorker mImageWorker;

	private View mProgBar;
	private ZoomableImageView mImageView;

	private LockableViewPager mPager;
	private String mUrl;
	private Bitmap bitmap;
	
	public static ImageFragment newInstance(final String url) {
		final ImageFragment f = new ImageFragment();
		final Bundle args = new Bundle();
		args.putString(IMAGE_URL_EXTRA, url);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mUrl stays null when the fragment was created without arguments.
		mUrl = getArguments() != null ? getArguments().getString(IMAGE_URL_EXTRA) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_gallery_image, container, false);
		mImageView = (ZoomableImageView) v.findViewById(R.id.imageGalleryImageView);
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Download and display image from mUrl
		if ((ImageGalleryActivity.class.isInstance(getActivity()))) {
			mImageWorker = ((ImageGalleryActivity) getActivity()).getImageWorker();
			mPager = ((ImageGalleryActivity) getActivity()).getViewPager();
			mImageView.setContainingPager(mPager);
			mImageWorker.loadImage(mUrl, mImageView, this, mProgBar);
		}
	}

	/**
	 * Cancels any pending load for the view and clears its drawable before dropping the view; a
	 * second call does nothing since mImageView is then null.
	 */
	public void cancelWork() {
		if (mImageView != null) {
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
		}

		mImageView = null;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imgUrl", mUrl);
	}
	
	public void destroy() {
		// Cancelling first detaches the bitmap from the view before it is recycled.
		this.cancelWork();
		
		if(bitmap != null && !bitmap.isRecycled()){
	    	Log.d("ImageFragment", "RECYCLING BITMAP!");
	    	bitmap.recycle();
	    }
	}

	@Override
	public void imageFailed(ImageView receiverImageView) {
		
	}

	@Override
	public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
		// Kept only so destroy can recycle it.
		this.bitmap = bitmap;
	}
}
