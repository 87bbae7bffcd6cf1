/*
 * Runs a screen where the user narrows a ski-area search through four nested levels: continent,
 * country, region and holiday region. Tapping a level row opens a single-choice dialog whose list
 * is loaded from DataProvider, filtered by the id chosen one level up. A pick stores both its list
 * position and its database id in areaSettings and resets every deeper level to -1; updateView
 * then shows, hides and restyles the rows. The list button either returns the deepest chosen name
 * as a result (favourite mode) or opens the detail screen with the full path. While resumed, the
 * screen also shows a sync notice driven by DataProvider's sync callbacks.
 */
package de.lornelor.skiresort.view.hierarchical;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Ferienregion;
import de.lornelor.skiresort.model.Kontinent;
import de.lornelor.skiresort.model.Land;
import de.lornelor.skiresort.model.RegionBase;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.ImpressumActivity;
import de.lornelor.skiresort.view.SectionedListAdapter;
import de.lornelor.skiresort.view.SkiresortBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DataProvider.SyncObserver so DataProvider can call syncStarted and syncEnded; it
 * registers in onResume and unregisters in onDestroy.
 */
public class HierarchicalAreaSearchActivity extends SkiresortBaseActivity implements  DataProvider.SyncObserver{
	
	/**
	 * Joins level names in computeBreadcrumb; a continent plus a country yields "Europa >
	 * Österreich".
	 */
	private static final String BREADCRUMB_SEPARATOR = " > ";

	/**
	 * Reassigned on every createDialog call; afterwards it holds the backing list of the last
	 * section's adapter.
	 */
	private ArrayList<RegionBase> list;

	
	/**
	 * Stays null until a CONTINENT dialog has loaded the continents and found the entry whose
	 * German name is "Europa". The COUNTRY dialog adds its most-wanted section only when the
	 * selected continent id equals this one's id.
	 */
	Kontinent europe = null;
	
	/**
	 * Looked up by German name through getCountryByName to fill the most-wanted section of the
	 * country dialog; a name whose lookup throws is left out.
	 */
	String[] bigFiveNames = {"Österreich", "Deutschland", "Schweiz", "Italien", "Frankreich"};

	private SectionedListAdapter selectedAdapter;
	
	/**
	 * Taken from the optional "rbc4f" extra; when true, the list button returns a result instead
	 * of opening the detail screen.
	 */
	private boolean returnFavourite = false;
	/**
	 * The row click handlers open a dialog only while this is false; an item click and a back
	 * press set it to false again.
	 */
	private boolean dialogVisible = false;
	/**
	 * Selection state shared by the dialogs, the breadcrumb methods and onCreateDialog, which
	 * reads the parent ids to filter its query and the positions to preselect a radio button. A
	 * value of -1 means nothing is chosen at that level.
	 */
	private final AreaSettings areaSettings = new AreaSettings();
	
