/*
 * Shows the user's favourite resorts and regions in one sectioned list and lets them open, delete
 * and add favourites. Two section adapters feed a SectionedListAdapter. A long press on a
 * favourite asks to remove it. A tap opens resort details, offering a sync first when the piste
 * plan is not stored offline, or opens a region list. A tap on the row after each section starts a
 * search activity. onActivityResult takes the chosen resort or breadcrumb, adds it through
 * FavouriteHelper and refreshes the combined list.
 */
package de.lornelor.skiresort.view.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.FavouriteHelper.FavouriteHelperResult;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.trans.RegionFavourite;
import de.lornelor.skiresort.model.trans.ResortFavourite;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.SectionedListAdapter;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FavouritesActivity  extends Fragment {
	
	
	/* **********************************************************************
	* The global resources
	********************************************************************** */
	
	// The view
	private View mView;
	
	// The list
	private ListView mListView;
	
	// The list adapter
	private SectionedListAdapter mListAdapter;
	/**
	 * Each backs one section of mListAdapter; their counts are also used to find the add rows that
	 * follow each section.
	 */
	private ResortFavouritesListAdapter mResortsAdapter;
	private RegionFavouritesListAdapter mRegionsAdapter;
	
	// Progress dialog
	private ProgressDialog mProgressDialog;


	/* **********************************************************************
	* The global methods
	********************************************************************** */

	// The main initialization
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The View
		mView = inflater.inflate(R.layout.activity_favourites, container, false);
		
		// The list view
		mListView = (ListView)mView.findViewById(R.id.lvFavouritesList);
		
		// The list view adapter
		mListAdapter = new SectionedListAdapter(getActivity());
		mListView.setAdapter(mListAdapter);
		
		// Resort and region adapters
		mResortsAdapter = new ResortFavouritesListAdapter(getActivity());
		mRegionsAdapter = new RegionFavouritesListAdapter(getActivity());
		
		// The resort section comes first and the region section second; the position arithmetic in
		// the click listener depends on this order.
		mListAdapter.addSection(LanguageHelper.getLocalizedString(R.string.favs_section_header_resorts), mResortsAdapter);
		mListAdapter.addSection(LanguageHelper.getLocalizedString(R.string.favs_section_header_regions), mRegionsAdapter);
		
		// The long press click listener
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long l) {
				// pos is a position in the combined list; getItem resolves it through the
				// sections, so header and add rows do not yield a favourite.
				final Object item = mListAdapter.getItem(pos);
				
				// Only real favourites can be deleted; other rows take the long press without a
				// dialog.
				if ((item != null && item instanceof ResortFavourite) || (item instanceof RegionFavourite)) {
					// Show alert
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(LanguageHelper.getLocalizedString(R.string.fav_confirm_deletion))
						.setCancelable(false)
						.setPositiveButton(LanguageHelper.getLocalizedString(R.string.yes), new DialogInterface.OnClickListener() {
	           			   public void onClick(DialogInterface dialog, int id) {
	           				   boolean success = false;
	           				   if (item instanceof ResortFavourite) {
	           					   success = mResortsAdapter.removeFavourite((ResortFavourite)item);
	           					   // The combined adapter is notified only when removal succeeded,
	           					   // so the shown list follows the section adapters.
	           					   if (success) mListAdapter.notifyDataSetChanged();
	           				   } else if (item instanceof RegionFavourite) {
	           					   success = mRegionsAdapter.removeFavourite((RegionFavourite)item);
	           					   if (success) mListAdapter.notifyDataSetChanged();
	           				   }
	           			   }
						})
						.setNegativeButton(LanguageHelper.getLocalizedString(R.string.no), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						
					AlertDialog alert = builder.create();
					alert.show();
				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
        	
		});
		
		// The item click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long l) {
        		final Object item = mListAdapter.getItem(pos);
        		if (item != null && item instanceof ResortFavourite) {
        			final ResortFavourite fav = (ResortFavourite)item;
        			
        			// A resort with a piste plan file that getOfflinePistenplan reports as
        			// unavailable counts as incomplete; the user either queues its region_id for
        			// sync or views the details anyway.
        			if (fav.pistPlanFileName != null && !ResortHelper.getOfflinePistenplan(fav)) {
        				// Show alert
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(LanguageHelper.getLocalizedString(R.string.incomplete_favorite_msg))
							.setCancelable(false)
							.setPositiveButton(LanguageHelper.getLocalizedString(R.string.incomplete_favorite_btn_load), new DialogInterface.OnClickListener() {
		           			   public void onClick(DialogInterface dialog, int id) {
		           				   FavouriteHelper.getInstance().addResortForSync(fav.region_id);
		           			   }
							})
							.setNegativeButton(LanguageHelper.getLocalizedString(R.string.incomplete_favorite_btn_view), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
									showResortDetails(fav.region_id);
								}
							});
							
						AlertDialog alert = builder.create();
						alert.show();
        			} else {
        				showResortDetails(fav.region_id);
        			}
        		} else if (item != null && item instanceof RegionFavourite) {
        			RegionFavourite fav = (RegionFavourite)item;
					Intent intent = new Intent(getActivity(), HierarchicalAreaSearchDetailActivity.class);
					Bundle extras = new Bundle();
					// The region list opens with its German breadcrumb and list type; REQUEST_EXIT
					// has no case in onActivityResult, so returning adds nothing.
					extras.putString("breadcrumb", fav.breadcrumb_de);
					extras.putInt("listtype", fav.listType);
					intent.putExtras(extras);
					startActivityForResult(intent, Constants.REQUEST_EXIT);
        		} else if (pos == mResortsAdapter.getCount()) {
        			Intent intent = new Intent(getActivity(), FavouriteSearchActivity.class);
					startActivityForResult(intent, Constants.INTENT_RESULT_FAV_SEARCH);
        		} else if (pos == mRegionsAdapter.getCount()+mResortsAdapter.getCount()+1) {
        			Intent intent = new Intent(getActivity(), HierarchicalAreaSearchActivity.class);
					Bundle extras = new Bundle();
					// The "rbc4f" flag is passed as true; the returned breadcrumb is handled under
					// INTENT_RESULT_FAV_BC_SEARCH.
					extras.putBoolean("rbc4f", true);
					intent.putExtras(extras);
					startActivityForResult(intent, Constants.INTENT_RESULT_FAV_BC_SEARCH);
        		}
            }
        }); 
		
		return mView;
	}


	/* **********************************************************************
	* Activity result
	********************************************************************** */

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case Constants.INTENT_RESULT_FAV_SEARCH: {
				if (resultCode == Activity.RESULT_OK) {
					// -1 is the default for a missing extra, so only ids of zero or above are
					// looked up and added.
					int regionId = data.getIntExtra("region_id", -1);
					if (regionId > -1) {
						try {
							Resort r = DataProvider.getInstance().getResortById(regionId);
							FavouriteHelperResult succ = FavouriteHelper.getInstance().addFavourite(r);
							// The list is refreshed whatever the outcome, before the message is
							// shown.
							mListAdapter.notifyDataSetChanged();
							
							if (succ == FavouriteHelperResult.success) {
								ActivityHelper.showInfo(getActivity(), LanguageHelper.getLocalizedString(R.string.fav_added));
							} else {
								String msg;
								if (succ == FavouriteHelperResult.maximum_reached) {
									// The "§1" placeholder in the message is filled with the
									// literal "20".
									msg = LanguageHelper.getLocalizedString(R.string.fav_max_reached).replaceAll("§1", "20");	
								} else {
									msg = LanguageHelper.getLocalizedString(R.string.fav_already_there);	
								}
								ActivityHelper.showInfo(getActivity(), msg);
							}
						} catch (SQLException ex) {
							// A database failure shows the general error message and adds nothing.
							ex.printStackTrace();
							ActivityHelper.showInfo(getActivity(), LanguageHelper.getLocalizedString(R.string.general_error));
						}
					}
				}
				break;
			}
			case Constants.INTENT_RESULT_FAV_BC_SEARCH: {
				if (resultCode == Activity.RESULT_OK) {
					final String breadcrumb = data.getStringExtra("breadcrumb");
					
					// The two branches differ only in the breadcrumb: a null breadcrumb is passed
					// on as "".
					if (breadcrumb != null) {
						mProgressDialog = ProgressDialog.show(getActivity(), "", LanguageHelper.getLocalizedString(R.string.detail_please_wait), true);

						// The dialog is shown first and the work is posted back to the UI thread
						// 200 ms later from a Timer thread, so the dialog can be drawn before
						// addRegionFavourite's search runs on the UI thread.
						Timer t = new Timer();
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								FavouritesActivity.this.getActivity().runOnUiThread(new Runnable() {
									public void run() {
										addRegionFavourite(breadcrumb);
									}
								});
							}
						}, 200);
					} else {
						mProgressDialog = ProgressDialog.show(getActivity(), "", LanguageHelper.getLocalizedString(R.string.detail_please_wait), true);

						Timer t = new Timer();
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								FavouritesActivity.this.getActivity().runOnUiThread(new Runnable() {
									public void run() {
										addRegionFavourite("");
									}
								});
							}
						}, 200);
					}
				}
				break;
			}
		}
	}
	
	private void addRegionFavourite(final String breadcrumb) {
		try {
			// The code reads the four lists as all, best, snow and weather resorts, at indices 0
			// to 3.
			List<List<Integer>> resortLists = DataProvider.getInstance().performResortSearchForBreadcrumb(breadcrumb);
			mProgressDialog.dismiss();
			
			// number counts the non-empty lists: sizes 5, 0, 2, 0 give 2, and listtypes becomes
			// [lt_all, lt_snow].
			int number = (resortLists.get(0).size() > 0 ? 1 : 0) + (resortLists.get(1).size() > 0 ? 1 : 0) + 
					(resortLists.get(2).size() > 0 ? 1 : 0) + (resortLists.get(3).size() > 0 ? 1 : 0);
			
			final HierarchicalAreaSearchDetailActivity.Listtype[] listtypes = new HierarchicalAreaSearchDetailActivity.Listtype[number];
			
			int i = 0;
			if (resortLists.get(0).size() > 0) listtypes[i++] = HierarchicalAreaSearchDetailActivity.Listtype.lt_all;
			if (resortLists.get(1).size() > 0) listtypes[i++] = HierarchicalAreaSearchDetailActivity.Listtype.lt_best;
			if (resortLists.get(2).size() > 0) listtypes[i++] = HierarchicalAreaSearchDetailActivity.Listtype.lt_snow;
			if (resortLists.get(3).size() > 0) listtypes[i++] = HierarchicalAreaSearchDetailActivity.Listtype.lt_weather;
			
			// The display names of the list types
			HashMap<HierarchicalAreaSearchDetailActivity.Listtype, String> names = new HashMap<HierarchicalAreaSearchDetailActivity.Listtype, String>();
			// The "(§1)" count placeholder and the space around it are dropped from each label.
			names.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_all, LanguageHelper.getLocalizedString(R.string.areasearch_allskiregion).replaceAll("\\(§1\\)", "").trim());
			names.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_best, LanguageHelper.getLocalizedString(R.string.areasearch_bestskiregion).replaceAll("\\(§1\\)", "").trim());
			names.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_snow, LanguageHelper.getLocalizedString(R.string.areasearch_snowreport).replaceAll("\\(§1\\)", "").trim());
			names.put(HierarchicalAreaSearchDetailActivity.Listtype.lt_weather, LanguageHelper.getLocalizedString(R.string.areasearch_weatherreport).replaceAll("\\(§1\\)", "").trim());
			
			List<String> items = new ArrayList<String>();
			// After the ifs, i equals number, so items[j] labels listtypes[j] and the dialog index
			// picks the matching type.
			for (int j=0; j < i; j++) {
				items.add(names.get(listtypes[j]));
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(LanguageHelper.getLocalizedString(R.string.choose_fav_type));
			builder.setItems(items.toArray(new String[]{}), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// With sizes 5, 0, 2, 0, choosing item 1 stores the breadcrumb with lt_snow.
			    	FavouriteHelperResult succ = FavouriteHelper.getInstance().addFavourite(breadcrumb, listtypes[item]);
					mListAdapter.notifyDataSetChanged();
					
					if (succ == FavouriteHelperResult.success) {
						ActivityHelper.showInfo(getActivity(), LanguageHelper.getLocalizedString(R.string.fav_added_list));
					} else {
						String msg;
						if (succ == FavouriteHelperResult.maximum_reached) {
							msg = LanguageHelper.getLocalizedString(R.string.fav_max_reached).replaceAll("§1", "20");
						} else {
							msg = LanguageHelper.getLocalizedString(R.string.fav_already_there_list);	
						}
						ActivityHelper.showInfo(getActivity(), msg);
					}
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the dialog is dismissed and no choice is offered.
			mProgressDialog.dismiss();
		}
	}
	
	
	/* **********************************************************************
	* Refresh the view
	********************************************************************** */

    public void refresh() {
    	mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Refreshing on resume shows favourites changed while the fragment was not visible, such
        // as ones added from other screens.
        mListAdapter.notifyDataSetChanged();
        super.onResume();
    }

	/* **********************************************************************
	* Show the resort details
	********************************************************************** */
    
    private void showResortDetails(int regionId) {
    	// The detail activity
		Intent showDetailIntent = new Intent(mView.getContext(), SkiresortDetailActivity.class);
		Bundle b = new Bundle();
		// The detail activity receives the resort under the "region_id" key.
		b.putInt("region_id", regionId);
		showDetailIntent.putExtras(b);
		startActivity(showDetailIntent);
    }


	/* **********************************************************************
	* Stop the timers
	********************************************************************** */
	@Override
	public void onDestroy() {
		// Timers are stopped before the fragment is torn down.
		if (mListAdapter != null) mListAdapter.stopTimers();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Failures here are ignored, e.g. the NullPointerException when onCreateView never ran
			// and mListAdapter is still null.
			mListAdapter.stopTimers();
		} catch (Exception ex) {
			// Nothing
		}
	}
}
