/*
 * Shows a resort's test-report page. When the view is created, the fragment takes the resort from
 * its constructor or, failing that, from the hosting detail activity, and inflates a layout one
 * screen wide. It then fills the shared header and an overall star rating, and appends one star
 * row per test criterion followed by a button that opens the report in a browser. Criterion scores
 * are read by reflection from numbered Resort fields, so the loop range and the field names must
 * stay in step. onDestroyView stops the header's rotating breadcrumb through the view kept from
 * onCreateView.
 */
package de.lornelor.skiresort.view.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.RatingStarsImageView;
import de.lornelor.skiresort.view.common.RotatingTextView;

import java.lang.reflect.Field;

public class SkiresortDetailFragmentTestReport extends Fragment {
	/**
	 * Public, so it can also be assigned directly; if it is still null when the view is built, it
	 * is fetched from SkiresortDetailActivity.
	 */
	public Resort resort = null;
	private View view;
	
	public SkiresortDetailFragmentTestReport() {
	}

	/**
	 * Android recreates fragments through the no-argument constructor, so a resort passed here is
	 * lost on recreation and the activity fallback in onCreateView takes over.
	 */
	public SkiresortDetailFragmentTestReport(Resort r) {
		setResort(r);
	}
	
	public void setResort(Resort resort) {
		this.resort = resort;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast ties this fragment to SkiresortDetailActivity unless setResort was called
		// before the view is created.
		if (resort == null) {
			resort = ((SkiresortDetailActivity)getActivity()).getResort();
		}
		
		// The layout is inflated without a parent, so its layout params are set by hand below,
		// pinning the page to exactly one screen width.
		this.view = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_skiresort_detail_testreport, null, false);
		int width = getResources().getDisplayMetrics().widthPixels;
		view.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
		
		// Both fill steps look up children of view, so they must run after it is assigned.
		fillHeader();
		fillFragment();
		
		return view;
	}

	private void fillHeader() {
		SkiresortDetailHeaderHelper.fillDefaultHeader(view, resort, LanguageHelper.getLocalizedString(R.string.detail_fragment_title_testreport));

		RatingStarsImageView rating = (RatingStarsImageView)view.findViewById(R.id.imgDetailTestreportHeaderRating);
	    rating.setScore(resort.test_ges);

	    TextView tv = (TextView)view.findViewById(R.id.lblDetailTestreportHeaderRating);
	    // The overall score, formatted with one decimal place, replaces the "§1" placeholder in
	    // the localized label.
	    tv.setText(LanguageHelper.getLocalizedString(R.string.snow_report_test_report_overall).replaceAll("§1", FormatHelper.formatNumber(resort.test_ges, 1, 1)));
	}

	/**
	 * Adds a divider, then a horizontal row: the title on the left and a star view showing the
	 * score at its natural width on the right.
	 */
	private void addRow(String title, float score, ViewGroup parent) {
		View divider = ActivityHelper.addDividerRow(getActivity(), parent);
		ActivityHelper.setMargin(divider, 0, 8, 0, 0);

		LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv = new TextView(getActivity());
        tv.setText(title);
    	tv.setTextAppearance(getActivity(), R.style.infoKey);
    	ll.addView(tv);
  		// Weight 1 lets the title take whatever width the stars leave; params set after addView
  		// still take effect.
  		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        
	    RatingStarsImageView rating = new RatingStarsImageView(getActivity());
	    rating.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    rating.setScore(score);
        ll.addView(rating);

  	  	ActivityHelper.setMargin(ll, 0, 8, 0, 0);
	    parent.addView(ll);
	}

	private void fillFragment() {
		LinearLayout testReportContent = (LinearLayout)view.findViewById(R.id.detailTestreportContent);

	    TextView tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_test_report_intro), testReportContent, true);
	    tv.setTextAppearance(getActivity(), R.style.infoValue);
  	  	ActivityHelper.setMargin(tv, 0, 10, 0, 10);

	    // Builds criteria 1 to 18; the title key is "Testkriterium" plus i and the field name is
	    // zero-padded to two digits, e.g. i=7 gives "test_07" and i=12 gives "test_12".
	    for (int i=1; i<=18; i++) {
	    	String title = LanguageHelper.getLocalizedString("Testkriterium"+i);
	    	try {
	    		String fieldName = "test_" + (i < 10 ? "0" : "") + i;
				// A missing field or a value that can't be read as float throws; the exception is
				// printed and only that criterion's row is skipped.
				Field field = Resort.class.getDeclaredField(fieldName);
				if (field != null) {
					float score = field.getFloat(resort);
					addRow(title, score, testReportContent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
		
	    Button button = new Button(getActivity());
	    // Full width and 50 dp high, converted to pixels for the current screen density.
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, FormatHelper.dp2px(50), 1f);
	    button.setLayoutParams(lp);
	    button.setBackgroundResource(R.drawable.button2_9patch);
	    button.setPadding(3, 3, 3, 3);
	    button.setText(R.string.testreport_link_button);
	    button.setTextAppearance(getActivity(), R.style.btnText);
	    button.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Link to the test report page: resort link plus localized suffix
	        	String uri = LanguageHelper.getSkiresortLink(resort).trim() + LanguageHelper.getLocalizedString(R.string.testreport_link_suffix).trim();
	        	// ACTION_VIEW hands the URL to whichever app handles it; if none does,
	        	// startActivity throws ActivityNotFoundException.
	        	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	        	startActivity(launchBrowser);
	        }
	    });
	    ActivityHelper.setMargin(button, 0, 10, 0, 10);
	    ((LinearLayout.LayoutParams)button.getLayoutParams()).weight = 1f;
		// Order below: divider, button, divider, then a row holding only a space at the bottom.
		ActivityHelper.setMargin(ActivityHelper.addDividerRow(getActivity(), testReportContent), 0, 10, 0, 0);
	    testReportContent.addView(button);
	    ActivityHelper.addDividerRow(getActivity(), testReportContent);
	    ActivityHelper.addValueRow(getActivity(), " ", testReportContent);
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
