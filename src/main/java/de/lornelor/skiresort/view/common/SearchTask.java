/*
 * Runs five searches through DataProvider on its own thread, in order: resorts, regions,
 * Ferienregion, Land and Kontinent. It passes the results to the delegate as one map keyed
 * "resorts", "regions", "ferienregions", "lands" and "kontinents". cancel sets a flag that is
 * checked between searches and before the callback. searchEnded runs on this worker thread, not
 * the UI thread.
 */
package de.lornelor.skiresort.view.common;

import de.lornelor.skiresort.model.Ferienregion;
import de.lornelor.skiresort.model.Kontinent;
import de.lornelor.skiresort.model.Land;
import de.lornelor.skiresort.model.Region;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;

import java.util.HashMap;
import java.util.List;

public class SearchTask extends Thread
{
	SearchTaskDelegate delegate;
	String query;
	/**
	 * volatile so that cancel called from another thread is seen by run.
	 */
	volatile boolean cancelled=false;
	
	public SearchTask(SearchTaskDelegate delegate, String query)
	{
		this.delegate=delegate;
		this.query=query;
	}

	@Override
	public void run()
	{
		List<Resort> resorts=null;
		List<Region> regions=null;
		List<Ferienregion> ferienregions=null;
		List<Land> lands=null;
		List<Kontinent> kontinents=null;
	
		// If a search throws, it and every later list stay null and the map is still delivered.
		// Example: a failing region search leaves only "resorts" filled.
		try
		{
			resorts = DataProvider.getInstance().performResortSearchForQuery(query);
			if (cancelled) return;
			
			regions = DataProvider.getInstance().performRegionSearchForQuery(query);
			if (cancelled) return;
			
			ferienregions = DataProvider.getInstance().performFerienregionsSearchForQuery(query);
			if (cancelled) return;
			
			lands = DataProvider.getInstance().performLandSearchForQuery(query);
			if (cancelled) return;
			
			kontinents = DataProvider.getInstance().performKontinentSearchForQuery(query);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Set results only callback, when task is not cancelled
		if (!cancelled)
		{
			HashMap<String, List> map = new HashMap<String, List>(); 
			map.put("resorts", resorts);
			map.put("regions", regions);
			map.put("ferienregions", ferienregions);
			map.put("lands", lands);
			map.put("kontinents", kontinents);
			
			delegate.searchEnded(map);
		}
	}

	public void cancel()
	{
		cancelled=true;
	}
	
	public interface SearchTaskDelegate
	{
		void searchEnded(HashMap<String, List> results);
	}
	
}
