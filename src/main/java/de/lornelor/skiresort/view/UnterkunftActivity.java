/*
 * Shows the detail screen for one accommodation of a region. onCreate reads a region id and an
 * index from the intent extras, looks the record up through the DataProvider singleton, and hands
 * it to setupView, which builds the whole screen from that record. setupView fills the title and
 * teaser and loads a logo, a main image and up to three thumbnails through one shared ImageWorker
 * sized from the screen width. It then appends a website button, address, phone, fax and e-mail
 * rows and a star rating, and removes views whose data field is null. Menu choices other than the
 * imprint store a target in SkiresortApplication, return RESULT_OK and finish; onActivityResult
 * passes such a result from a child back the same way.
 */
package de.lornelor.skiresort.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.CryptoHelper;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Unterkunft;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;
import de.lornelor.skiresort.view.common.gallery.ThumbnailClickListener;

import java.util.ArrayList;

public class UnterkunftActivity extends SkiresortBaseActivity {

	/**
	 * Region id from the "region_id" extra; together with the "numIndex" extra it selects the
	 * record in onCreate.
	 */
	private int regionId;
	/**
	 * The record that every part of setupView reads; it is assigned once in onCreate, and its null
	 * fields decide which views stay on screen.
	 */
	private Unterkunft unterkunft;

	private ImageView logoImageView;
	private ImageView bildImageView;
	/**
	 * Thumbnail slots; each one is detached from its parent in setupView when the matching bild
	 * field is null.
	 */
	private ImageView bild2;
	private ImageView bild3;
	private ImageView bild4;

	private TextView titel;
	private TextView teaserTextView;
	private TextView distanceToResort;
	private LinearLayout unterkunftContent;

