/*
 * Lets the user find a resort by typing and hands the chosen resort's region_id back to the caller
 * as the activity result. Every text edit longer than two characters starts a SearchTask on the
 * shared thread pool. If DataProvider is still filling its caches, it shows a wait dialog instead
 * and registers as an observer; cacheFillingEnded then retries with lastSearchQuery. Results come
 * back through searchEnded, which rebuilds the adapter on the UI thread.
 */
package de.lornelor.skiresort.view.favourites;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.SearchResultAdapter;
import de.lornelor.skiresort.view.SkiresortBaseActivity;
import de.lornelor.skiresort.view.common.SearchTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavouriteSearchActivity extends SkiresortBaseActivity implements DataProvider.CacheFillObserver, SearchTask.SearchTaskDelegate {

    /* **********************************************************************
	* The global resources
	********************************************************************** */

	// The result
	List<Resort> resorts;

	// The result adapter
	SearchResultAdapter adapter;

	// The main view
	private View view;

	// The current running search
	SearchTask runningSearch = null;

	// the last search
	String lastSearchQuery;

	// The query text field
	public TextView txtQuery;

	// The progress dialog
	ProgressDialog mProgressDialog;

    /* **********************************************************************
	* The global methods
	********************************************************************** */

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child started with REQUEST_EXIT that ends OK makes this activity also return OK and
		// close, so the exit passes on to this activity's caller.
		if (requestCode == Constants.REQUEST_EXIT && resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

	// Initialize the activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Loading the Layout
		setContentView(R.layout.activity_search);

		// Load the view
		view = findViewById(R.id.skiresort_search_fragment);

		((RelativeLayout) view).removeView(view.findViewById(R.id.teaserBorder));
		// INVISIBLE hides the buttons row but keeps its space in the layout, unlike GONE.
		view.findViewById(R.id.buttonsRow).setVisibility(View.INVISIBLE);

		// Set query text field
		txtQuery = (TextView) view.findViewById(R.id.search_txtQuery);
		txtQuery.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			// Perform the search as the query string is entered
			@Override
			public void afterTextChanged(Editable s) {
				// Only queries of three or more characters search: "Zer" starts one, "Ze" does not
				// and leaves the previous results shown.
				if (s.length()>2){
					performSearchWithQuery(s.toString());
				}
			}
		});
		txtQuery.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		txtQuery.setHint(LanguageHelper.getLocalizedString(R.string.search_field_hint_fav));

		// Set list view
		ListView resultList = (ListView) view.findViewById(R.id.lvSearchResultList);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView av, View v, int pos, long l) {
				// The adapter is built from the same resorts list, so a row position indexes
				// straight into it.
				if (pos <= resorts.size()) {
					Resort r = resorts.get(pos);

					Intent resultIntent = new Intent();
					// The caller reads "region_id" from this intent; FavouritesActivity handles it
					// under INTENT_RESULT_FAV_SEARCH and adds that resort as a favourite.
					resultIntent.putExtra("region_id", r.region_id);
					setResult(RESULT_OK, resultIntent);
					FavouriteSearchActivity.this.finish();
				}
			}
		});

		txtQuery.requestFocus();
	}

	// Perform search using the given query
	private void performSearchWithQuery(String query) {
		try {
			// Stored first so that cacheFillingEnded can retry the newest query and searchEnded
			// can check it.
			lastSearchQuery = query;
			if (runningSearch != null) runningSearch.cancel();

			// While caches fill, no task starts; the modal dialog stays up until
			// cacheFillingEnded, which reruns lastSearchQuery.
			if (DataProvider.getInstance().fillingCaches) {
				mProgressDialog = ProgressDialog.show(this, "", LanguageHelper.getLocalizedString(R.string.detail_please_wait), true);
				DataProvider.getInstance().addCacheFilledObserver(this);
			} else {
				runningSearch = new SearchTask(this, query);
				SkiresortApplication.threadPool.execute(runningSearch);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// The searchTaskDelegate
	public void searchEnded(final HashMap<String, List> result) {
		// searchEnded may be called off the UI thread, so list and adapter changes are posted to
		// it.
		runOnUiThread(new Runnable() {
			public void run() {
				// Results for the "__INIT" query are not shown.
				if (!lastSearchQuery.equals("__INIT")) {
					ListView resultList = (ListView) view.findViewById(R.id.lvSearchResultList);
					resultList.setVisibility(View.VISIBLE);

					try {
						// A missing "resorts" entry becomes an empty list, so the adapter and the
						// click handler never see null.
						resorts = (ArrayList<Resort>) result.get("resorts");
						if (resorts == null)
							resorts = new ArrayList<Resort>();

						// The replaced adapter's timers are stopped, else they keep running after
						// it leaves the list.
						if (adapter != null) adapter.stopTimers();

						adapter = new SearchResultAdapter(view.getContext(), resorts);
						resultList.setAdapter(adapter);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
	}

	// Stop timers
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) adapter.stopTimers();
		// Unregistering keeps DataProvider from calling cacheFillingEnded on a destroyed activity.
		DataProvider.getInstance().removeCacheFilledObserver(this);
	}

	@Override
	public void cacheFillingEnded() {
		// The retry takes the task branch once fillingCaches is false.
		mProgressDialog.dismiss();
		this.performSearchWithQuery(lastSearchQuery);
	}

}
