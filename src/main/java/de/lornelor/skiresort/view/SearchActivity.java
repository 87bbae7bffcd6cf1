/*
 * Fragment that shows a search field above a home screen with a rotating teaser image, search
 * buttons and an impressum button. Text of three or more characters starts a SearchTask on the
 * application thread pool. Results come back through searchEnded, which builds a sectioned list;
 * onItemClick maps a clicked row back to the result lists by counting section offsets. If the data
 * caches are still filling, a progress dialog is shown and cacheFillingEnded later replays the
 * last query. Focus on the field enters search mode and leaveSearchLayout exits it. While the
 * fragment is resumed, a timer loads a random winter-package resort into the teaser.
 */
package de.lornelor.skiresort.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.AsyncImageLoader;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Ferienregion;
import de.lornelor.skiresort.model.Kontinent;
import de.lornelor.skiresort.model.Land;
import de.lornelor.skiresort.model.Region;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.ResultAdapter;
import de.lornelor.skiresort.view.common.SearchTask;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Fragment implements DataProvider.CacheFillObserver, SearchTask.SearchTaskDelegate, ImageWorker.ImageWorkerObserver {
	
	private View view;
	/**
	 * The task currently searching; performSearchWithQuery cancels it before starting a new one.
	 */
	SearchTask runningSearch = null;
	public TextView txtQuery;
	SectionedListAdapter adapter;
	Timer teaserTimer;
	FrameLayout teaserFrameLayout; 
	ImageView teaserImageView;
	View teaserImageWrapper;
	TextView teaserResortName;
	Resort teaseredResort;
	/**
	 * Set by imageReceived and cleared by imageFailed; leaveSearchLayout uses it to decide whether
	 * the teaser may reappear.
	 */
	boolean teaserImageFilled = false;
	/**
	 * Remembered so cacheFillingEnded can replay the query and so searchEnded can ignore the
	 * startup "__INIT" search.
	 */
	String lastSearchQuery;
	ProgressDialog dialog;
	private boolean mIsInSearchMode;
	private ImageWorker mImageWorker;
	ProgressDialog mProgressDialog;
	/**
	 * searchEnded fills these five lists, putting empty lists in place of missing ones;
	 * onItemClick reads them to map a row position to an item.
	 */
	List<Resort> resorts;
	List<Region> regions;
	List<Ferienregion> holidayregions;
	List<Land> countries;
	List<Kontinent> continents;
	private Animation mFadeIn, mFadeOut;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_search,container, false);
        txtQuery = (TextView) view.findViewById(R.id.search_txtQuery);
        txtQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus enters search mode; losing it only hides the soft keyboard, and
				// any failure there is ignored.
				if(hasFocus == true)
					switchToSearchLayout();
				else
					try {
						tryHidingKeyboard();
					} catch (Exception ex) {

					}
			}
		});
 	
        
        txtQuery.addTextChangedListener (new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				// Only texts longer than two characters search: "Ar" does nothing, "Arl" starts a
				// search. Shorter text leaves the current list as it is.
				if(text.length() > 2)
					performSearchWithQuery(text.toString());
			}
		});
        txtQuery.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        ListView resultList = (ListView) view.findViewById(R.id.lvSearchResultList);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView av, View v, int pos, long l) {
				// Every non-empty section has one header row before its items, in the order
				// searchEnded adds them: resorts, continents, countries, regions, holiday regions.
				// Example with 3 resorts and 2 continents: the resort header is row 0 and the
				// resorts are rows 1–3, so pos ≤ 3 selects resorts.get(pos-1). The continent
				// header is row 4 and offset becomes 1+3+1 = 5, so rows 5–6 are continents.
				boolean found = false;
				int offset = 0;
					offset = (resorts.size() > 0) ? 1 : 0;
					if(pos <= resorts.size()){
						Resort r = resorts.get(pos-1);
						SkiresortApplication.searchtype = SkiresortApplication.SearchType.SEARCH_TYPE_GENERAL;
						showResortDetails(r.region_id);
					} else {
						String breadcrumb = "";
						// Skips past the resort rows; each later section adds one more for its own
						// header before its range is tested, then adds its item count.
						offset += resorts.size();
						if(continents != null && continents.size() > 0 && !found){
							offset++;
							if(pos >= offset && pos < (offset + continents.size())){
								Kontinent k = continents.get(pos - offset);
								breadcrumb = k.getName();
								found = true;
							}
						}
						
						offset += continents.size();
						if(countries != null && countries.size() > 0 && !found){
							offset++;
							if(pos >= offset && pos < (
									offset + countries.size())){
								Land c = countries.get(pos - offset);
								breadcrumb = " > " + c.getName();
								found = true;
							}
						} 
						
						offset += countries.size();
						if(regions != null && regions.size() > 0 && !found){
							offset++;
							if(pos >= offset && pos < (offset + regions.size())){
								Region region = regions.get(pos - offset);
								breadcrumb = " > " + region.getName();
								found = true;
							}
						} 
						
						offset += regions.size();
						if(holidayregions != null && holidayregions.size() > 0 && !found){
							offset++;
							if(pos >= offset && pos < (offset + holidayregions.size())){
								Ferienregion holidayregion = holidayregions.get(pos - offset);
								breadcrumb = " > " + holidayregion.getName();
								found = true;
							}
						} 
						
						
						
						// Only a matched area row opens the hierarchical detail screen. The
						// breadcrumb extra is the matched name, prefixed with " > " except for
						// continents.
						if(found){
							Intent intent = new Intent(getActivity(), HierarchicalAreaSearchDetailActivity.class);
							Bundle extras = new Bundle();
							extras.putString("breadcrumb", breadcrumb);
							intent.putExtras(extras);
							startActivity(intent);
						}
					}
			}
		});
        
        teaserImageWrapper = view.findViewById(R.id.teaserBorder);
        teaserFrameLayout = (FrameLayout)view.findViewById(R.id.teaserBorder);
        teaserResortName = (TextView) view.findViewById(R.id.teaser_resort_name);
        // The teaser is set up only when the network is online.
        if(ActivityHelper.isNetworkOnline(getActivity())){
        
	        teaserImageView = (ImageView) view.findViewById(R.id.teaser_image);
	        
	        // It stays hidden until imageReceived reports a loaded image.
	        teaserImageWrapper.setVisibility(View.INVISIBLE);
	        // open the teasered resort on click
	        teaserImageView.setClickable(true);
	        teaserImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(teaseredResort != null){
						// Records that the detail view was opened from the home-page tip and not
						// from a general search.
						SkiresortApplication.searchtype = SkiresortApplication.SearchType.SEARCH_TYPE_TIPP_HOME_SEITE;
						showResortDetails(teaseredResort.region_id);
					}
						
				}
			});
	        // Offline it is GONE instead (below), so the teaser takes no space.
	        teaserFrameLayout.setVisibility(View.VISIBLE);
        } else {
        	
        	teaserFrameLayout.setVisibility(View.GONE);
        }
          
        ImageView areaSearchBtn = (ImageView) view.findViewById(R.id.btnAreaSearch);
      	areaSearchBtn.setOnClickListener(new View.OnClickListener() {
      		@Override
      		public void onClick(View v) {
      			
      			Intent areaSearchIntent = new Intent(v.getContext(), AreaSearchActivity.class);
      			// Both search buttons use request code Constants.REQUEST_EXIT.
      			SearchActivity.this.startActivityForResult(areaSearchIntent, Constants.REQUEST_EXIT);
      		}
      	});
      	
      	ImageView regionSearchBtn = (ImageView) view.findViewById(R.id.btnRegionSearch);
      	regionSearchBtn.setOnClickListener(new View.OnClickListener() {
      		@Override
      		public void onClick(View v) {
      			
      			Intent regionSearchIntent = new Intent(v.getContext(), HierarchicalAreaSearchActivity.class);
      			SearchActivity.this.startActivityForResult(regionSearchIntent, Constants.REQUEST_EXIT);
      		}
      	});
		
		mFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		mFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
      	
      	// A startup search. Its result is dropped by searchEnded, but if the caches are still
      	// filling, this call shows the wait dialog and registers for the fill callback.
      	performSearchWithQuery("__INIT");
      if(!isInSearchMode())
      {
    	  // After 100 ms the home layout is restored on the UI thread. getActivity is checked
    	  // because the fragment may already be detached when the timer fires.
    	  new Timer().schedule(new TimerTask()
		{
			
    		
    		
			@Override
			public void run() {
				if(getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							leaveSearchLayout();

						}
					});		
			}
		}, 100L);
    	  
      }
      
      ImageView impressumButton = (ImageView) view.findViewById(R.id.impressumButton);
      impressumButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Intent showImpressumIntent = new Intent(v.getContext(), ImpressumActivity.class);
			startActivity(showImpressumIntent);
		}
      });
      
      return view;
	}
	
	/**
	 * Performs an async search, fills the results list. Shows progress when indexing.
	 * 
	 * @param query
	 */
	private void performSearchWithQuery(String query) 
	{

		try 
		{
			lastSearchQuery = query;
			// Only the newest query keeps a task running; an earlier one is cancelled first.
			if(runningSearch != null)
				runningSearch.cancel();

			// While caches fill, no task starts. The dialog can be cancelled by the user, and
			// cacheFillingEnded reruns lastSearchQuery once filling is done.
			if(DataProvider.getInstance().fillingCaches)
			{
				mProgressDialog = ProgressDialog.show(getActivity(), "", 
						LanguageHelper.getLocalizedString(R.string.detail_please_wait), true, true,
						new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {	
						mProgressDialog.hide();
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				});
	
				DataProvider.getInstance().addCacheFilledObserver(this);
			}
			else
			{
				runningSearch = new SearchTask(this, query);
				SkiresortApplication.threadPool.execute(runningSearch);
			}
		} 
		catch (Exception e) {	e.printStackTrace();	}
	}

	/**
	 * Called by SearchTask with result lists keyed "resorts", "regions", "ferienregions", "lands"
	 * and "kontinents". The adapter is built on the calling thread, and changes to the list view
	 * are posted with runOnUiThread.
	 */
	public void searchEnded(HashMap<String, List> result) {

		// A search that ends after the fragment left its activity has nowhere to show results.
		if(!lastSearchQuery.equals("__INIT") && getActivity() != null){
			final ListView resultList = (ListView) view.findViewById(R.id.lvSearchResultList);

			// If the user left the field before results arrived, the list is hidden and the
			// results are discarded.
			if(!isInSearchMode()){ // check if user has left input field
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						resultList.setVisibility(View.INVISIBLE);
					}
				});
				return;
			}
	
			
			try{	
				
				resorts = (ArrayList<Resort>)result.get("resorts");
				if(resorts == null)
					resorts = new ArrayList<Resort>();
				regions = (ArrayList<Region>)result.get("regions");
				if(regions == null)
					regions = new ArrayList<Region>();
				holidayregions = (ArrayList<Ferienregion>)result.get("ferienregions");
				if(holidayregions == null)
					holidayregions = new ArrayList<Ferienregion>();
				countries = (ArrayList<Land>)result.get("lands");
				if(countries == null)
					countries = new ArrayList<Land>();
				continents = (ArrayList<Kontinent>)result.get("kontinents");
				if(continents == null)
					continents = new ArrayList<Kontinent>();
				
				// The old adapter's rotating breadcrumb timers are stopped before it is replaced.
				if(adapter != null)
					adapter.stopTimers();
				// Sections are added only for non-empty lists; onItemClick's offset counting
				// depends on this order and rule.
				adapter = new SectionedListAdapter(view.getContext());
				
				// Resortes
				if(resorts.size() > 0)
					adapter.addSection(LanguageHelper.getLocalizedString(R.string.favs_section_header_resorts), 
							   new SearchResultAdapter(view.getContext(), resorts));
				
				if(continents.size() > 0)
					adapter.addSection(LanguageHelper.getLocalizedString(R.string.continents),
							   new ResultAdapter<Kontinent>(view.getContext(),  continents));
				
				if(countries.size() > 0)
					adapter.addSection(LanguageHelper.getLocalizedString(R.string.countries),
							   new ResultAdapter<Land>(view.getContext(),  countries));
				
				if(regions.size() > 0)
					adapter.addSection(LanguageHelper.getLocalizedString(R.string.regions),
							   new ResultAdapter<Region>(view.getContext(),  regions));
				
				if(holidayregions.size() > 0)
					adapter.addSection(LanguageHelper.getLocalizedString(R.string.holidayregions),
							   new ResultAdapter<Ferienregion>(view.getContext(),  holidayregions));
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					
						resultList.setVisibility(View.VISIBLE);
						resultList.setAdapter(adapter);
					}
				});
				
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * A loaded teaser stays hidden while search mode covers the home screen.
	 */
	public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
		teaserImageFilled = true;
		teaserImageWrapper.setVisibility( mIsInSearchMode ? View.INVISIBLE : View.VISIBLE);
	}

	public void imageFailed(ImageView receiverImageView) {
		teaserImageFilled = false;
		teaserImageWrapper.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * First tick runs immediately, then every 10 000 ms, on the timer's thread. DataProvider is
	 * read there, while image loading and text updates are posted to the UI thread. onResume calls
	 * this each time, creating a new Timer because onPause cancels the old one.
	 */
	private void initTeaserTimer(){
		if(ActivityHelper.isNetworkOnline(getActivity())){
			teaserTimer = new Timer();
			final SearchActivity activity = this;
			teaserTimer.scheduleAtFixedRate(new TimerTask()
		   {
				@Override
				public void run() {

					try {

						List<Resort> customers = DataProvider.getInstance().getWinterPackageCustomers();
						if(customers.size() > 0)
						{
							// zufälliger resort
							int rnd = (int) (Math.random() * customers.size()); 
							// Math.random() is in [0,1), so the index stays within the list. With
							// 4 customers, 0.9 × 4 = 3.6 truncates to index 3.
							int regId = customers.get(rnd).region_id;
							teaseredResort = DataProvider.getInstance().getResortById(regId);
							
							// The teaser is updated only when the resort exists, has a first image
							// and the image view was set up online.
							if(teaseredResort != null && teaseredResort.bild1 != null && teaserImageView != null){
		
								getActivity().runOnUiThread(new Runnable() {
									
									public void run() {
										// The tab may have been left since the tick posted this.
										if(getActivity() == null)
											return;
										ImageWorker imageWorker = createImageWorker();
										imageWorker.loadImage(ResortHelper.getBildLinkForResort(teaseredResort, teaserImageView.getMeasuredWidth(), 1), teaserImageView, activity, null);
						           		teaserResortName.setText(LanguageHelper.getWinerPackageName(teaseredResort));
									}
								});
							}
						}
					} catch (Exception e) {
						// Any failure in a tick hides the whole teaser frame, if the fragment is
						// still attached.
						e.printStackTrace();
						if(getActivity() != null)
							getActivity().runOnUiThread(new Runnable() {
								

								public void run() {
									teaserFrameLayout.setVisibility(View.INVISIBLE);
								}
							});
						
					}
	
				}
			}, 0, 1000*10 );
			
		}
		
		

	}
	
	/**
	 * Created once, lazily, using the teaser's measured width at the first call, and reused
	 * afterwards; it returns null while teaserImageView is unset.
	 */
	private ImageWorker createImageWorker(){
		if(mImageWorker == null && teaserImageView != null){
			mImageWorker = new ImageFetcher(getActivity(), teaserImageView.getMeasuredWidth());
			mImageWorker.setImageCache( AsyncImageLoader.getInstance().getCache());
			mImageWorker.setImageFadeIn(false);	
		}
		
		return mImageWorker;
	}
	
	/**
	 * Opens the detail screen for a resort, passing its id as the "region_id" extra.
	 */
	private void showResortDetails(int regionId)
	{
		Intent showDetailIntent = new Intent(view.getContext(), SkiresortDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("region_id", regionId);
		showDetailIntent.putExtras(bundle);
		startActivity(showDetailIntent);
	}
	
	private void tryHidingKeyboard()
	{
		try{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(txtQuery.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch(Exception e){
			
		}
	}

	/**
	 * Releases everything that keeps running: rotating breadcrumb timers, the teaser timer and any
	 * wait dialog.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter != null)
			adapter.stopTimers();
		
		if(teaserTimer != null)
			teaserTimer.cancel();
		
		if(mProgressDialog != null)
		{
			mProgressDialog.hide();
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	public boolean isInSearchMode() {
		return mIsInSearchMode;
	}
	
	/**
	 * Hides the teaser, the buttons row and the impressum button, then lets the main activity
	 * switch its own layout.
	 */
	public void switchToSearchLayout()
	{
		teaserImageWrapper.setVisibility(View.INVISIBLE);
		 
		// hide impressum button and buttons row
		RelativeLayout buttons = (RelativeLayout)view.findViewById(R.id.buttonsRow);
		buttons.setVisibility(View.INVISIBLE);
		View impressumButton = view.findViewById(R.id.impressumButton);
		impressumButton.setVisibility(View.INVISIBLE);
		
		mIsInSearchMode = true;
		SkiresortMainActivity.switchToSearchLayout();
	}
	
	/**
	 * Clearing the text fires afterTextChanged with length 0, which starts no search. Views are
	 * restored only while the fragment is attached, but the search-mode flag is reset and the
	 * timers are stopped in every case.
	 */
	public void leaveSearchLayout()
	{
		txtQuery.clearFocus();
		txtQuery.setText(null);
 
		if(teaserImageFilled)
			teaserImageWrapper.setVisibility(View.VISIBLE);
		else
			teaserImageWrapper.setVisibility(View.INVISIBLE);

		if(getActivity() != null)
	    {
	    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(txtQuery.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        
	        // show buttons row
			RelativeLayout buttons = (RelativeLayout)view.findViewById(R.id.buttonsRow);
			buttons.setVisibility(View.VISIBLE);
			
			// show impressum button only on the first tab
			if(SkiresortApplication.currentTabItem == 0)
			{
				View impressumButton = view.findViewById(R.id.impressumButton);
				impressumButton.setVisibility(View.VISIBLE);
			}
			
	        SkiresortMainActivity.leaveSearchLayout();
	        
	        // hide the result list
	        ListView resultList = (ListView)view.findViewById(R.id.lvSearchResultList);
	 		resultList.setVisibility(View.INVISIBLE);
	    }
		
		
		mIsInSearchMode = false;
		
		if(adapter != null)
			adapter.stopTimers();
	}

	/**
	 * Hides the wait dialog on the UI thread and replays the query that was typed while the caches
	 * were filling.
	 */
	public void cacheFillingEnded() 
	{
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try	{
					if(mProgressDialog != null)
						mProgressDialog.hide();

				} 
				catch(Exception e) { 
					
				}

			}
		});

		performSearchWithQuery(lastSearchQuery);
	}
	
	@Override
	public void onPause() {
		// Cancelled here and rebuilt in onResume, so the teaser rotates only while the fragment is
		// visible.
		if(teaserTimer != null)
			teaserTimer.cancel();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		initTeaserTimer();
		super.onResume();
	}
}
