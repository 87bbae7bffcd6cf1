/*
 * Supplies a ListView with the saved resort favourites plus a trailing add-favourite row. The list
 * is loaded from FavouriteHelper at construction, after a successful removal and on each
 * notifyDataSetChanged. getView reuses a recycled row when its layout fits the position. If a
 * favourite's cached breadcrumbs or locations are missing, it fills them from DataProvider and
 * writes them back through FavouriteHelper. It then sets the open-state icon and colours the name
 * by piste-plan availability. Breadcrumb views that rotate through several texts are collected as
 * rows are bound, so that stopTimers can stop all of them.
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
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.trans.ResortFavourite;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.detail.SkiresortDetailHeaderHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapterklasse für Listen von ResortFavourites.
 */
class ResortFavouritesListAdapter extends ArrayAdapter<Object>{
	
	private final Context mContext;
	private List<ResortFavourite> mResortFavs;
	/**
	 * Filled in getView with breadcrumb views that have more than one text. stopTimers stops
	 * these.
	 */
	List<RotatingTextView> bcViews = new ArrayList<RotatingTextView>();

	public ResortFavouritesListAdapter(Context context) {
		super(context, R.layout.cell_search_result_openstate);
		mResortFavs = FavouriteHelper.getInstance().loadResortFavourites();
		mContext = context;
	}

	@Override
	public int getCount() {
		return this.mResortFavs.size()+1;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns null for the add row and for any position beyond it.
		return position == this.mResortFavs.size() ? null : (position < this.mResortFavs.size() ? this.mResortFavs.get(position) : null );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout rowView = null;
		if(convertView instanceof LinearLayout)
			rowView = (LinearLayout) convertView;
		// A recycled add row has had lblLocations removed, so it cannot serve a favourite and a
		// new row is inflated. A recycled favourite row may be reused as the add row.
		if(rowView==null || (rowView.findViewById(R.id.lblLocations)==null && position != this.mResortFavs.size())) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = (LinearLayout) inflater.inflate(R.layout.cell_search_result_openstate, parent, false);
		}
		LinearLayout laySearchCellInnerLayout = (LinearLayout) rowView.findViewById(R.id.laySearchCellInnerLayout);
		TextView lblName = (TextView) rowView.findViewById(R.id.lblResortName);
		TextView lblLocations = (TextView) rowView.findViewById(R.id.lblLocations);
		int color = SkiresortApplication.getAppContext().getResources().getColor(R.color.result_list_textcolor);
		lblName.setTextColor(color);
		RotatingTextView lblBreadcrumb = (RotatingTextView) rowView.findViewById(R.id.lblBreadcrumb);
		
		if(position == this.mResortFavs.size()){
			String title = LanguageHelper.getLocalizedString(R.string.favs_add_fav);
			laySearchCellInnerLayout.removeView(lblBreadcrumb);
			laySearchCellInnerLayout.removeView(lblLocations);
			lblName.setText(title);
			
			// Id 1 marks the star icon. A recycled add row already has it, so the star is only
			// inserted when it is absent.
			ImageView iv = (ImageView) rowView.findViewById(1);
			if(iv==null) {
				iv = new ImageView(getContext());
				iv.setId(1);
				iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.favoriten_sternchen_gelb));
				rowView.addView(iv,0);
				ActivityHelper.setMargin(iv, 4, 8, 4, 8);
				ActivityHelper.setMargin(lblName, 0, 14, 0, 0);
			}
			
			// INVISIBLE hides the open-state icon on the add row but keeps its space in the
			// layout.
			ImageView statusImageView = (ImageView) rowView.findViewById(R.id.imgDetailHeaderRegionStatus);
			if(statusImageView!=null)
				statusImageView.setVisibility(View.INVISIBLE);
		} else if(position <= this.mResortFavs.size()) {
			ResortFavourite fav = this.mResortFavs.get(position);
			lblName.setText(fav.name);

			try {
				List<String> bcTexts = fav.bcTexts;
				String locations = fav.locations;

				// If either cached value is null, the resort is looked up by region_id. Its name,
				// breadcrumbs and locations are stored back, so later bindings use the cache. A
				// failed lookup throws SQLException, which the catch below handles.
				if(bcTexts==null || locations==null){
					// Fill in cached display data from the resort
					Resort r = DataProvider.getInstance().getResortById(fav.region_id);
					fav.name = LanguageHelper.getRegionName(r);
					fav.bcTexts = LanguageHelper.getBreadcrumbs(r);
					fav.locations = LanguageHelper.getLocations(r);
					FavouriteHelper.getInstance().updateResortFavourite(fav);
					lblName.setText(fav.name);
					
					bcTexts = fav.bcTexts;
					locations = fav.locations;
				}
				
				if(lblBreadcrumb!=null){
					lblBreadcrumb.setTextColor(color);
					lblBreadcrumb.setSingleLine(true);
					lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
					
					// Only breadcrumbs with more than one text are tracked for stopTimers, each
					// view once.
					if(bcTexts!=null && bcTexts.size()>1 && !bcViews.contains(lblBreadcrumb))
						bcViews.add(lblBreadcrumb);
					
					lblBreadcrumb.setTexts(bcTexts);
				}
				if(lblLocations!=null){
					lblLocations.setTextColor(color);
					lblLocations.setText(locations);
				}
				
				SkiresortDetailHeaderHelper.setStatusIcon(rowView,fav.region_offen,true);
				
				boolean offlinePlanAvailable = ResortHelper.getOfflinePistenplan(fav);
				
				// The name shows black when no plan file is set or an offline plan is available.
				// It shows red when a plan file is named but getOfflinePistenplan returns false.
				if(fav.pistPlanFileName==null || offlinePlanAvailable){
					lblName.setTextColor(SkiresortApplication.getAppContext().getResources().getColor(R.color.black));
				} else {
					lblName.setTextColor(SkiresortApplication.getAppContext().getResources().getColor(R.color.status_red));
				}
			} catch (SQLException e) {
				// On a database error the row's breadcrumb, locations and status are cleared.
				e.printStackTrace();
				if(lblBreadcrumb!=null) lblBreadcrumb.setTexts(null);
				if(lblLocations!=null) lblLocations.setText(null);
				SkiresortDetailHeaderHelper.setStatusIcon(rowView,(Boolean)null,true);
			}
		}
		
		return rowView;
	}

	public int getResortIdAtPos(int pos) {
		// Returns -1 for the add row or any out-of-range position. For example, pos equal to the
		// favourite count yields -1.
		return pos >= 0 && pos < mResortFavs.size() ? mResortFavs.get(pos).region_id : -1;
	}

	/**
	 * Matches by equals and removes by index from storage, then reloads the list. It returns false
	 * if the favourite is absent. Call notifyDataSetChanged to refresh the view.
	 */
	public boolean removeFavourite(ResortFavourite fav) {
		boolean result = false;

		int pos = this.mResortFavs.indexOf(fav);
		if (pos > -1) {
			FavouriteHelper.getInstance().removeResortFavourite(pos);
			this.mResortFavs = FavouriteHelper.getInstance().loadResortFavourites();
			result = true;
		}

		return result;
	}

	/**
	 * Stops rotation on every breadcrumb view collected so far, including views whose rows have
	 * since been recycled.
	 */
	public void stopTimers(){
		for(RotatingTextView rtv : this.bcViews)
			rtv.stop();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reloads before notifying so that count, items and resort ids reflect the stored
		// favourites.
		this.mResortFavs = FavouriteHelper.getInstance().loadResortFavourites();
		super.notifyDataSetChanged();
	}

}