	/**
	 * Half the screen width in pixels, e.g. 1080 gives 540. This is the main image width, the
	 * logo's maximum width is half of it (270), and thumbnails are requested at a third of it
	 * (180).
	 */
	private int thumbWidth;
	/**
	 * One fetcher serves every image on the screen; onCreate creates it before setupView, which
	 * relies on it.
	 */
	private ImageWorker mImageWorker;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_EXIT results are handled. A RESULT_OK from such a child is forwarded and
		// this screen also finishes, so a menu choice made further down unwinds the whole chain;
		// any other result leaves the screen open.
		if (requestCode == Constants.REQUEST_EXIT) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK); // pass the result on to the caller
				finish();
			}
		}
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		int width = this.getResources().getDisplayMetrics().widthPixels;
		
		thumbWidth = (int) (width / 2.0f);
		// The fetcher must exist before setupView runs, because all image loads go through it.
		mImageWorker = new ImageFetcher(this, thumbWidth);
		mImageWorker.setImageFadeIn(true);

		// A missing key yields 0 from getInt, which is then used as the id or index.
		regionId = getIntent().getExtras().getInt("region_id");
		int numIndex = getIntent().getExtras().getInt("numIndex");

		try {
			// Any exception from the lookup or from setupView is printed and shown as an error. The
			// screen then stays with whatever content was set before the failure, possibly none.
			unterkunft = DataProvider.getInstance().getUnkerkunftById(regionId, numIndex);
			setupView();
		} catch (Exception e) {
			e.printStackTrace();
			ActivityHelper.showInfo(this, LanguageHelper.getLocalizedString(R.string.general_error));
		}
	}

	private void setupView() {
		// The layout has to be inflated first, because every findViewById below depends on it.
		setContentView(R.layout.activity_unterkunft);
		
		ActivityHelper.addSponsorLogo(this);
		
		logoImageView = (ImageView) findViewById(R.id.unterkunftLogoImageView);
		bildImageView = (ImageView) findViewById(R.id.unterkunftBildImageView);
		bild2 = (ImageView) findViewById(R.id.unterkunftBild2);
		bild3 = (ImageView) findViewById(R.id.unterkunftBild3);
		bild4 = (ImageView) findViewById(R.id.unterkunftBild4);

		titel = (TextView) findViewById(R.id.unterkunftTitel);
		teaserTextView = (TextView) findViewById(R.id.unterkunftTeaserTextView);
		distanceToResort = (TextView) findViewById(R.id.unterkunftDistanceToResortTextView);
		unterkunftContent = (LinearLayout) findViewById(R.id.unterkunftContent);

		titel.setText(LanguageHelper.getUnterkunftText(unterkunft));
		teaserTextView.setText(LanguageHelper.getUnterkunftTeaserText(unterkunft));
		// Scrolling plus a fixed height of 300 dp lets a long teaser scroll inside its box instead
		// of stretching the page.
		teaserTextView.setMovementMethod(new ScrollingMovementMethod());
		teaserTextView.setHeight(FormatHelper.dp2px(300));
		
		// --- Entfernung Resort-Unterkunft ---
		String distanceText = DataProvider.getInstance().distanceToResortForUnterkunft(unterkunft.entfernung);
		// The distance row is shown only when the provider returns text other than "No data";
		// otherwise it is hidden and also detached from its parent.
		if (distanceText != null && distanceText != "No data") {
			distanceToResort.setText(distanceText + " " + getResources().getString(R.string.unterkunft_to_resort));
		} else {
			distanceToResort.setVisibility(View.GONE);
			ViewGroup parentView = (ViewGroup) distanceToResort.getParent();
			parentView.removeView(distanceToResort);
		}
		
		// Used for the full-size gallery, which receives three times the screen width, e.g. 1080
		// becomes 3240.
		int width = this.getResources().getDisplayMetrics().widthPixels;

		// --- logo ---
		if (unterkunft._logo != null) {
			logoImageView.setAdjustViewBounds(true);
			logoImageView.setBackgroundColor(getResources().getColor(R.color.white_half));
			logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ActivityHelper.setMargin(logoImageView, 0, 4, 20, 0);
		    // No progress bar is passed here. Whether the logo loads or fails, its height is set
		    // to the measured height of the title block so both line up, and its width is capped
		    // at thumbWidth / 2.
		    mImageWorker.loadImage(unterkunft._logo, logoImageView, new ImageWorker.ImageWorkerObserver() {
				@Override
				public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
					LinearLayout titleContentLayout = (LinearLayout) findViewById(R.id.unterkunftTitleContent);
					receiverImageView.getLayoutParams().height = titleContentLayout.getMeasuredHeight();
					receiverImageView.setMaxWidth(thumbWidth / 2);
				}

				@Override
				public void imageFailed(ImageView receiverImageView) {
					LinearLayout titleContentLayout = (LinearLayout) findViewById(R.id.unterkunftTitleContent);
					receiverImageView.getLayoutParams().height = titleContentLayout.getMeasuredHeight();
					receiverImageView.setMaxWidth(thumbWidth / 2);
				}}, null);
		} else {
			// --- no logo, remove in layout ---
			logoImageView.setVisibility(View.GONE);
			// Without a logo the view is detached, so the title block gets the row to itself.
			ViewGroup parentView = (ViewGroup) logoImageView.getParent();
			parentView.removeView(logoImageView);
		}
	    
		
		
	    // --- main image ---		
		bildImageView.setLayoutParams(new LinearLayout.LayoutParams(thumbWidth, (int) (thumbWidth / 1.4)));
		bildImageView.setAdjustViewBounds(true);
		bildImageView.setBackgroundColor(getResources().getColor(R.color.white_half));
		bildImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ActivityHelper.setMargin(bildImageView, 0, 4, 20, 0);
		// Index 0 opens the gallery at the first entry of imagesOfUnterkunft.
		bildImageView.setOnClickListener(new ThumbnailClickListener(0, imagesOfUnterkunft(), this,
				LanguageHelper.getUnterkunftText(unterkunft), width * 3));
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.unterkunftBild1LL);
		// A small indeterminate spinner goes into the image's container and is handed to loadImage
		// together with the image.
		ProgressBar pv = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		pv.setIndeterminate(true);
		pv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(pv);
		
		// Requests image number 1 at the full thumbnail width.
		mImageWorker.loadImage(ResortHelper.getUnterkunftImageLink(unterkunft, thumbWidth, 1),
				bildImageView, new ImageWorker.ImageWorkerObserver() {
			@Override
			public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
				receiverImageView.getLayoutParams().height = (int) (thumbWidth / 1.4);
				receiverImageView.getLayoutParams().width = thumbWidth;
			}

			@Override
			public void imageFailed(ImageView receiverImageView) {
				// On failure the box becomes square, shows the offline image centered, and loses
				// its click listener, so no gallery opens for a missing picture.
				receiverImageView.getLayoutParams().height = thumbWidth;
				receiverImageView.getLayoutParams().width = thumbWidth;
				bildImageView.setImageDrawable(
						LanguageHelper.getWebcamOfflineImage());
				bildImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				bildImageView.setOnClickListener(null);
			}}, pv);

		// Thumbnails are handled in the order 4, 3, 2. The gallery start index is indexOf + 1;
		// e.g. with bild1 to bild4 all set, the list is [b1, b2, b3, b4], indexOf(bild4) is 3 and
		// the start index is 4.
		if (unterkunft.bild4 != null) {
			bild4.setBackgroundColor(getResources().getColor(R.color.white_half));
			bild4.setOnClickListener(new ThumbnailClickListener(imagesOfUnterkunft().indexOf(unterkunft.bild4) + 1, imagesOfUnterkunft(), this,
					LanguageHelper.getUnterkunftText(unterkunft), width * 3));
			
			LinearLayout l = (LinearLayout) findViewById(R.id.unterkunftBild4LL);
			ProgressBar v = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
			v.setIndeterminate(true);
			l.addView(v);
			
			// The thumbnail is requested at a third of thumbWidth as image number 4, and the
			// observer is given the main image view.
			mImageWorker.loadImage(ResortHelper.getUnterkunftImageLink(unterkunft, thumbWidth / 3, 4),
					bild4, new SmallImageObserver(bildImageView), v);
		} else {
			// --- no image, remove in layout ---
			bild4.setVisibility(View.GONE);
			        ViewGroup parentView = (ViewGroup) bild4.getParent();
			        parentView.removeView(bild4);
			    
			
		}
		
		// Same steps as for bild4, using image number 3 and its own container.
		if (unterkunft.bild3 != null) {
			bild3.setBackgroundColor(getResources().getColor(R.color.white_half));
			bild3.setOnClickListener(new ThumbnailClickListener(imagesOfUnterkunft().indexOf(unterkunft.bild3) + 1, imagesOfUnterkunft(), this,
					LanguageHelper.getUnterkunftText(unterkunft), width * 3));
			
			LinearLayout l = (LinearLayout) findViewById(R.id.unterkunftBild3LL);
			ProgressBar v = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
			v.setIndeterminate(true);
			l.addView(v);
			
			mImageWorker.loadImage(ResortHelper.getUnterkunftImageLink(unterkunft, thumbWidth / 3, 3),
					bild3, new SmallImageObserver(bildImageView), v);
		} else {
			// --- no image, remove in layout ---
			bild3.setVisibility(View.GONE);
			        ViewGroup parentView = (ViewGroup) bild3.getParent();
			        parentView.removeView(bild3);
			    
			
		}
		
		// Same steps as for bild4, using image number 2 and its own container.
		if (unterkunft.bild2 != null) {
			bild2.setBackgroundColor(getResources().getColor(R.color.white_half));
			bild2.setOnClickListener(new ThumbnailClickListener(imagesOfUnterkunft().indexOf(unterkunft.bild2) + 1, imagesOfUnterkunft(), this,
					LanguageHelper.getUnterkunftText(unterkunft), width * 3));
			
			LinearLayout l = (LinearLayout) findViewById(R.id.unterkunftBild2LL);
			ProgressBar v = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
			v.setIndeterminate(true);
			l.addView(v);
			
			mImageWorker.loadImage(ResortHelper.getUnterkunftImageLink(unterkunft, thumbWidth / 3, 2),
					bild2, new SmallImageObserver(bildImageView), v);
		} else {
			// --- no image, remove in layout ---
			bild2.setVisibility(View.GONE);
			        ViewGroup parentView = (ViewGroup) bild2.getParent();
			        parentView.removeView(bild2);
			    
			
		}

		// --- WWW-Seite Button ---
		if (unterkunft.www != null) {
			Button button = new Button(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FormatHelper.dp2px(150),
					FormatHelper.dp2px(50), 1.0f);
			button.setLayoutParams(lp);
			button.setBackgroundResource(R.drawable.button2_9patch);
			button.setPadding(10, 3, 10, 3);
			button.setText(R.string.to_website);
			button.setTextAppearance(this, R.style.btnText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWebsite();
				}
			});
			ActivityHelper.setMargin(button, 0, 15, 0, 0);
			((LinearLayout.LayoutParams) button.getLayoutParams()).weight = 1.0f;
			unterkunftContent.addView(button);
		}

		/***
		 * INFO
		 ****/
		// --- key: Adresse ---
		TextView tv;
		// These margins go to ActivityHelper.setMargin: key rows sit flush left with 10 on top,
		// value rows are indented by 40 with 2 on top.
		int leftRightMargin = 0, leftMarginValue = 40, topMarginKey = 10, topMarginValue = 2;
		// The address header is added only when adresse1, ort or plz is present; adresse2 on its
		// own produces no address block at all.
		if (unterkunft.adresse1 != null || unterkunft.ort != null || unterkunft.plz != null) {
			tv = ActivityHelper.addKeyRow(this,
					LanguageHelper.getLocalizedString(R.string.unterkunft_address), unterkunftContent, true);
			ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

			// --- value: Adresse ---
			if (unterkunft.adresse1 != null) {
				// Stored contact fields pass through CryptoHelper.decrypt before display; plz is
				// shown as stored.
				tv = ActivityHelper.addValueRow(this, CryptoHelper.decrypt(unterkunft.adresse1), unterkunftContent);
				ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
			}
			if (unterkunft.adresse2 != null) {
				tv = ActivityHelper.addValueRow(this, CryptoHelper.decrypt(unterkunft.adresse2), unterkunftContent);
				ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
			}
			if (unterkunft.ort != null || unterkunft.plz != null) {

				// With both present, one row is built as plz, a space, then the decrypted ort.
				if (unterkunft.ort != null && unterkunft.plz != null) {
					tv = ActivityHelper.addValueRow(this, unterkunft.plz + " "
							+ CryptoHelper.decrypt(unterkunft.ort), unterkunftContent);
					ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
				} else if (unterkunft.ort != null) {
					tv = ActivityHelper.addValueRow(this, CryptoHelper.decrypt(unterkunft.ort), unterkunftContent);
					ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
				} else {
					tv = ActivityHelper.addValueRow(this, unterkunft.plz, unterkunftContent);
					ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
				}
			}
		}
		// --- key: Tel ---
		if (unterkunft.tel != null) {
			tv = ActivityHelper.addKeyRow(this,
					LanguageHelper.getLocalizedString(R.string.unterkunft_telephone), unterkunftContent, true);
			ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

			// --- value: Tel ---
			tv = ActivityHelper.addValueRow(this, CryptoHelper.decrypt(unterkunft.tel), unterkunftContent);
			ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
			tv.setTextAppearance(this, R.style.infoValueLink);
			// The click decrypts tel again and opens the dialer; any exception is caught and the
			// click then does nothing.
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						callNumber(CryptoHelper.decrypt(unterkunft.tel));
					} catch (Exception e) {
					}
				}
			});
		}
		// --- key: FAX ---
		if (unterkunft.fax != null) {
			tv = ActivityHelper.addKeyRow(this,
					LanguageHelper.getLocalizedString(R.string.unterkunft_fax), unterkunftContent, true);
			ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

			// --- value: FAX ---
			tv = ActivityHelper.addValueRow(this, CryptoHelper.decrypt(unterkunft.fax), unterkunftContent);
			ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
		}
		// --- key: Email ---
		if (unterkunft.email != null) {
			tv = ActivityHelper.addKeyRow(this, LanguageHelper.getLocalizedString(R.string.unterkunft_email),
					unterkunftContent, true);
			ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

			// --- value: Email ---
			tv = ActivityHelper.addValueRow(this, CryptoHelper.decrypt(unterkunft.email), unterkunftContent);
			ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
			tv.setTextAppearance(this, R.style.infoValueLink);
			// Opens the mail chooser addressed to this record's e-mail.
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendEmail();
				}
			});
		}

		// A divider and a single-space row add spacing between the contact block and the star
		// rating.
		View view = ActivityHelper.addDividerRow(this, unterkunftContent);
		ActivityHelper.setMargin(view, leftRightMargin, topMarginKey, leftRightMargin, 0);
		ActivityHelper.addValueRow(this, " ", unterkunftContent);
			
		// --- STARS ---
		if (unterkunft.sterne != null && !unterkunft.sterne.equals("k.A.")) {
			int rate = 0;
			boolean containsS = false;
			// With an S, only the first character is parsed as the count, e.g. "4S" gives four
			// stars followed by an "s" label; otherwise the whole string is parsed, e.g. "3" gives
			// three. A non-numeric value throws, and the catch in onCreate then shows the error.
			if (unterkunft.sterne.contains("S")) {
				containsS = true;
				rate = Integer.parseInt(new Character(unterkunft.sterne.charAt(0)).toString());
			} else {
				rate = Integer.parseInt(unterkunft.sterne);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;

			LinearLayout ratingStarLayout = (LinearLayout) findViewById(R.id.starsLayout);

			// Adds one blue star image per rating point, all sharing the same vertically centered
			// layout params.
			for (int i = rate; i > 0; i--) {
				ImageView star = new ImageView(this);
				star.setImageResource(R.drawable.rating_star_blue);
				star.setLayoutParams(layoutParams);
				ratingStarLayout.addView(star);
			}

			if (containsS) {
				TextView tView = new TextView(this);
				tView.setText("s");
				tView.setTextAppearance(this, R.style.infoKey);
				tView.setLayoutParams(layoutParams);
				ratingStarLayout.addView(tView);
			}
		}
	}

	/**
	 * Collects the non-null values of bild1 through bild10 in field order. That order defines the
	 * gallery indices used by the click listeners, and the list is empty when no image is set.
	 */
	private ArrayList<String> imagesOfUnterkunft() {
		ArrayList<String> imageUrls = new ArrayList<String>();

		if (unterkunft.bild1 != null) {
			imageUrls.add(unterkunft.bild1);
		}
		if (unterkunft.bild2 != null) {
			imageUrls.add(unterkunft.bild2);
		}
		if (unterkunft.bild3 != null) {
			imageUrls.add(unterkunft.bild3);
		}
		if (unterkunft.bild4 != null) {
			imageUrls.add(unterkunft.bild4);
		}
		if (unterkunft.bild5 != null) {
			imageUrls.add(unterkunft.bild5);
		}
		if (unterkunft.bild6 != null) {
			imageUrls.add(unterkunft.bild6);
		}
		if (unterkunft.bild7 != null) {
			imageUrls.add(unterkunft.bild7);
		}
		if (unterkunft.bild8 != null) {
			imageUrls.add(unterkunft.bild8);
		}
		if (unterkunft.bild9 != null) {
			imageUrls.add(unterkunft.bild9);
		}
		if (unterkunft.bild10 != null) {
			imageUrls.add(unterkunft.bild10);
		}
		return imageUrls;
	}

	/**
	 * Builds a plain-text ACTION_SEND with a localized subject and the decrypted address as a
	 * one-element EXTRA_EMAIL array, and shows it through a chooser.
	 */
	private void sendEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String[] recipients = { CryptoHelper.decrypt(unterkunft.email) };
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				LanguageHelper.getLocalizedString(R.string.unterkunft_email_subject));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

		emailIntent.setType("text/plain");
		startActivity(Intent.createChooser(emailIntent,
				LanguageHelper.getLocalizedString(R.string.send_mail)));
	}

	private void openWebsite() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		if (unterkunft.www_ad != null) {
			i.setData(Uri.parse("http://" + unterkunft.www_ad));
		} else {
			i.setData(Uri.parse(CryptoHelper.decrypt(unterkunft.www)));
		}
		this.startActivity(i);
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
	 */
	private void callNumber(String number) {
		String url = "tel:" + number;
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		this.startActivity(intent);
	}
       
	// --- Menu ---

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Every item of default_menu is handled in onOptionsItemSelected below.
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		// Imprint opens on top of this screen. Search, favourites, tips and shake-it each record
		// their target in the static gotoFunction, set RESULT_OK and finish, so callers unwind
		// through onActivityResult. Any other item goes to the base class.
		switch (item.getItemId()) {

		case R.id.menu_imprint:
			Intent showImpressumIntent = new Intent(this, ImpressumActivity.class);
			this.startActivity(showImpressumIntent);
			retValue = true;
			break;
			
		case R.id.menu_search:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SEARCH;
			setResult(RESULT_OK);
			finish();
			retValue = true;
			break;

		case R.id.menu_favs:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_FAVS;
			setResult(RESULT_OK);
			finish();
			retValue = true;
			break;
		case R.id.menu_tipps:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_TIPPS;
			setResult(RESULT_OK);
			finish();
			retValue = true;
			break;
		case R.id.menu_shake_it:
			SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SHAKEIT;
			setResult(RESULT_OK);
			finish();
			retValue = true;
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
}
