/*
 * Shows the accommodation page: a list of lodging rows for the resort, each with a thumbnail,
 * title, optional star rating and distance, followed by a fixed booking row. Lodging photos are
 * loaded asynchronously by an ImageFetcher sized to a third of the screen width, with a small
 * spinner beside the image, and a tapped row opens UnterkunftActivity. The booking row uses a
 * bundled image; tapping it lists the resort's entry points in a dialog, and choosing one opens a
 * hotel search around that point's coordinates in a browser. As an ImageWorkerObserver, the
 * fragment reacts only to failed loads.
 */
package de.lornelor.skiresort.view.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.Unterkunft;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.UnterkunftActivity;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.common.gallery.ImageCache;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;
import de.lornelor.skiresort.view.common.gallery.ImageWorker.ImageWorkerObserver;

import java.util.ArrayList;
import java.util.List;

public class SkiresortDetailFragmentUnterkunft extends Fragment implements ImageWorkerObserver {
	private static String TAG = "SkiresortDetailFragmentUnterkunft";
	public Resort resort = null;
	private View view;
	/**
	 * A third of the screen width, e.g. 1080 px gives 360; thumbnails start at 360 × 257, since
	 * 360 / 1.4 is truncated to 257.
	 */
	private int thumbWidth;
	private ImageWorker mImageWorker;
	private boolean mLivestreamCancelled;
	ProgressDialog mProgressDialog;

	public SkiresortDetailFragmentUnterkunft() {
	}

	public SkiresortDetailFragmentUnterkunft(Resort r) {
		setResort(r);
	}
	
	public void setResort(Resort resort) {
		this.resort = resort;
	}

