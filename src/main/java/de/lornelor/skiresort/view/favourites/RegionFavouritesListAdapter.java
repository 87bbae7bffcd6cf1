/*
 * Supplies a ListView with the saved region favourites, followed by one extra row that offers to
 * add a favourite. The favourites come from FavouriteHelper when the adapter is built, and again
 * after each successful removal and on every notifyDataSetChanged. This means count and positions
 * follow the stored list, not ArrayAdapter's own item list. getView inflates a new row every time
 * and fills it either as the trailing add row or as a favourite row. A favourite row shows its
 * list type as the breadcrumb and the last breadcrumb segment as its name.
 */
package de.lornelor.skiresort.view.favourites;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.trans.RegionFavourite;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

import java.util.ArrayList;
import java.util.List;

/** Adapterklasse für Listen von RegionFavourites (auf der Suchseite) */

/**
 * Adapter for a region Favourites List (at Search Page)
 * 
 */
class RegionFavouritesListAdapter extends ArrayAdapter<Object>{
	
	private final Context mContext;
	/**
	 * The cached favourites list. It is replaced as a whole on each reload, so positions always
	 * match the last loaded state.
	 */
	private List<RegionFavourite> mRegionFavs;

	public RegionFavouritesListAdapter(Context context) {
		super(context, R.layout.cell_search_result);
		mRegionFavs = FavouriteHelper.getInstance().loadRegionFavourites();
		mContext = context;
	}

	@Override
	public int getCount() {
		// One more than the number of favourites, so the last position is the add row. With no
		// favourites the count is 1.
		return this.mRegionFavs.size()+1;
	}
	
	@Override
	public Object getItem(int position) {
		// The trailing add row has no data item. For example, with 3 favourites, position 3
		// returns null.
		return position == this.mRegionFavs.size() ? null : this.mRegionFavs.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so views removed from one row below never carry over into
		// another row.
		LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.cell_search_result, parent, false);
		LinearLayout laySearchCellInnerLayout = (LinearLayout) rowView.findViewById(R.id.laySearchCellInnerLayout);
		TextView lblName = (TextView) rowView.findViewById(R.id.lblResortName);
		TextView lblLocations = (TextView) rowView.findViewById(R.id.lblLocations);
		int color = SkiresortApplication.getAppContext().getResources().getColor(R.color.result_list_textcolor);
		lblName.setTextColor(color);
		RotatingTextView lblBreadcrumb = (RotatingTextView) rowView.findViewById(R.id.lblBreadcrumb);
		lblBreadcrumb.setSingleLine(true);
		lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
		lblBreadcrumb.setTextColor(color);
		lblLocations.setTextColor(color);
		if(position == this.mRegionFavs.size()){
			String title = LanguageHelper.getLocalizedString(R.string.favs_add_fav);
			laySearchCellInnerLayout.removeView(lblBreadcrumb);
			laySearchCellInnerLayout.removeView(lblLocations);
			lblName.setText(title);
			
			// Id 1 marks the star icon added here, so the lookup keeps the star from being
			// inserted twice into the same row.
			ImageView iv = (ImageView) rowView.findViewById(1);
			if(iv==null) {
				iv = new ImageView(getContext());
				iv.setId(1);
				iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.favoriten_sternchen_gelb));
				rowView.addView(iv,0);
				ActivityHelper.setMargin(iv, 4, 8, 4, 8);
				ActivityHelper.setMargin(lblName, 0, 14, 0, 0);
			}
		} else {
			RegionFavourite fav = this.mRegionFavs.get(position);
			
			lblBreadcrumb.setSingleLine(true);
			lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
			
			List<String> bcTexts = new ArrayList<String>();
			// listType is used as an ordinal into Listtype.values(), so a stored value outside
			// that range throws ArrayIndexOutOfBoundsException.
			HierarchicalAreaSearchDetailActivity.Listtype type = HierarchicalAreaSearchDetailActivity.Listtype.values()[fav.listType];
			switch(type){
			// The literal "(§1)" placeholder is removed from the localized label and the rest is
			// trimmed.
			case lt_all: bcTexts.add(LanguageHelper.getLocalizedString(R.string.areasearch_allskiregion).replaceAll("\\(§1\\)", "").trim()); break;
			case lt_best: bcTexts.add(LanguageHelper.getLocalizedString(R.string.areasearch_bestskiregion).replaceAll("\\(§1\\)", "").trim()); break;
			case lt_snow: bcTexts.add(LanguageHelper.getLocalizedString(R.string.areasearch_snowreport).replaceAll("\\(§1\\)", "").trim()); break;
			case lt_weather: bcTexts.add(LanguageHelper.getLocalizedString(R.string.areasearch_weatherreport).replaceAll("\\(§1\\)", "").trim()); break;
			// Any other list type leaves the breadcrumb with an empty text list.
			default: break;
			}
			lblBreadcrumb.setTexts(bcTexts);
			
			laySearchCellInnerLayout.removeView(lblLocations);
			
			// Only the last " > " segment of breadcrumb_de becomes the name. For example, "Europe
			// > Austria > Tyrol" shows "Tyrol".
			String[] parts = fav.breadcrumb_de.split(" > ");
			String bcText = parts[parts.length-1];
			// An empty breadcrumb splits into one empty string, so the name falls back to the
			// localized worldwide label.
			if(bcText == null || bcText.trim().length() == 0)
				bcText = LanguageHelper.getLocalizedString(R.string.worldwide);
			lblName.setText(bcText);
		}
		
		return rowView;
	}
	
	/**
	 * Finds the favourite by equals in the cached list, removes that index from storage and
	 * reloads. It returns false if the favourite is not found. The view only refreshes once
	 * notifyDataSetChanged is called.
	 */
	public boolean removeFavourite(RegionFavourite fav) {
		boolean result = false;

		int pos = this.mRegionFavs.indexOf(fav);
		if (pos > -1) {
			FavouriteHelper.getInstance().removeRegionFavourite(pos);
			this.mRegionFavs = FavouriteHelper.getInstance().loadRegionFavourites();
			result = true;
		}

		return result;
	}

	@Override
	public void notifyDataSetChanged() {
		// Reloading before notifying makes the following getCount and getView calls see the stored
		// list.
		this.mRegionFavs = FavouriteHelper.getInstance().loadRegionFavourites();
		super.notifyDataSetChanged();
	}

}
