/*
 * Adapter that renders each resort as a row with its name, locations and a breadcrumb line, all in
 * the result-list colour. Breadcrumb views that have more than one text to rotate are collected,
 * so stopTimers can stop them when the list is replaced or left.
 */
package de.lornelor.skiresort.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.RotatingTextView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<Resort> 
{
	protected final Context context;
	/**
	 * Rotating breadcrumb views handed out by getView; each is kept only once.
	 */
	protected List<RotatingTextView> bcViews;

	public SearchResultAdapter(Context context, List<Resort> values) {
		super(context, R.layout.cell_search_result, values);
		this.context = context;
		bcViews = new ArrayList<RotatingTextView>();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		// A recycled row is reused, and only a missing one is inflated.
		if(rowView == null){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.cell_search_result, parent,
					false);
		}
		
		Resort r = getItem(position);

		TextView lblName = (TextView) rowView.findViewById(R.id.lblResortName);
		TextView lblLocations = (TextView) rowView.findViewById(R.id.lblLocations);
		lblName.setText(LanguageHelper.getRegionName(r));

		RotatingTextView lblBreadcrumb = (RotatingTextView) rowView.findViewById(R.id.lblBreadcrumb);
		lblBreadcrumb.setSingleLine(true);
		// Truncating at the start keeps the end of a long breadcrumb visible.
		lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
		List<String> bcTexts = LanguageHelper.getBreadcrumbs(r);
		lblBreadcrumb.setTexts(bcTexts);

		// Only views that rotate, with more than one text, need stopping later. A recycled row's
		// view is kept once.
		if(bcTexts != null && bcTexts.size() > 1 && !bcViews.contains(lblBreadcrumb))
			bcViews.add(lblBreadcrumb);

		lblLocations.setText(LanguageHelper.getLocations(r));

		// The colour is read from the application context on every call and applied to all three
		// labels.
		int color = SkiresortApplication.getAppContext().getResources().getColor(R.color.result_list_textcolor);
		lblName.setTextColor(color);
		lblBreadcrumb.setTextColor(color);
		lblLocations.setTextColor(color);
		
		return rowView;
	}
	
	/**
	 * Stops every collected breadcrumb view.
	 */
	public void stopTimers(){
		for(RotatingTextView rtv : bcViews)
			rtv.stop();
	}
}