	/**
	 * Passes the detail screen's exit up the chain: when that child ends with RESULT_OK under
	 * REQUEST_EXIT, this activity also ends with RESULT_OK, so the caller one step further up
	 * receives the same signal.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    // check for the request code we passed into startActivityForResult(...) earlier 
	    if (requestCode == Constants.REQUEST_EXIT && resultCode == RESULT_OK) {
	        setResult(RESULT_OK);
            finish();
	    }
	}
	
	/**
	 * Reads the favourite flag, inflates the layout and wires the five clickable rows. Each of the
	 * four level rows opens the dialog for its own level.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// With no extras, or without this key, returnFavourite keeps its default of false.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("rbc4f")) {
			returnFavourite = getIntent().getExtras().getBoolean("rbc4f");
		}

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hierarchical_area_search);
        
        LinearLayout layoutContinent = (LinearLayout)findViewById(R.id.regionContinent);
        layoutContinent.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!dialogVisible) {
					onCreateDialog(Region.CONTINENT);
				}
			}
		});
        
        LinearLayout layoutCountry = (LinearLayout)findViewById(R.id.regionCountry);
        layoutCountry.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!dialogVisible) {
					onCreateDialog(Region.COUNTRY);
				}
			}
		});
        
        LinearLayout layoutRegion = (LinearLayout)findViewById(R.id.regionRegion);
        layoutRegion.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!dialogVisible) {
					onCreateDialog(Region.REGION);
				}
			}
		});
        
        LinearLayout layoutHolidayregion = (LinearLayout)findViewById(R.id.regionHolidayRegion);
        layoutHolidayregion.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!dialogVisible) {
					onCreateDialog(Region.HOLIDAYREGION);
				}
			}
		});
        
        LinearLayout listSkigebiete =  (LinearLayout)findViewById(R.id.listSkigebieteLayout);
        listSkigebiete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Favourite mode sends back only the deepest chosen name under "breadcrumb" and
				// closes. The value is null when no level lookup returned an object or a lookup
				// threw.
				if (returnFavourite) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("breadcrumb", computeBreadcrumb4fav());
					setResult(RESULT_OK, resultIntent);
					finish();
				} else {
					// Uses the full path, not the single name, as the detail screen's extra.
					// REQUEST_EXIT lets onActivityResult close this screen once the child reports
					// RESULT_OK.
					String bc = computeBreadcrumb();
		        	
		        	Intent intent = new Intent(HierarchicalAreaSearchActivity.this, HierarchicalAreaSearchDetailActivity.class);
		        	Bundle extras = new Bundle();
		        	
		        	extras.putString("breadcrumb", bc);
		        	intent.putExtras(extras);
		        	
		        	startActivityForResult(intent, Constants.REQUEST_EXIT);
				}
			}
		});
        // In favourite mode the button shows the save-favourite label.
        if (returnFavourite) {
        	((TextView)findViewById(R.id.btnHierarchicalSearch)).setText(R.string.btn_save_fav);
        }
    }

	
	/**
	 * Looks up all four stored ids and returns the name of the most specific level whose lookup
	 * returned an object. It checks holiday region first, then region, country and continent.
	 * Example: with a continent and a country found but no region, the country's name is returned.
	 * German uses name; any other language uses name_en. Any exception leaves the result null.
	 */
	public String computeBreadcrumb4fav() {
		String s = null;
		
    	try {
    		Kontinent continent = DataProvider.getInstance().getContinentById(areaSettings.continentId);
        	Land country = DataProvider.getInstance().getCountryById(areaSettings.countryId);
        	de.lornelor.skiresort.model.Region region = DataProvider.getInstance().getRegionById(areaSettings.regionId);
        	Ferienregion holidayRegion = DataProvider.getInstance().getHolidayRegionById(areaSettings.holidayregionId) ;
        		
    		if (LanguageHelper.language == LanguageHelper.Language.GERMAN) {
	        	if (holidayRegion != null) {
	        		s = holidayRegion.name;
	        	} else if (region != null) {
	        		s = region.name;
	        	} else if (country != null) {
	        		s = country.name;
	        	} else if (continent != null) {
	        		s = continent.name;
	        	}
        	} else {
        		if (holidayRegion != null) {
	        		s = holidayRegion.name_en;
	        	} else if (region != null) {
	        		s = region.name_en;
	        	} else if (country != null) {
	        		s = country.name_en;
	        	} else if (continent != null) {
	        		s = continent.name_en;
	        	}
        	}
    	} catch (Exception e) {}
    	return s;
	}
	
