/*
 * Stores the user's resort and region favourites as Gson JSON lists in the "skiresort_prefs"
 * SharedPreferences. It also works through a queue of resort ids one at a time to keep their
 * offline data fresh. syncNext picks a random queued id and, if the data is stale, starts
 * ResortDetailService. resortDetailServiceEnded saves the result and may start a pist plan
 * download with AsyncToFileLoader. Each callback clears requestRunning and calls syncNext again,
 * so the queue drains through this chain of callbacks. Once the queue is empty, syncNext starts a
 * sponsor update each time it is called.
 */
package de.lornelor.skiresort.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.trans.RegionFavourite;
import de.lornelor.skiresort.model.trans.ResortFavourite;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.service.ResortDetailService;
import de.lornelor.skiresort.service.UpdateSponsorService;
import de.lornelor.skiresort.service.request.ResortDetailRequestDataObject;
import de.lornelor.skiresort.service.request.UpdateSponsorRequestDataObject;
import de.lornelor.skiresort.service.response.ResortDetailResponseDataObject;
import de.lornelor.skiresort.view.SkiresortMainActivity;
import de.lornelor.skiresort.view.hierarchical.HierarchicalAreaSearchDetailActivity;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavouriteHelper implements 
ResortDetailService.ResortDetailServiceCallback, 
AsyncToFileLoader.AsyncToFileLoaderCallback {

    /** Singleton instance of this class. */
    private static FavouriteHelper instance = null;
    
    /**
     * The instance is created lazily on the first call. Every caller, including the delayed retry
     * in resortDetailServiceFailed, works with this same object and its queue.
     */
    public static FavouriteHelper getInstance() {
        if (instance == null) {
            instance = new FavouriteHelper();
        }
        return instance;
    }
    
    /**
     * Returned by both addFavourite overloads.
     */
    public static enum FavouriteHelperResult {
        success,
        maximum_reached,
        already_there;
    }
 	
    /**
     * Region ids of resorts waiting for a sync; addResortForSync adds each id only once.
     */
    private List<Integer> idsToSync;
    /**
     * True while a detail request or a pist plan download is in progress; while it is set,
     * syncNext does nothing, so only one sync runs at a time.
     */
    private boolean requestRunning;
    /**
     * The id being synced right now. The callbacks get no id, so they use this field to remove the
     * finished entry from idsToSync.
     */
    private int regionIdToSync;

	private FavouriteHelper() {
		idsToSync = new ArrayList<Integer>();
	}
	
    /**
     * This does nothing while the app is inactive or a request is running. An empty queue starts
     * an UpdateSponsorService call instead of a sync.
     */
    public void syncNext() {
        if (SkiresortApplication.appIsActive && this.idsToSync != null && !requestRunning) {
        	if (this.idsToSync.size() == 0) {
        		UpdateSponsorService us = new UpdateSponsorService("updateSponsor", new UpdateSponsorRequestDataObject());
        		us.executeService();
        	} else {
            	requestRunning = true;
	            
	        	// choose the next ID randomly
	            int rndIndex = (int)(Math.random() * this.idsToSync.size());
	            // With 3 queued ids, Math.random() = 0.7 gives (int)2.1 = index 2.
	            int idToSync = this.idsToSync.get(rndIndex);
	            regionIdToSync = idToSync;
	            
	            // If anything below throws, the catch block removes this id by value;
	            // Integer.valueOf makes it call remove(Object) rather than remove(int index), so
	            // the call does not go on to the same failure.
	            try {
					Resort r = DataProvider.getInstance().getResortById(idToSync);
					if (r != null) {
						// only do a small Sync if the data is older than half an hour
						Date lastSync = r.zeitpunkt_aktualisierung;
						boolean syncNeccessary = false;
						// Only data that is stored offline and has a timestamp can be skipped;
						// anything else is always fetched.
						if (lastSync == null || r.offline == null || r.offline == false) {
							syncNeccessary = true;
						} else {
							// Data saved 40 minutes ago gives 2400 seconds, which is more than
							// RESORT_DATA_VALID_TIME (1800), so it is synced.
							long diffInSeconds = (new Date().getTime() - lastSync.getTime()) / 1000;
		        			if (diffInSeconds > Constants.RESORT_DATA_VALID_TIME) {
			        			// older than x seconds! get new!
		        				syncNeccessary = true;
			        		}
						}

						// check if a pistplan is set
						if (!syncNeccessary) {
							// Data that is fresh enough is still fetched again when ResortHelper
							// reports that the offline pist plan is not OK.
							syncNeccessary = !ResortHelper.getOfflinePistenplanIsOk(r);
						}

						if (!syncNeccessary) {
							// requestRunning has to be false before the recursive call, or
							// syncNext would return at once and the queue would stall.
							requestRunning = false;
							this.idsToSync.remove(rndIndex);
							syncNext();
						} else {

							// Passing this routes the outcome to resortDetailServiceEnded or
							// resortDetailServiceFailed, which continue the queue.
							ResortDetailService resortDetailService = new ResortDetailService(
								"getDetails",
								new ResortDetailRequestDataObject(),
								this,
								idToSync,
								false);
							resortDetailService.executeService();

						}
						
					} else {
						// this resort is gone! remove from resorts for sync!
						this.idsToSync.remove(rndIndex);
						requestRunning = false;
						syncNext();
					}
				} catch (Exception e) {
					// drop it, as a gone resort, else the next call fails the same way at once
					this.idsToSync.remove(Integer.valueOf(idToSync));
					requestRunning = false;
					syncNext();
				}
	        }
        }
    }
        
	/**
	 * This always calls syncNext; if a request is already running, the new id simply waits in the
	 * queue for a later pass.
	 */
	public void addResortForSync(int id) {
		if (!this.idsToSync.contains(id)) {
			this.idsToSync.add(new Integer(id));
		}
		this.syncNext();
	}

	/**
	 * Saves the refreshed resort as offline data, updates the matching resort favourite if one
	 * exists, and downloads the pist plan when it is not cached. Then it removes the synced id
	 * from the queue.
	 */
	@Override
	public void resortDetailServiceEnded(String serviceCode, ResortDetailResponseDataObject responseObject) {
		Log.d("FAVORITEHELPER", "resortDetailServiceEnded!");

		try {
			Dao<Resort,Integer> dao = DataProvider.getHelper().getDao(Resort.class);
			
			// init
			Resort r = responseObject.getResort();
			
			if (r != null) {

	            // Stamping the time now and setting offline to true lets syncNext skip this resort
	            // for the next RESORT_DATA_VALID_TIME seconds.
	            r.zeitpunkt_aktualisierung = new java.util.Date();
	            r.offline = true;
				
				// update Resort favourite if stored
				ResortFavourite f = FavouriteHelper.getInstance().getResortfavouritByRegionId(r.region_id);
				// The old plan name is captured before the favourite is overwritten, so the
				// cleanup below can compare old and new.
				String oldPistPlan = f != null ? f.pistPlanFileName : null;
				if (f != null) {
					// update Resort Favourite
					f.name = LanguageHelper.getRegionName(r);
					f.bcTexts = LanguageHelper.getBreadcrumbs(r);
					f.region_offen = r.region_offen;
					f.locations = LanguageHelper.getLocations(r);
					f.pistPlanFileName = CryptoHelper.decrypt(r.pistenplan_datei);
					FavouriteHelper.getInstance().updateResortFavourite(f);
				}
				
				DataProvider.getInstance().saveResort(r, dao, false);

				boolean imageLoadingNecessary = false;	

				// start pistpllan loading if necessary
				if (r.pistenplan_datei != null) {					
	                String pistenplan_datei = CryptoHelper.decrypt(r.pistenplan_datei);
	                String filename = ResortHelper.extractPistPlanFilename(pistenplan_datei);
					
            		// The download is started only when this cache file is missing; a file that is
            		// already there is treated as up to date.
            		File localFile = new File(SkiresortApplication.getCacheDirectory() + "/" + filename);
            		
            		if (!localFile.exists()) {
                		// the image is *not* here => download!
            			imageLoadingNecessary = true;
                		Log.d("FAVORITEHELPER", "Fetching pist plan for region " + r.region_id);
                		
                        // requestRunning stays true until onDataReceived runs on the pool thread
                        // and continues the queue.
                        SkiresortApplication.threadPool.execute(new AsyncToFileLoader(pistenplan_datei, this, filename));

    					// delete old pist plan (if new arrived)
						ResortFavourite rf = this.getResortfavouritByRegionId(r.region_id);
						// By this point rf has been re-read and already holds the new plan.
						// Example: if oldPistPlan ends in a.jpg and the new one ends in b.jpg, the
						// cached a.jpg is deleted.
						if (rf != null && oldPistPlan != null) {
	        				try {
	        					if (!pistenplan_datei.equals(oldPistPlan)) {
	        						String oldFileName = SkiresortApplication.getCacheDirectory() + "/" + ResortHelper.extractPistPlanFilename(oldPistPlan);
	        						File oldFile = new File(oldFileName);
	        						oldFile.delete();
	        					}
	        				} catch (Exception e) {
		        				// ignore!
	        				}
						}
            		}
				}
				
		        // remove from ids if it is deleted
				int remIndex = this.idsToSync.indexOf(this.regionIdToSync);
				// regionIdToSync is an int, so indexOf boxes it and searches by value; the found
				// index is then removed.
				if (remIndex > -1) {
					this.idsToSync.remove(remIndex);
				}

				// continue directly if no pist plan download has been started
				if (!imageLoadingNecessary) {
					// When a download has started, continuing is left to onDataReceived.
					requestRunning = false;
					syncNext();
				}
			} else {
				// A response without a resort drops the id, so it is not requested again.
				int remIndex = this.idsToSync.indexOf(this.regionIdToSync);
				if (remIndex > -1) {
					this.idsToSync.remove(remIndex);
				}
				requestRunning = false;
				syncNext();
			}
		} catch (Exception e) {
			// The id is not removed here, so it stays in the queue and can be picked again.
			e.printStackTrace();
			requestRunning = false;
			syncNext();
		}
	}

	/**
	 * On failure, the id is dropped only when the message exactly equals the localized
	 * resort-deleted text; any other failure keeps it queued for a retry.
	 */
	@Override
	public void resortDetailServiceFailed(String serviceCode, String message) {
		Log.d("FAVORITEHELPER", "resortDetailService FAILED!");
		requestRunning = false;

		// the resort does not exist anymore => do not try again
		if (LanguageHelper.getLocalizedString(R.string.msg_resort_deleted).equals(message)) {
			int remIndex = this.idsToSync.indexOf(this.regionIdToSync);
			if (remIndex > -1) {
				this.idsToSync.remove(remIndex);
			}
		}

		// retry later, wait longer when offline
		SkiresortMainActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is created inside runOnUiThread, so it posts to the main thread. The
				// retry waits 500 ms when online and 10 s when offline.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						FavouriteHelper.instance.syncNext();
					}
				}, SkiresortApplication.isOnline() ? 500L : 10000L);
			}
		});
	}

	/**
	 * success is not checked. A failed download only logs, refreshes the favourites view and moves
	 * on to the next id.
	 */
	@Override
	public void onDataReceived(String url, boolean success) {
		Log.d("FAVORITEHELPER", "image data received! (url: " + url + " | success:" + success + ")");
		requestRunning = false;
		SkiresortMainActivity.updateFavorites();
		syncNext();
	}

	/**
	 * A new favourite counts as a duplicate when List.contains, through ResortFavourite.equals,
	 * finds an equal entry. Only a successful add queues the resort for sync.
	 */
	public FavouriteHelperResult addFavourite(Resort r) {
		List<ResortFavourite> favs = loadResortFavourites();
		ResortFavourite rf = new ResortFavourite();
		rf.name = LanguageHelper.getRegionName(r);
		rf.region_id = r.region_id;
		rf.region_offen = r.region_offen;
		rf.bcTexts = LanguageHelper.getBreadcrumbs(r);
		rf.pistPlanFileName = CryptoHelper.decrypt(r.pistenplan_datei);
		FavouriteHelperResult result;
		if (!favs.contains(rf)) {
			// With MAX_RESORT_FAVOURITES at 20, a list that already holds 20 entries returns
			// maximum_reached and nothing is saved.
			if (favs.size() == Constants.MAX_RESORT_FAVOURITES) {
				result = FavouriteHelperResult.maximum_reached;
			} else {
				favs.add(rf);
				FavouriteHelper.getInstance().saveResortFavourites(favs);
				addResortForSync(r.region_id);
				result = FavouriteHelperResult.success;
			}
		} else {
			result = FavouriteHelperResult.already_there;
		}
		return result;
	}

	/**
	 * Region favourites are only stored; they are never queued for sync.
	 */
	public FavouriteHelperResult addFavourite(String breadcrumb, HierarchicalAreaSearchDetailActivity.Listtype type) {
		List<RegionFavourite> favs = loadRegionFavourites();
		RegionFavourite rf = new RegionFavourite();
		rf.breadcrumb_de = breadcrumb;
		// The ordinal is stored, so reordering the Listtype constants changes the meaning of
		// favourites already saved.
		rf.listType = type.ordinal();
		FavouriteHelperResult result;
		if (!favs.contains(rf)) {
			if (favs.size() == Constants.MAX_REGION_FAVOURITES) {
				result = FavouriteHelperResult.maximum_reached;
			} else {
				favs.add(rf);
				FavouriteHelper.getInstance().saveRegionFavourites(favs);
				result = FavouriteHelperResult.success;
			}
		} else {
			result = FavouriteHelperResult.already_there;
		}
		return result;
	}

	/**
	 * index must be a valid position in the stored list. The cached plan file of the removed entry
	 * is deleted along with it.
	 */
	public void removeResortFavourite(int index) {
		List<ResortFavourite> favs = loadResortFavourites();
		ResortFavourite rf = favs.get(index);
		favs.remove(index);
		FavouriteHelper.getInstance().saveResortFavourites(favs);

		// delete the cached pist plan of the removed favourite
		if (rf.pistPlanFileName != null) {
			String filename = SkiresortApplication.getCacheDirectory() + "/" + ResortHelper.extractPistPlanFilename(rf.pistPlanFileName);
			File f = new File(filename);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	public void removeRegionFavourite(int index) {
		List<RegionFavourite> favs = loadRegionFavourites();
		favs.remove(index);
		FavouriteHelper.getInstance().saveRegionFavourites(favs);
	}

	/**
	 * Every call parses a new list from preferences; changes take effect only when the list is
	 * passed to saveRegionFavourites. A missing or empty value gives an empty list.
	 */
	public List<RegionFavourite> loadRegionFavourites() {
		String stored = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE)
				.getString(Constants.PREFS_KEY_REGION_FAVS, null);
		List<RegionFavourite> result;
		if (stored != null && stored.length() > 0) {
			Gson gson = new Gson();
			Type listType = new TypeToken<List<RegionFavourite>>() {}.getType();
			result = gson.fromJson(stored, listType);
		} else {
			result = new ArrayList<RegionFavourite>();
		}
		return result;
	}

	/**
	 * commit writes the preferences synchronously before returning.
	 */
	public void saveRegionFavourites(List<RegionFavourite> favs) {
		String toStore = new Gson().toJson(favs);
		SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.PREFS_KEY_REGION_FAVS, toStore);
		editor.commit();
	}

	public List<ResortFavourite> loadResortFavourites() {
		String stored = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE)
				.getString(Constants.PREFS_KEY_RESORT_FAVS, null);
		List<ResortFavourite> result;
		if (stored != null && stored.length() > 0) {
			Gson gson = new Gson();
			Type listType = new TypeToken<List<ResortFavourite>>() {}.getType();
			result = gson.fromJson(stored, listType);
		} else {
			result = new ArrayList<ResortFavourite>();
		}
		return result;
	}

	/**
	 * The entry with the same region_id is replaced and saved; if there is no match, nothing is
	 * added or written.
	 */
	public void updateResortFavourite(ResortFavourite f) {
		List<ResortFavourite> favs = loadResortFavourites();
		int i = 0;
		for (ResortFavourite stored : favs) {
			if (f.region_id == stored.region_id) {
				favs.set(i, f);
				saveResortFavourites(favs);
				break;
			}
			i++;
		}
	}

	public void saveResortFavourites(List<ResortFavourite> favs) {
		String toStore = new Gson().toJson(favs);
		SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.PREFS_KEY_RESORT_FAVS, toStore);
		editor.commit();
	}

	/**
	 * Each call reloads the list from preferences and returns the first entry whose region_id
	 * matches, or null.
	 */
	public ResortFavourite getResortfavouritByRegionId(int region_id) {
		ResortFavourite rf = null;
		List<ResortFavourite> favs = loadResortFavourites();
		for (ResortFavourite rfav : favs) {
			if (rfav.region_id == region_id) {
				rf = rfav;
				break;
			}
		}
		return rf;
	}
}
