/*
 * Builds the webcams tab of a resort's detail screen: a header, then one row per livestream and at
 * most nine webcam rows, each with a thumbnail loaded through a shared ImageFetcher and a caption.
 * onCreateView resolves the resort, inflates the layout and sets thumbWidth and mImageWorker
 * before the row builders run, because both builders use them. Tapping a livestream loads its page
 * in a hidden WebView, then fetches the page on a worker thread to pull out the video address and
 * open SkiresortDetailLivestream, or opens SkiresortDetailPlanWebview if that fails.
 * mLivestreamCancelled and mProgressDialog are shared by the click handler, the dialog's cancel
 * listener, the worker thread and startVideo.
 */
package de.lornelor.skiresort.view.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Livestream;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.Webcam;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.common.gallery.ImageCache;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;
import de.lornelor.skiresort.view.common.gallery.ThumbnailClickListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SkiresortDetailFragmentWebcams extends Fragment {
	private static String TAG = SkiresortDetailFragmentWebcams.class.getSimpleName();
	/**
	 * Null when the fragment is built through the no-argument constructor, which Android uses when
	 * it recreates fragments; onCreateView then takes the resort from the hosting activity.
	 */
	public Resort resort = null;
	/**
	 * Root of the inflated layout; fillHeader, fillFragment and onDestroyView all look up children
	 * in it, so it must be set before any of them run.
	 */
	private View view; 
	/**
	 * Connecting dialog for a livestream lookup, created anew on each tap; the cancel listener,
	 * the worker's failure path and startVideo all hide it.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * A third of the screen width in pixels, e.g. 1080 gives 360; every row uses it as the
	 * thumbnail and progress bar width, and webcam rows also pass it as the requested image width.
	 */
	private int thumbWidth;
	/**
	 * Set when the user cancels the connecting dialog or the view is destroyed. It is checked so
	 * that a stream lookup finishing late opens neither the player nor the stream page.
	 */
	private volatile boolean mLivestreamCancelled; 
	/**
	 * Loads row thumbnails in the background, backed by the cache named images, with fade-in
	 * enabled.
	 */
	private ImageWorker mImageWorker;
	
	public SkiresortDetailFragmentWebcams() {
		super();
	}

	/**
	 * Lets the caller supply the resort up front so onCreateView does not have to ask the
	 * activity.
	 */
	public SkiresortDetailFragmentWebcams(Resort r) {
		setResort(r);
	}
	
	public void setResort(Resort r) {
		this.resort = r;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (resort == null) {
			// The cast assumes the host is a SkiresortDetailActivity; any other host throws
			// ClassCastException here.
			resort = ((SkiresortDetailActivity)getActivity()).getResort();
		}
		
		view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_skiresort_detail_webcams, null, false);
		
		int width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        thumbWidth = (int)(width/3f);

        // Must be created before fillFragment, since both row builders call loadImage on it.
        mImageWorker = new ImageFetcher(getActivity(), thumbWidth);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), "images"));
        mImageWorker.setImageFadeIn(true);
        
        fillHeader();
		fillFragment();

		return view;
	}
	
	private void fillHeader() {
		SkiresortDetailHeaderHelper.fillDefaultHeader(view, resort, LanguageHelper.getLocalizedString(R.string.detail_fragment_title_webcams));
	}
	
	/**
	 * Adds one livestream row to parent: a bild_mobile thumbnail with a progress bar handed to the
	 * loader, a caption that fills the remaining width, and a click handler that resolves and
	 * plays the stream.
	 */
	private void addLivestreamRow(final Livestream livestream, ViewGroup parent) {
		// add layout

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		ImageView iv = new ImageView(getActivity());
		iv.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT));
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ScaleType.CENTER_INSIDE);
		iv.setBackgroundColor(getActivity().getResources().getColor(R.color.white_half));
		ActivityHelper.setMargin(iv, 0, 4, 20, 0);
		ll.addView(iv);

		ProgressBar pv = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
		pv.setIndeterminate(true);
		pv.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT));
		ll.addView(pv);
		mImageWorker.loadImage(livestream.bild_mobile, iv, null, pv);

		TextView tv = new TextView(getActivity());
		tv.setText(LanguageHelper.getLiveStreamDescription(livestream));
		tv.setTextAppearance(getActivity(), R.style.infoValue);
		ll.addView(tv);
		// Weight 1 lets the caption take whatever width the thumbnail and progress bar leave.
		tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		ActivityHelper.setMargin(ll, 0, 0, 0, 10);
		
		int leftRightMargin = 0;
		ActivityHelper.setMargin(ll, leftRightMargin, 0, leftRightMargin, 0);

		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared on every tap so that a cancel from an earlier lookup does not block this
				// one.
				mLivestreamCancelled = false;
				// Kept for the lookup's thread: getActivity() is null once the fragment is detached.
				final Activity activity = getActivity();
				// From Honeycomb on, the stream address is resolved inside the app; older versions
				// hand the page URL to whatever app handles ACTION_VIEW.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// This WebView is never added to a visible parent; it only loads the stream
					// page, and the end of that load is what starts the worker thread.
					final WebView webview = new WebView(getActivity());
					webview.getSettings().setJavaScriptEnabled(true);
					WebViewClient anchorWebViewClient = new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							// Runs on a new thread because the HTTP request blocks.
							Runnable loader = new Runnable() {
								@Override
								public void run() {
									try {
										DefaultHttpClient httpclient = new DefaultHttpClient();
										// Fetches the same page again to read its raw source,
										// decoded as UTF-8 one character at a time.
										HttpResponse response = httpclient.execute(new HttpGet(livestream.stream));
										InputStream inputStream = response.getEntity().getContent();
										InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
										StringBuilder builder = new StringBuilder();
										//read response
										for (int value = reader.read(); value != -1; value = reader.read()) {
											builder.append((char) value);
										}
										reader.close();
										httpclient.getConnectionManager().shutdown();
										// Takes the text between the first 'file': " and the next
										// double quote, so a body containing 'file': "abc" yields
										// abc. If the marker is absent, the [1] index throws
										// ArrayIndexOutOfBoundsException, which ends up in the
										// catch block.
										final String streamUrl = builder.toString().split("'file': \\\"")[1].split("\\\"")[0];
										
										// Destroying the WebView and starting the player happen on
										// the UI thread, and the flag is read there, so a cancel
										// or onDestroyView during the request keeps the player
										// from opening.
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												webview.destroy();
												if (!mLivestreamCancelled) {
													startVideo(streamUrl);
												}
											}
										});

									} catch (Exception e) {
										// stream url could not be extracted, show the stream page instead
										Intent showWebViewIntent = new Intent(activity, SkiresortDetailPlanWebview.class);
	
										// Any failure in the request or the parsing falls back to
										// the stream page itself; the intent carries url but no
										// planUrl, so SkiresortDetailPlanWebview takes its page
										// branch with JavaScript on.
										Bundle bundle = new Bundle();
										bundle.putString("url", livestream.stream);
	
										bundle.putString("region_name", LanguageHelper.getRegionName(resort));
	
										showWebViewIntent.putExtras(bundle);
										if (!mLivestreamCancelled) {
											activity.startActivity(showWebViewIntent);
										}
	
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												webview.destroy();
												// Only the failure path hides the dialog here; on
												// success startVideo closes it.
												mProgressDialog.hide();
											}
										});
									}
								}
							};
							Thread thread = new Thread(loader);
							thread.start();
						}
					};
					// Cancelable with the back key: cancelling raises the flag, stops and destroys
					// the hidden WebView and hides the dialog, so a lookup still running finds the
					// flag set.
					mProgressDialog = ProgressDialog.show(getActivity(), "", LanguageHelper.getLocalizedString(R.string.livestream_connecting), true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							mLivestreamCancelled = true;
							webview.stopLoading();
							webview.destroy();
							mProgressDialog.hide();
						}
					});
					// Touches outside the dialog do not cancel it.
					mProgressDialog.setCanceledOnTouchOutside(false);
					// The client is attached before loadUrl so that onPageFinished is reported for
					// this load.
					webview.setWebViewClient(anchorWebViewClient);
					webview.loadUrl(livestream.stream);
					webview.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
				} else {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(livestream.stream));
					startActivity(myIntent);
				}
			}
		});
		parent.addView(ll);
	}
	
	/**
	 * Closes the connecting dialog and opens SkiresortDetailLivestream, which reads the url and
	 * region_name extras set here; it calls getActivity(), so it relies on the fragment still
	 * being attached.
	 */
	private void startVideo(String url) {
		mProgressDialog.hide();
		mProgressDialog.dismiss();
		Intent playerIntent = new Intent(getActivity(), SkiresortDetailLivestream.class);

		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("region_name", LanguageHelper.getRegionName(resort));

		playerIntent.putExtras(b);
		getActivity().startActivity(playerIntent);
	}
	
	/**
	 * Builds a webcam row laid out like a livestream row, but the thumbnail address comes from
	 * ResortHelper for thumbWidth, and clicks go to the gallery listener passed in.
	 */
	private void addWebcamRow(Webcam webcam, ViewGroup parent, ThumbnailClickListener galleryClickListener) {
		// add layout

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView iv = new ImageView(getActivity());
		iv.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT));
		iv.setAdjustViewBounds(true);
		iv.setBackgroundColor(getActivity().getResources().getColor(R.color.white_half));
		iv.setScaleType(ScaleType.CENTER_INSIDE);
		ActivityHelper.setMargin(iv, 0, 4, 20, 0);
		ll.addView(iv);

		ProgressBar pv = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
		pv.setIndeterminate(true);
		pv.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, LayoutParams.WRAP_CONTENT));
		ll.addView(pv);
		
		ActivityHelper.setMargin(ll, 0, 0, 0, 10);
		mImageWorker.loadImage(ResortHelper.getWebcamLinkForWebcam(resort, webcam, thumbWidth), iv, null, pv);
		TextView tv = new TextView(getActivity());
		
		tv.setText(LanguageHelper.getWebcamText(webcam));
		tv.setTextAppearance(getActivity(), R.style.infoValue);
		ll.addView(tv);
		tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		int leftRightMargin = 0;
		ActivityHelper.setMargin(ll, leftRightMargin, 0, leftRightMargin, 0);
		ll.setOnClickListener(galleryClickListener);
		parent.addView(ll);
	}
	
	/**
	 * Fills the content column: a livestream heading and rows if there are any, then a webcam
	 * heading and rows, then one trailing value row.
	 */
	private void fillFragment() {
		// general info
		LinearLayout webcamsContent = (LinearLayout)view.findViewById(R.id.detailWebcamsContent);
		int leftRightMargin = 0;

		// livestreams
		if (resort.livestreams != null && resort.livestreams.size() > 0) {
			// The heading gets an s appended when there is more than one entry, e.g. two
			// livestreams give the localized word plus s.
			ActivityHelper.setMargin(ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.livestream) + (resort.livestreams.size() > 1 ? "s" : ""), webcamsContent), leftRightMargin, 10, leftRightMargin, 0);
	
			for (Livestream livestream: resort.livestreams) {
				addLivestreamRow(livestream, webcamsContent);
			}
		}
		
		// webcams
		if (resort.webcams != null && resort.webcams.size() > 0) {
			ActivityHelper.setMargin(ActivityHelper.addKeyRow(getActivity(), "Webcam" + (resort.webcams.size() > 1 ? "s" : "") , webcamsContent), leftRightMargin, 10, leftRightMargin, 0);
			// i is the 1-based position passed to each row's listener; the break stops after nine
			// rows, so a resort with 12 webcams shows only the first 9.
			int i = 1;
			ArrayList<String> imageUrls = new ArrayList<String>();
			for (final Webcam webcam: resort.webcams) {
				if (i > 9) break;
				// Full-size addresses are requested with width 0 instead of thumbWidth; the same
				// list object is passed to each listener while it grows, and after the loop it
				// holds one URL per row shown.
				imageUrls.add(ResortHelper.getWebcamLinkForWebcam(resort, webcam, 0));
				addWebcamRow(webcam, webcamsContent, new ThumbnailClickListener(i, imageUrls, getActivity(), 
																				LanguageHelper.getRegionName(resort), 640));
				i++;
			}
		}
		
		// Appended even when both lists are empty, so the column always ends with a row holding a
		// single space.
		ActivityHelper.addValueRow(getActivity(), " ", webcamsContent);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mLivestreamCancelled = true;
		// Stops the breadcrumb label that fillDefaultHeader set up in this view.
		RotatingTextView lblBreadcrumb = (RotatingTextView)view.findViewById(R.id.lblDetailHeaderBreadcrumb);
        lblBreadcrumb.stop();
    }
}