	/**
	 * Appends the name of each level whose lookup returned an object, in order from continent to
	 * holiday region, with the separator placed before every level after the continent. With
	 * nothing found the result is the empty string; if a lookup throws it is null. If the
	 * continent lookup returns null but the country is found, the string begins with the
	 * separator.
	 */
	public String computeBreadcrumb() {
		String s = null;
		
    	try {
    		Kontinent continent = DataProvider.getInstance().getContinentById(areaSettings.continentId);
        	Land country = DataProvider.getInstance().getCountryById(areaSettings.countryId);
        	de.lornelor.skiresort.model.Region region = DataProvider.getInstance().getRegionById(areaSettings.regionId);
        	Ferienregion holidayRegion = DataProvider.getInstance().getHolidayRegionById(areaSettings.holidayregionId) ;
        	StringBuilder builder = new StringBuilder();
        	if (LanguageHelper.language == LanguageHelper.Language.GERMAN) {
	        	if (continent != null) {
	        		builder.append(continent.name);
	        	}
	        	
	        	if (country != null) {
	        		builder.append(BREADCRUMB_SEPARATOR).append(country.name);
	        	}
	        	
	        	if (region != null) {
	        		builder.append(BREADCRUMB_SEPARATOR).append(region.name);
	        	}
	        	
	        	if (holidayRegion != null) {
	        		builder.append(BREADCRUMB_SEPARATOR).append(holidayRegion.name);
	        	}
        	} else {
        		// Any language other than German uses name_en directly.
        		if (continent != null) {
	        		builder.append(continent.name_en);
	        	}
				if (country != null) {
					builder.append(BREADCRUMB_SEPARATOR).append(country.name_en);
				}

				if (region != null) {
					builder.append(BREADCRUMB_SEPARATOR).append(region.name_en);
				}

				if (holidayRegion != null) {
					builder.append(BREADCRUMB_SEPARATOR).append(holidayRegion.name_en);
				}
			}

			s = builder.toString();
    	} catch (Exception e) {}
    	return s;
	}
	
	/**
	 * Picks the saved position for the requested level as the preselection and loads that level's
	 * entries. Continents are loaded without a filter, countries by continentId, regions by
	 * countryId and holiday regions by regionId. createDialog then builds and shows the dialog. If
	 * a query throws SQLException, the stack trace is printed and no dialog appears.
	 */
	protected Dialog onCreateDialog(Region region) {
		Dialog dialog = null;
        List<Land> bigFive = null;
        String listTitle = "";
		try {
			List<? extends RegionBase> levelList = null;
			int select = -1;
		    switch(region) {
	        case CONTINENT:
	        	select = areaSettings.continent;
	        	levelList = DataProvider.getInstance().getAllContinents();
	    		// The search for Europe runs only once; after that the cached object is reused
	    		// even when the continent list is loaded again.
	    		if (europe == null) {
	    			for (RegionBase r : levelList) {
	    				if ("Europa".equals(r.name)) {
	    					europe = (Kontinent) r;
	    					break;
	    				}
					}
	    		}
	        	listTitle = getString(R.string.continents);
	        	break;
	        case COUNTRY:
	        	select = areaSettings.country;
	        	levelList = DataProvider.getInstance().getCountries(areaSettings.continentId);
	        	// For any other continent, bigFive stays null, and createDialog builds a layout
	        	// without the most-wanted section.
	        	if (europe != null && europe.id == areaSettings.continentId) {
	        		bigFive = new ArrayList<Land>();
	        		for (String n : bigFiveNames) {
	        			// Each name has its own try, so one failing lookup does not drop the
	        			// others.
	        			try {
	        				bigFive.add(DataProvider.getInstance().getCountryByName(n));
	        			} catch (Exception e) {
	        			}
	        		}
	        	}
	        	
	        	listTitle = getString(R.string.countries);
	        	break;
	        case REGION:
	        	select = areaSettings.region;
	        	levelList = DataProvider.getInstance().getRegions(areaSettings.countryId);
	        	listTitle = getString(R.string.regions);
	        	break;
	        case HOLIDAYREGION:
	        	select = areaSettings.holidayregion;
	        	levelList = DataProvider.getInstance().getHolidayregions(areaSettings.regionId);
	        	listTitle = getString(R.string.holidayregions);
	        	break;
	        }
		    
		    createDialog(levelList,bigFive, region, select, listTitle);
		} catch (SQLException e) {
			e.printStackTrace();
		}

        
        
        return dialog;
    }
	
