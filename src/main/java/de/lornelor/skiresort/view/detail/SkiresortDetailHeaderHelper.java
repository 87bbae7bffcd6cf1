/*
 * Fills the shared header of the resort detail screens from a Resort: the title, a status icon,
 * the resort name, a rotating breadcrumb, and optional height and locations rows. Every method is
 * static and looks up fixed view ids in the root passed in. The status icon, height and locations
 * parts are skipped when their views are missing from the layout, while the title, name and
 * breadcrumb views must be present.
 */
package de.lornelor.skiresort.view.detail;

import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.RotatingTextView;

/**
 * Static class for fill the header of a SkiresortDetailFragment
 *
 */
public class SkiresortDetailHeaderHelper {
	public static void setTitle(View view, String title) {
		TextView lblTitle = (TextView)view.findViewById(R.id.lblDetailHeaderTitle);
		lblTitle.setText(title);
	}
	
	/**
	 * Maps the three-state flag to an icon: null shows skiresort_undefined, or hides the icon when
	 * hideIfEmpty is set; true shows skiresort_offen; false shows skiresort_geschlossen.
	 */
	public static void setStatusIcon(View view, Boolean region_offen, boolean hideIfEmpty) {
        ImageView statusImageView = (ImageView) view.findViewById(R.id.imgDetailHeaderRegionStatus);
        if (statusImageView != null) { // only if resource available
            // Made visible first so an icon hidden by an earlier call on the same view comes back.
            statusImageView.setVisibility(View.VISIBLE);
            if (region_offen == null) {
                if (hideIfEmpty) {
                    statusImageView.setVisibility(View.INVISIBLE);
                } else {
                    statusImageView.setImageResource(R.drawable.skiresort_undefined);
                }
            } else if (region_offen) {
                statusImageView.setImageResource(R.drawable.skiresort_offen);
            } else {
                statusImageView.setImageResource(R.drawable.skiresort_geschlossen);
            }
        }
	}
	
	/**
	 * A null resort leaves the icon as it was.
	 */
	public static void setStatusIcon(View view, Resort resort, boolean hideIfEmpty) {
		if (resort != null) {
			setStatusIcon(view, resort.region_offen, hideIfEmpty);
		}
	}
	
	/**
	 * Never hides the icon; a resort with no status shows the undefined drawable.
	 */
	public static void setStatusIcon(View view, Resort resort) {
		setStatusIcon(view, resort, false);
	}
	
	public static void fillDefaultHeader(View view, Resort resort, String title) {
		setTitle(view, title);
		setStatusIcon(view, resort);
		
		// resort name
		TextView lblResortName = (TextView)view.findViewById(R.id.lblDetailHeaderResortName);
		lblResortName.setText(LanguageHelper.getRegionName(resort));
		
		// breadcrumb
		RotatingTextView lblBreadcrumb = (RotatingTextView)view.findViewById(R.id.lblDetailHeaderBreadcrumb);
		lblBreadcrumb.setSingleLine(true);
		// Truncating at the start keeps the end of a long breadcrumb visible.
		lblBreadcrumb.setEllipsize(TruncateAt.START);
	    lblBreadcrumb.setTexts(LanguageHelper.getBreadcrumbs(resort));

	    // height
	    TextView lblHeightKey = (TextView)view.findViewById(R.id.lblDetailHeaderHeightKey);
	    if (lblHeightKey != null) { // layout may not show the resort height
    	    TextView lblHeightValue = (TextView)view.findViewById(R.id.lblDetailHeaderHeightValue);
    		// The row is shown only when both bounds are positive, and hoehediff is read from the
    		// resort rather than computed here; e.g. 800, 2000 and 1200 give 800 m - 2000 m, then
    		// the localized difference word and 1200 m in parentheses, with numbers as
    		// FormatHelper renders them.
    		if (resort.hoehemin > 0 && resort.hoehemax > 0) {
    			lblHeightKey.setText(LanguageHelper.getLocalizedString(R.string.height));
    			String heightString = FormatHelper.formatNumber(resort.hoehemin, 0, 0) + " m" +
    								  " - " + FormatHelper.formatNumber(resort.hoehemax, 0, 0) + " m" +
    								  " (" + LanguageHelper.getLocalizedString(R.string.difference) + " " + FormatHelper.formatNumber(resort.hoehediff, 0, 0) + " m" + ")";
    			lblHeightValue.setText(heightString);
                lblHeightValue.setSingleLine(true);
                lblHeightValue.setEllipsize(TruncateAt.MARQUEE);
    		} else {
    			// Both labels are cleared so a header reused for another resort keeps no stale
    			// height.
    			lblHeightKey.setText("");
    			lblHeightValue.setText("");
    		}
	    }
	    
	    TextView lblLocationsKey = (TextView)view.findViewById(R.id.lblDetailHeaderLocationsKey);
	    if (lblLocationsKey != null) { // layout may omit the key label
    	    TextView lblLocationsValue = (TextView)view.findViewById(R.id.lblDetailHeaderLocationsValue);
    	    String loc = LanguageHelper.getLocations(resort);
    		if (loc !=null && loc.length() > 0) {
    			lblLocationsKey.setText(LanguageHelper.getLocalizedString(R.string.locations));
    			lblLocationsValue.setText(loc);
    		} else {
    			lblLocationsKey.setText("");
    			lblLocationsValue.setText("");
    		}
            // Selecting the value label is what lets a marquee-ellipsized TextView scroll, since a
            // marquee only runs while the view is selected.
            lblLocationsValue.setSelected(true);		
	    }
	}
}