	@Override
	public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
	}

	@Override
	public void imageFailed(ImageView receiverImageView) {
		// After a failed load the thumbnail's height grows from width/1.4 to the full width,
		// making it square.
		receiverImageView.getLayoutParams().height = thumbWidth;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (resort == null) {
			resort = ((SkiresortDetailActivity)getActivity()).getResort();
		}
		
		// Inflated without a parent, so the one-screen-wide layout params are set by hand below.
		this.view = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_skiresort_detail_unterkunft, null, false);
		int width = getResources().getDisplayMetrics().widthPixels;
		view.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));

		thumbWidth = (int)(width / 3f);
		// The worker must exist before fillFragment, because every lodging row starts a load
		// through it.
		mImageWorker = new ImageFetcher(getActivity(), thumbWidth);
		// The cache is looked up by the name "images" and created if absent.
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), "images"));
		mImageWorker.setImageFadeIn(true);

		fillHeader();
		fillFragment();

		return view;
	}
	
	private void fillHeader() {
		SkiresortDetailHeaderHelper.fillDefaultHeader(view, resort, LanguageHelper.getLocalizedString(R.string.detail_fragment_title_unterkunft));
	}
	
	/**
	 * A negative imgResId loads unterkunft.bild1 asynchronously; otherwise the given drawable is
	 * shown at once. A null clickListener gives the row the default action of opening
	 * UnterkunftActivity.
	 */
	private void addUnterkunftRow(final Unterkunft unterkunft, ViewGroup parent, String title, 
								  int imgResId, OnClickListener clickListener) {
		LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        ll.setGravity(Gravity.TOP);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        ImageView iv = new ImageView(getActivity());
 	    iv.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, (int) (thumbWidth / 1.4)));
 	    iv.setAdjustViewBounds(true);
 	    iv.setBackgroundColor(getActivity().getResources().getColor(R.color.white_half));
 	    iv.setScaleType(ScaleType.CENTER_CROP);
 	    ActivityHelper.setMargin(iv, 0, 4, 20, 0);
  	  	ll.addView(iv);

  	  	ActivityHelper.setMargin(ll, 0, 0, 0, 10);
  	  	
  	  	if (imgResId < 0) {
	        ProgressBar pv = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
	        pv.setIndeterminate(true);
	        pv.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT));
	        ll.addView(pv);

  	  		// The spinner and this fragment, as observer, are passed to the worker along with the
  	  		// target view.
  	  		mImageWorker.loadImage(unterkunft.bild1, iv, this, pv);
  	  	}
  	  	else {
  	  		iv.setImageDrawable(getResources().getDrawable(imgResId));
  	  	}

  	  	LinearLayout llv = new LinearLayout(getActivity());
        llv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        llv.setGravity(Gravity.TOP);
        llv.setOrientation(LinearLayout.VERTICAL);
  	  	ll.addView(llv);
        
        TextView tv = new TextView(getActivity());
        tv.setText(title);
    	tv.setTextAppearance(getActivity(), R.style.infoKey);
    	llv.addView(tv);
  		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));

  		// add stars
  		if (unterkunft.sterne != null && !unterkunft.sterne.equals("k.A.")) {
  			int rate = 0;
  			boolean containsS = false;
  			if (unterkunft.sterne.contains("S")) {
  				containsS = true;
  				rate = Integer.parseInt(new Character(unterkunft.sterne.charAt(0)).toString());
  			}
  			else {
  				rate = Integer.parseInt(unterkunft.sterne);
  			}
  			// One params object is shared by every star and the "s" label, centering each
  			// vertically.
  			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  			layoutParams.gravity = Gravity.CENTER_VERTICAL;
  			LinearLayout ratingStarLayout = new LinearLayout(getActivity());
  			ratingStarLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  			llv.addView(ratingStarLayout);
  			// Adds one star per unit counted down; a rate of zero adds none.
  			for (; rate > 0; rate--) {
  				ImageView star = new ImageView(getActivity());
  				star.setImageResource(R.drawable.rating_star_blue);
  				star.setLayoutParams(layoutParams);
  				ratingStarLayout.addView(star);
  			}
  			if (containsS) {
  				TextView tView = new TextView(getActivity());
        		tView.setTextAppearance(getActivity(), R.style.infoKey);
        		tView.setText("s");
        		tView.setLayoutParams(layoutParams);
        		ratingStarLayout.addView(tView);
  			}
  		}
  		
  		// add distance to resort
  		String distance = DataProvider.getInstance().distanceToResortForUnterkunft(unterkunft.entfernung);
  		if (distance != null && distance != "No data") {
  			TextView tvDetail = new TextView(getActivity());
  			tvDetail.setTextAppearance(getActivity(), R.style.infoValue);
  			llv.addView(tvDetail);
  			tvDetail.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
  			tvDetail.setText(distance + " " + getResources().getString(R.string.unterkunft_to_resort));
  		}
  	  	
        ActivityHelper.setMargin(ll, 0, 0, 0, 0);
        
        if (clickListener != null) {
        	ll.setOnClickListener(clickListener);	
        }
        else {
	        ll.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Intent showUnterkunftIntent = new Intent(getActivity(), UnterkunftActivity.class);
	        		Bundle bundle = new Bundle();
	        		// region_id and numIndex together tell UnterkunftActivity which lodging to
	        		// show.
	        		bundle.putInt("region_id", unterkunft.region_id);
	        		bundle.putInt("numIndex", unterkunft.numIndex);
	        		showUnterkunftIntent.putExtras(bundle);
	        		// The request is started from the activity, so the result arrives in the
	        		// activity's onActivityResult with REQUEST_EXIT, not in this fragment.
	        		getActivity().startActivityForResult(showUnterkunftIntent, Constants.REQUEST_EXIT);
	            }
	        });
        }
		
	    parent.addView(ll);
	}
	
	private void fillFragment() {
	    LinearLayout unterkunftContent = (LinearLayout)view.findViewById(R.id.detailUnterkunftContent);
	    // A null or empty list produces no lodging rows, but the booking row below is still added.
	    if (resort.unterkuenfte != null && resort.unterkuenfte.size() > 0) {
		    for (Unterkunft unterkunft : resort.unterkuenfte) {
		    		addUnterkunftRow(unterkunft, unterkunftContent, LanguageHelper.getUnterkunftText(unterkunft), -1, null);
		    }
	    }
	    
	    // An empty Unterkunft carries the booking row; a non-negative resource id skips image
	    // loading, and the listener replaces the default navigation.
	    Unterkunft bookingDummy = new Unterkunft();
	    addUnterkunftRow(bookingDummy, unterkunftContent, LanguageHelper.getLocalizedString(R.string.booking_title), R.drawable.booking, new OnClickListener() {

            @Override
            public void onClick(View view) {
                
                // Labels keep the order of einstiegspunkte, so the dialog's item position can
                // index straight back into that list; the place is appended only when it is
                // non-null.
                List<String> orte = new ArrayList<String>();
                for (int i = 0; i < resort.einstiegspunkte.size(); i++) {
                    Einstiegspunkt epkt = resort.einstiegspunkte.get(i);
                    String name = LanguageHelper.getEinstiegspunktName(epkt);
                    String ort = LanguageHelper.getEinstiegspunktOrt(epkt);
                    
                    if (ort != null) name = name + ", " + ort;
                    
                    orte.add(name);
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(orte.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // i is the position of the chosen item, matching the entry point at the
                        // same index.
                        openBookingForEinstiegspunkt(resort.einstiegspunkte.get(i));
                    }
                }).setTitle(LanguageHelper.getLocalizedString(R.string.at_lift)).create().show();
            }
        });
	    
	    ActivityHelper.addValueRow(getActivity(), " ", unterkunftContent);
	}
	
	/**
	 * Builds a search URL from the entry point's latitude and longitude, sorted by distance, with
	 * a label joining language code, region id and "android", e.g. "de", 123 gives "de123android".
	 */
	private void openBookingForEinstiegspunkt(Einstiegspunkt ep) {
	    
	    String lang = LanguageHelper.getLocalizedString(R.string.lang_code);
	    String client = "android";
	    String bookingBaseURL = "http://www.booking.com/searchresults.html";
	    
	    String urlToOpen = bookingBaseURL + "?aid=YOUR_BOOKING_AFFILIATE_ID&latitude=" + ep.breitengrad + "&longitude=" + ep.laengengrad + "&label=" + lang + resort.region_id + client + "&order=distance";
	    
	    Log.d("booking.com", "URL: " + urlToOpen);

	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(urlToOpen));
	    // Started from the activity with ACTION_VIEW, so the browser or another URL handler opens
	    // the search.
	    getActivity().startActivity(i);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Relies on the view kept from onCreateView and on the header layout containing this label
		// as a RotatingTextView.
		RotatingTextView lblBreadcrumb = (RotatingTextView) view.findViewById(R.id.lblDetailHeaderBreadcrumb);
		lblBreadcrumb.stop();
	}
}