	/**
	 * Builds a sectioned list inside a new Dialog, preselects one radio button from select, shows
	 * the dialog and handles a pick. The click handler turns the tapped row back into an index,
	 * writes the index and id into areaSettings, clears the deeper levels, updates the screen and
	 * dismisses the dialog.
	 */
	private void createDialog(final List<? extends RegionBase> levelList, List<Land> mwArray, final Region region, final int select, String listTitle) {
		// Placeholder row meaning "no choice", with id -1; it carries only name, so
		// getRegionBaseName shows that label in every language.
		RegionBase none = new RegionBase();
		none.id = -1;
		none.name = getString(R.string.regionSubText);
		list = new ArrayList<RegionBase>();
		list.add(none);
		
		selectedAdapter = new SectionedListAdapter(this);
		SelectedAdapter noneAdapter = null;
		SelectedAdapter mwAdapter = null;
		// Final copy of the most-wanted count, captured by the click handler; 0 selects the simple
		// layout everywhere below.
		final int wantedCount = mwArray != null ? mwArray.size() : 0;
		
		// With most-wanted entries, the sections are none, most wanted, then the level list;
		// without them there is a single section holding none followed by levelList.
		if (mwArray != null && mwArray.size() > 0) {
			noneAdapter = new SelectedAdapter(this, 0, list);
			
			selectedAdapter.addSection(none.name, noneAdapter);
			// A new list is started so "none" stays in its own section and sa receives only
			// levelList. The index arithmetic in onItemClick and at the selection step depends on
			// this.
			list = new ArrayList<RegionBase>();
			for (RegionBase r : mwArray) {
				list.add(r);
			}
			
			mwAdapter = new SelectedAdapter(this, 0, list);
			selectedAdapter.addSection(getString(R.string.most_wanted), mwAdapter);
			// Started again so sa is backed by levelList alone.
			list = new ArrayList<RegionBase>();
	    }
		
		for (RegionBase r : levelList) {
			list.add(r);
		}
		
		// Final so the click handler can move its radio button.
		final SelectedAdapter sa = new SelectedAdapter(this, 0, list);
		sa.setNotifyOnChange(true);
		
		selectedAdapter.addSection(listTitle, sa);
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.hierarchical_area_search_dialog);
		dialog.setTitle(getString(region.title));

		ListView listview = (ListView) dialog.findViewById(R.id.android_list);
		listview.setAdapter(selectedAdapter); 
		
		// select uses the same layout that onItemClick stores. A value below wantedCount picks
		// from the most-wanted section. Any other value picks from sa, which holds only levelList
		// here, so it is shifted down by wantedCount.
		if (wantedCount > 0) {
			// none
			if (select < 0) {
				sa.setSelectedPosition(-1);
				mwAdapter.setSelectedPosition(-1);
				noneAdapter.setSelectedPosition(0);
			} else if (select < wantedCount) {
				// most wanted
				noneAdapter.setSelectedPosition(-1);
				sa.setSelectedPosition(-1);
				mwAdapter.setSelectedPosition(select);
			} else {
				// regular sel
				noneAdapter.setSelectedPosition(-1);
				// Example: with 5 most-wanted countries, a stored value of 7 checks index 2 of sa.
				sa.setSelectedPosition(select-wantedCount);
				mwAdapter.setSelectedPosition(-1);
			}
		} else { 
			// Without most-wanted entries, sa holds "none" at index 0 ahead of levelList. So
			// select+1 is used, and -1 (nothing chosen) marks "none".
			sa.setSelectedPosition(select+1);
		}
		
		dialog.show();
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				
				// Cleared on every pick.
				dialogVisible = false;
				RegionBase region_new_selection = null;
				// The dialog list starts with two fixed rows, so subtracting 2 maps a row to an
				// index in levelList. Without a most-wanted block, row 1 is the "none" entry and
				// becomes -1, and row 2 is the first item at index 0. With a most-wanted block,
				// the COUNTRY case below shifts the index again.
				position = position -2;
				
				// Without a most-wanted block, the entry comes straight from levelList. With one,
				// only the COUNTRY case below sets it.
				if (wantedCount == 0) {
					if (position >= 0) {
						region_new_selection = levelList.get(position);
					}
				}
					
				// Every case stores either the index and id of the pick or -1 for both, and resets
				// all deeper levels. Their saved positions and ids belonged to lists filtered by
				// the old parent.
				switch(region) {
		        case CONTINENT:
		        	if (position >= 0) {
		        		areaSettings.continent = position;
		        		areaSettings.continentId = levelList.get(position).id;
		        	} else {
		        		areaSettings.continent = -1;
		        		areaSettings.continentId = -1;
		        	}
		        	areaSettings.country = -1;
		        	areaSettings.region = -1;
		        	areaSettings.holidayregion = -1;

		        	areaSettings.countryId = -1;
		        	areaSettings.regionId = -1;
		        	areaSettings.holidayregionId = -1;
		        	
		        	break;
		        case COUNTRY:
		        	if (wantedCount > 0) {
		        		// After this extra step, values 0 to wantedCount-1 pick from mwArray, and
		        		// values from wantedCount+1 upward pick from levelList once wantedCount+1
		        		// is removed. Anything else counts as no choice. Example with 5 names:
		        		// value 6 becomes levelList index 0.
		        		position = position-1;
		        		if (position >= 0 && position < wantedCount) {
		        			region_new_selection = mwArray.get(position);
		        			areaSettings.country = position;
		        			areaSettings.countryId = region_new_selection.id;
		        		} else if (position >= wantedCount+1) {
		        			position = position-(wantedCount+1);
		        			region_new_selection = levelList.get(position);
		        			// Storing wantedCount plus the levelList index matches the regular
		        			// branch of the preselection above. Example: levelList index 0 with 5
		        			// names is stored as 5 and reopens as sa position 0.
		        			areaSettings.country = wantedCount+position;
		        			areaSettings.countryId = levelList.get(position).id;
		        		} else {
		        			areaSettings.country = -1;
				        	areaSettings.countryId = -1;
		        		}
		        	} else {
		        		if (position >= 0) {
                            areaSettings.country = position;
				        	areaSettings.countryId = levelList.get(position).id;
			        	} else {
				        	areaSettings.country = -1;
				        	areaSettings.countryId = -1;
			        	}
		        	}
		        	
		        	areaSettings.region = -1;
		        	areaSettings.holidayregion = -1;
		        	
		        	areaSettings.regionId = -1;
		        	areaSettings.holidayregionId = -1;
		        	
		        	break;
		        case REGION:
		        	if (position >= 0) {
		        		areaSettings.region = position;
		        		areaSettings.regionId = levelList.get(position).id;
		        	} else {
		        		areaSettings.region = -1;
		        		areaSettings.regionId = -1;
		        	}
		        	areaSettings.holidayregion = -1;

		        	areaSettings.holidayregionId = -1;
		        	
		        	break;
		        case HOLIDAYREGION:
		        	if (position >= 0) {
		        		areaSettings.holidayregion = position;
		        		areaSettings.holidayregionId = levelList.get(position).id;
		        	} else {
		        		areaSettings.holidayregion = -1;
		        		areaSettings.holidayregionId = -1;
		        	}
		        	break;
		        }
				// When no entry was set, the placeholder is passed on, so updateView writes its
				// label into the level's sub text.
				sa.setSelectedPosition(position);
				if (region_new_selection == null) {
					region_new_selection = none;
					sa.setSelectedPosition(0);
				}
		        // A negative position tells updateView that nothing was chosen, so deeper rows
		        // collapse.
		        updateView(region_new_selection, region, position);
		        dialog.dismiss();
			}
			
		});
		
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Resets the flag after the default back handling has run.
		if (dialogVisible) dialogVisible = false;
	}
	
	/**
	 * Writes the chosen name into the level's sub text and always shows the continent row. With a
	 * choice, it shows the next deeper row, gives that row the placeholder text and a
	 * bottom-corner background, and hides rows beyond it. Without a choice, it resets the level
	 * and hides what lies below. The backgrounds of the rows above change with how many rows are
	 * visible.
	 */
	private void updateView(RegionBase item, Region region, int position) {
		
		// setSubText
		TextView subElement = (TextView)findViewById(region.subTextViewID);
		subElement.setText(getRegionBaseName(item));
		
		// backgrounds on these elements
		LinearLayout layout = (LinearLayout)findViewById(Region.CONTINENT.layoutViewID);
        layout.setVisibility(View.VISIBLE);
		
		switch(region) {
        case CONTINENT:	
			// With a continent chosen, only the country row opens below it. Region and holiday
			// rows are hidden in both branches because their values were reset.
			if (position >= 0) {
				// set background on continentElement
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_topcorners_yellow));
		        
		        // set visibility on and background on countryElement
		        layout = (LinearLayout)findViewById(Region.COUNTRY.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_bottomcorners_white2));
		        subElement = (TextView)findViewById(Region.COUNTRY.subTextViewID);
				subElement.setText(getString(R.string.regionSubText));
		        
			} else {
				// restore custom shape drawable	
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_roundedcorners));
				
				// reset subtext on continetElement
				subElement = (TextView)findViewById(Region.CONTINENT.subTextViewID);
				subElement.setText(getString(R.string.regionSubText));
				
		        // set visibility off on countryElement
		        layout = (LinearLayout)findViewById(Region.COUNTRY.layoutViewID);
		        layout.setVisibility(View.GONE);
			}
			
			// regionElement and holidayregionElement are always off
	        layout = (LinearLayout)findViewById(Region.REGION.layoutViewID);
	        layout.setVisibility(View.GONE);
	        layout = (LinearLayout)findViewById(Region.HOLIDAYREGION.layoutViewID);
	        layout.setVisibility(View.GONE);
			break;
        case COUNTRY:
			if (position >= 0) {
				// set background on continentElement
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_topcorners_white));
		        
		        // set visibility on and background on countryElement
		        layout = (LinearLayout)findViewById(Region.COUNTRY.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape));
		        
		        // set visibility on and background on regionElement
		        layout = (LinearLayout)findViewById(Region.REGION.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_bottomcorners_white2));
		        subElement = (TextView)findViewById(Region.REGION.subTextViewID);
				subElement.setText(getString(R.string.regionSubText));
			} else {
				// restore custom shape drawable	
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_topcorners_yellow));
				
		        // set visibility on and background on countryElement
		        layout = (LinearLayout)findViewById(Region.COUNTRY.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_bottomcorners_white2));
				
				// reset subtext on countryElement
				subElement = (TextView)findViewById(Region.COUNTRY.subTextViewID);
				subElement.setText(getString(R.string.regionSubText));
				
		        // set visibility off on regionElement
		        layout = (LinearLayout)findViewById(Region.REGION.layoutViewID);
		        layout.setVisibility(View.GONE);
			}
			
			// holidayregionElement is always off
	        layout = (LinearLayout)findViewById(Region.HOLIDAYREGION.layoutViewID);
	        layout.setVisibility(View.GONE);
	        
			break;
        // Continent and country rows stay visible in both branches, since a country must already
        // be chosen to reach this level.
        case REGION:
			// restore custom shape drawable for continentElement
			layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_topcorners_white));
			
	        // set visibility on for countryElement
	        layout = (LinearLayout)findViewById(Region.COUNTRY.layoutViewID);
	        layout.setVisibility(View.VISIBLE);
			
			if (position >= 0) {
				// set white background on countryElement
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_white));
		        
		        // set visibility on and background on regionElement
		        layout = (LinearLayout)findViewById(Region.REGION.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape));
		        
		        // set visibility on and background on holidayregionElement
		        layout = (LinearLayout)findViewById(Region.HOLIDAYREGION.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_bottomcorners_white2));
		        subElement = (TextView)findViewById(Region.HOLIDAYREGION.subTextViewID);
				subElement.setText(getString(R.string.regionSubText));
		        
			} else {
				// restore custom shape drawable	
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape));
				
		        // set visibility on and background on regionElement
		        layout = (LinearLayout)findViewById(Region.REGION.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_bottomcorners_white2));
		        subElement = (TextView)findViewById(Region.REGION.subTextViewID);
				subElement.setText(getString(R.string.regionSubText));
				
		        // set visibility off on holidayregionElement
		        layout = (LinearLayout)findViewById(Region.HOLIDAYREGION.layoutViewID);
		        layout.setVisibility(View.GONE);
			}
			
			
			break;
        case HOLIDAYREGION:
        	// restore custom shape drawable for continentElement
			layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_topcorners_white));
			
			// set white shape drawable for countryElement
	        layout = (LinearLayout)findViewById(Region.COUNTRY.layoutViewID);
	        layout.setVisibility(View.VISIBLE);
	        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_white));

	        // set visibility on for regionElement
	        layout = (LinearLayout)findViewById(Region.REGION.layoutViewID);
	        layout.setVisibility(View.VISIBLE);
	        
        	// A chosen holiday region has no deeper level, so its row keeps the chosen name and
        	// gets a bottom-corner background.
        	if (position >= 0) {
				// set white background on regionElement
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_white));
		        
				// set visibility on for holidayregionElement
		        layout = (LinearLayout)findViewById(Region.HOLIDAYREGION.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        
		        // set background on holidayregionElement
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_bottomcorners));
		        
			} else {
				// restore custom shape drawable	
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape));
				
		        // set visibility on and background on holidayregionElement
		        layout = (LinearLayout)findViewById(Region.HOLIDAYREGION.layoutViewID);
		        layout.setVisibility(View.VISIBLE);
		        layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.customshape_rounded_bottomcorners_white2));
		        subElement = (TextView)findViewById(Region.HOLIDAYREGION.subTextViewID);
				subElement.setText(getString(R.string.regionSubText));
			}
        	break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}
	
	/**
	 * Imprint opens on top of this screen. The other four items record a target in
	 * SkiresortApplication.gotoFunction and close this screen; unknown items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    switch (item.getItemId()) {
	        case R.id.menu_imprint:
	            Intent showImpressumIntent = new Intent(this, ImpressumActivity.class);
	            startActivity(showImpressumIntent);
	            break;
	        case R.id.menu_search:
	        	SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SEARCH;
	        	finish();
	            break;
	        case R.id.menu_favs:
	        	SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_FAVS;
	        	finish();
	            break;
	        case R.id.menu_tipps:
	        	SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_TIPPS;
	        	finish();
	            break;
	        case R.id.menu_shake_it:
	        	SkiresortApplication.gotoFunction = SkiresortApplication.GOTO_FUNCTION_SHAKEIT;
	        	finish();
	            break;
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
	    }
	    return handled;
	}
	
	/**
	 * Uses name_en only for English and only when it is non-null; otherwise it falls back to name.
	 */
	private String getRegionBaseName(RegionBase reg) {
		if (LanguageHelper.language == LanguageHelper.Language.ENGLISH && reg.name_en != null) {
			return reg.name_en;
		} else {
			return reg.name;
		}
	}
	
	/**
	 * Array adapter that shows one radio button per entry and checks only the entry at
	 * selectedPos. It inflates its own row layout in getView.
	 */
	private class SelectedAdapter extends ArrayAdapter<RegionBase> {

	    private int selectedPos = -1;

	    /**
	     * -1 checks no row. The change is redrawn at once through notifyDataSetChanged.
	     */
	    public void setSelectedPosition(int pos){
	        selectedPos = pos;
	        // inform the view of this change
	        notifyDataSetChanged();
	    }

	    public int getSelectedPosition(){
	        return selectedPos;
	    }

	    public SelectedAdapter(Context context, int textViewResourceId,
	    					   List<RegionBase> objects) {  
		   super(context, textViewResourceId, objects);  
	   } 
	      
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent){
	       // assign the view we are converting to a local variable
	       View v = convertView;
	
	       // first check to see if the view is null. if so, we have to inflate it.
	       // to inflate it basically means to render, or show, the view.
	       if (v == null) {
	           // Inflates a row only when there is no recycled view to reuse.
	           LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	           v = inflater.inflate(R.layout.hierarchical_area_search_dialog_selected_row, null);
	       }
	            
	       TextView label = (TextView) v.findViewById(R.id.txtRegionName);  
	       RadioButton radioButton = (RadioButton) v.findViewById(R.id.rbSelected);  
	
	       // get the current item we are dealing with
	       RegionBase reg = getItem(position);
	
	       // show the name and check the radio button of the selected item
	       label.setText(getRegionBaseName(reg));
	       // A position outside the list, including -1, leaves every radio button unchecked.
	       radioButton.setChecked(position == getSelectedPosition());
	       
	
	       // finally return the view
	       return v;
	    }
	}
	
	/**
	 * Connects each level to its dialog title string, its row layout id and its sub-text view id.
	 * The constructor takes the title first, before the two view ids.
	 */
	enum Region {
		CONTINENT(R.string.region_continent, R.id.regionContinent, R.id.regionContinentSubText),
		COUNTRY(R.string.region_country, R.id.regionCountry, R.id.regionCountrySubText),
		REGION(R.string.region_region, R.id.regionRegion, R.id.regionRegionSubText), 
		HOLIDAYREGION(R.string.region_holidayregion, R.id.regionHolidayRegion, R.id.regionHolidaySubText);
		
		int layoutViewID;
		int subTextViewID;
		int title;
		
		Region(int title, int layoutViewID, int subTextViewID) {
			this.layoutViewID = layoutViewID;
			this.subTextViewID = subTextViewID;
			this.title = title;
		}
	}
	
	/**
	 * The position fields hold what the dialog click produced, which for COUNTRY with a
	 * most-wanted block includes the wantedCount offset. The id fields hold database ids. Both
	 * fields of a level are written together, and -1 means not chosen.
	 */
	class AreaSettings {
		public int continent = -1;
		public int country = -1;
		public int region = -1;
		public int holidayregion = -1;
		
		public int continentId = -1;
		public int countryId = -1;
		public int regionId = -1;
		public int holidayregionId = -1;
	}
	
	/**
	 * Adds the sponsor logo and registers for sync callbacks on every resume; the observer is
	 * removed only in onDestroy.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.addSponsorLogo(this);

		// A navigation target recorded while this screen was in the background also closes it when
		// it returns to the front.
		if (SkiresortApplication.gotoFunction > -1) {
			finish();
		}
		
		// Shows the notice for a sync that is already running when the screen resumes.
		if (DataProvider.getInstance().syncIsRunning) {
			ActivityHelper.showSyncText(this, LanguageHelper.getLocalizedString(R.string.sync_in_progress));
		}
		DataProvider.getInstance().addSyncObserver(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DataProvider.getInstance().removeSyncObserver(this);
	}

	/**
	 * Hides the notice whether the sync succeeded or failed.
	 */
	@Override
	public void syncEnded(boolean ok) {
		ActivityHelper.hideSyncText(this);
	}

	@Override
	public void syncStarted() {
		ActivityHelper.showSyncText(this, LanguageHelper.getLocalizedString(R.string.sync_in_progress));
	}
}
