/*
 * Serves as the app's single entry point to the local resort database, which is kept through
 * ORMLite, and drives the network syncs that refill it. A full sync runs performSync, then
 * coredataServiceEnded rewrites continents, countries, regions and holiday regions and starts the
 * resort download. resortsFetched stores each delivered batch through saveResort, and
 * resortSyncServiceEnded records the sync dates, refreshes the winter-package flags, deletes
 * resorts not touched in this run and rebuilds the search cache. A small sync skips the core data
 * and updates only status, weather and snow columns of resorts already stored. Resort text search
 * runs over an in-memory map of region id to decrypted search text, while hierarchy, map and
 * lookup queries read the database directly.
 */
package de.lornelor.skiresort.providers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseConnection;

import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.CryptoHelper;
import de.lornelor.skiresort.helpers.DatabaseHelper;
import de.lornelor.skiresort.helpers.FavouriteHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Event;
import de.lornelor.skiresort.model.Ferienregion;
import de.lornelor.skiresort.model.Kontinent;
import de.lornelor.skiresort.model.Land;
import de.lornelor.skiresort.model.Livestream;
import de.lornelor.skiresort.model.Region;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.Unterkunft;
import de.lornelor.skiresort.model.Webcam;
import de.lornelor.skiresort.model.Wetter;
import de.lornelor.skiresort.model.trans.ResortFavourite;
import de.lornelor.skiresort.service.CoredataService;
import de.lornelor.skiresort.service.GetForceSyncDateService;
import de.lornelor.skiresort.service.GetWPCustomersService;
import de.lornelor.skiresort.service.ResortSyncService;
import de.lornelor.skiresort.service.UpdateSponsorService;
import de.lornelor.skiresort.service.request.CoreDataRequestDataObject;
import de.lornelor.skiresort.service.request.GetForceSyncDateRequestDataObject;
import de.lornelor.skiresort.service.request.GetWPCustomersServiceRequestDataObject;
import de.lornelor.skiresort.service.request.ResortSyncRequestDataObject;
import de.lornelor.skiresort.service.request.UpdateSponsorRequestDataObject;
import de.lornelor.skiresort.service.response.CoreDataResponseDataObject;
import de.lornelor.skiresort.service.response.GetForceSyncDateResponseDataObject;
import de.lornelor.skiresort.service.response.GetWPCustomersServiceResponseDataObject;
import de.lornelor.skiresort.service.response.ResortSyncResponseDataObject;
import de.lornelor.skiresort.view.SkiresortMainActivity;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class DataProvider implements ResortSyncService.ResortSyncServiceCallback, CoredataService.CoreDataServiceCallback, GetForceSyncDateService.GetForceSyncDateServiceCallback, GetWPCustomersService.GetWPCustomersServiceCallback
{
  /**
   * Log tag used by the error logging in resortSyncServiceFailed and getWPCustomersEnded.
   */
  private static final String TAG = "DataProvider";
  /**
   * Singleton created lazily by getInstance; the same object receives every service callback, so
   * its flags describe the one sync in progress.
   */
  private static DataProvider instance;
  
  /**
   * Shared ORMLite helper for the application context, created on first access by getHelper and
   * reused by every DAO getter and raw query.
   */
  private static DatabaseHelper databaseHelper = null;
  
  /**
   * Set when a full or small sync starts. resortsFetched stamps it into each saved resort's
   * importTimestamp, and removeOldResorts deletes every resort whose stamp is older, so it must
   * not change while a sync is running.
   */
  private static Date timestampOfSync = null;
  /**
   * Search cache mapping region_id to the decrypted searchFullText of a resort. It is static,
   * filled by fillCache, emptied after each successful sync and by clearSearchIndex, and trimmed
   * by removeOldResorts.
   */
  private static HashMap<Integer, String> cachedSearchIndexes = new HashMap<>();
  
  /**
   * Activity given to checkFullSyncNeeded; used for the UI-thread hint on failures and for showing
   * the sync hint when it is the main activity.
   */
  private Activity callingActivity = null;
  
  /**
   * Time in milliseconds at which the offline hint was last handled; both failure callbacks
   * compare against it to throttle the hint.
   */
  private long timestampOfShowingOfflineHint = 0;
  private static final long TIMESPAN_BETWEEN_OFFLINE_HINTS = 1000 * 60 * 5; // 5 minutes
  
  /**
   * Callback for code that must wait until fillCache has loaded the search map; observers are
   * removed after they have been told once.
   */
  public interface CacheFillObserver
  {
    /**
     * Called on the thread that ran fillCache, after every resort row has been read into the
     * cache.
     */
    public void cacheFillingEnded();
  }
  /**
   * Callback for the start and end of a full or small sync; registrations last for one sync only,
   * because both end paths clear the list.
   */
  public interface SyncObserver
  
  {
    /**
     * Called when performSync or performSmallSync actually starts a download, not when the call is
     * ignored because a sync is running.
     */
    public void syncStarted();
    /**
     * Receives true from resortSyncServiceEnded and false from resortSyncServiceFailed, which also
     * covers core data failures.
     */
    public void syncEnded(boolean successful);
  }
  
  /**
   * Created on the first addCacheFilledObserver call; stays null until then, so every use checks
   * for null.
   */
  private List<CacheFillObserver> observersToInformAfterFillingCache;
  /**
   * Created on the first addSyncObserver call; cleared after each sync end, so observers must
   * register again for the next sync.
   */
  private List<SyncObserver> observersToInformAfterSync;
  
  /**
   * Guard that lets only one sync run at a time; set by performSync and performSmallSync and reset
   * by both end callbacks.
   */
  public boolean syncIsRunning = false; 
  
  /**
   * True when no small sync is due; recomputed from smallSyncNeeded at construction and on sync
   * checks, and set true after a successful sync.
   */
  public boolean listIsSynchronized = false;
  /**
   * Decides how resortsFetched saves each resort: true updates only the small-sync columns, false
   * writes the whole resort and its child lists.
   */
  boolean isSmallSync = false;
  /**
   * Limit used by performResortSearchForQuery when building the database query; the loop there
   * lets at most 51 ids into the clause.
   */
  int MAX_SEARCH_RESULTS = 50;
  /**
   * DAOs below are created lazily by their getters and kept for the lifetime of the singleton;
   * code should use the getters, not the fields.
   */
  Dao<Resort, Integer> resortDao;
  
  Dao<Einstiegspunkt, Integer> entrypointDao;
  Dao<Event, Integer> eventDao;
  
  Dao<Wetter, Integer> weatherDao;
  
  Dao<Unterkunft, Integer> unterkunftDao;
  Dao<Webcam, Integer> webcamDao;
  Dao<Livestream, Integer> livestreamDao;
  
  /**
   * True only while fillCache is reading rows into the search map; observers registered with
   * addCacheFilledObserver are told when it drops back.
   */
  public boolean fillingCaches = false;
  
  /**
   * Creates the resort DAO from the shared helper on first call and returns the same instance
   * afterwards; the other DAO getters follow the same pattern.
   */
  Dao<Resort, Integer> getResortDao() throws SQLException
  {
    if (resortDao == null)
    {
      resortDao = getHelper().getDao(Resort.class);
    }
    return resortDao;
  }
  
    
  Dao<Einstiegspunkt, Integer> getEntrypointDao() throws SQLException
  {
    if (entrypointDao == null)
    {
      entrypointDao = getHelper().getDao(Einstiegspunkt.class);
    }
    return entrypointDao;
  }
  
  Dao<Event, Integer> getEventDao() throws SQLException
  {
    if (eventDao == null)
    {
      eventDao = getHelper().getDao(Event.class);
    }
    return eventDao;
  }
  
  Dao<Wetter, Integer> getWeatherDao() throws SQLException
  {
    if (weatherDao == null)
    {
      weatherDao = getHelper().getDao(Wetter.class);
    }
    return weatherDao;
  }
  
  Dao<Unterkunft, Integer> getUnterkunftDao() throws SQLException
  {
    if (unterkunftDao == null)
    {
      unterkunftDao = getHelper().getDao(Unterkunft.class);
    }
    return unterkunftDao;
  }
  
  Dao<Webcam, Integer> getWebcamDao() throws SQLException
  {
    if (webcamDao == null)
    {
      webcamDao = getHelper().getDao(Webcam.class);
    }
    return webcamDao;
  }
  
  Dao<Livestream, Integer> getLivestreamDao() throws SQLException
  {
    if (livestreamDao == null)
    {
      livestreamDao = getHelper().getDao(Livestream.class);
    }
    return livestreamDao;
  }
  
  /**
   * Opens the database helper as soon as the class is loaded, so
   * SkiresortApplication.getAppContext must already return a context at that point.
   */
  static
  {
    getHelper();
  }

  /**
   * Private because getInstance hands out the single instance; starts with listIsSynchronized true
   * only if the last small sync is recent enough.
   */
  private DataProvider()
  {
    listIsSynchronized = !smallSyncNeeded();
  }

  /**
   * Lazily creates the singleton on the first call; later calls return the same object with its
   * flags and observers.
   */
  public static DataProvider getInstance()
  {
    if (instance == null) {
      instance = new DataProvider();
    }
    return instance;
  }
  
  /**
   * Obtains the helper from OpenHelperManager with the application context once and keeps it in
   * the static field for all later calls.
   */
  public static DatabaseHelper getHelper()
  {
    if(databaseHelper == null)
    {
      databaseHelper = OpenHelperManager.getHelper(SkiresortApplication.getAppContext(), DatabaseHelper.class);                
    }
          
    return databaseHelper;
  }

    /**
     * Starts the full-sync check: it stores the activity for later hints and asks the server for
     * its forced sync date, whose answer arrives in getForceSyncDateEnded or
     * getForceSyncDateFailed.
     */
    public void checkFullSyncNeeded(Activity callingActivity)
    {
          this.callingActivity = callingActivity;      
      
      GetForceSyncDateService cs = new GetForceSyncDateService("checkForceSyncDate", new GetForceSyncDateRequestDataObject(), this);
      cs.executeService();
    }
    
  /**
   * Moves on to sync only when the server returned a forced sync date; with a null response or
   * null date nothing further happens in this path.
   */
  @Override
  public void getForceSyncDateEnded(String id, GetForceSyncDateResponseDataObject responseObject)
  {
    if (responseObject != null && responseObject.forceSyncDate != null)
    {
      sync(responseObject.forceSyncDate);
    }
  }
  
  /**
   * Handles an unreachable server by re-evaluating whether a small sync is due, then records the
   * hint time on the UI thread if the five-minute throttle allows it.
   */
  @Override
  public void getForceSyncDateFailed(String id, String message)
  {
    listIsSynchronized = !smallSyncNeeded();
    
    if (callingActivity != null)
    {
      // Throttle check: with the last hint handled 3 minutes ago, 180000 ms is below 300000 ms and
      // nothing is posted; after 6 minutes the runnable runs.
      if(System.currentTimeMillis() - timestampOfShowingOfflineHint > TIMESPAN_BETWEEN_OFFLINE_HINTS)
      {
        try
        {
          callingActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // Only the timestamp is updated here; since resortSyncServiceFailed reads the same
              // field, this also delays that method's message by up to five minutes.
              timestampOfShowingOfflineHint = System.currentTimeMillis();
            }
          });
        } catch (RuntimeException re)
        {
          // A finishing or destroyed activity can make posting fail; the error is printed and the
          // callback returns normally.
          re.printStackTrace();
        }
      }
    }
    
  }
    
    /**
     * Decides whether to show the sync hint and then always starts the winter-package customer
     * download, whose callback leads on to syncFavourites. It does not start a full sync itself;
     * performSync must be called separately.
     */
    public void sync(Date forceSyncDate)
    {
      // Ignored while a sync is running, so neither the hint nor the customer download is started
      // then.
      if(!syncIsRunning)
      {
        listIsSynchronized = !smallSyncNeeded();
        
        SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
        
        // When no full sync has ever been stored, a fixed fallback timestamp in
        // Constants.formatter's format is used, so the age check below still has a date to parse.
        String last_sync = prefs.getString("last_full_sync_v_1_2", null);
        if(last_sync == null)
          last_sync = "18-11-2015 15:15:00";
        // Persisted count of sync hints shown; it is increased and saved with each shown hint and
        // reset once the last hint is old enough.
        int nrHintsShown = prefs.getInt("SYNC_NR_HINTS", 0);
        
        boolean hintDue = false;
        
        // check when the last sync hint was shown
        try
        {
          String lastHintString = prefs.getString("SYNC_LAST_TS", null);
          Date latestHintTimestamp = null;
          if(lastHintString != null)
            latestHintTimestamp = Constants.formatter.parse(lastHintString);
          
          if(last_sync != null)
          {
            Date d_last_sync = Constants.formatter.parse(last_sync);    
            // Ages are computed in seconds, so the Constants intervals compared below must be
            // given in seconds as well.
            long timePassedSinceFullSync = (new Date().getTime() - d_last_sync.getTime()) / 1000;
            
            // With no stored hint time the age is Long.MAX_VALUE, so the counter reset happens and
            // the two-hour spacing check passes on the first hint.
            long timePassedSinceLastHint = Long.MAX_VALUE;
            
            if(latestHintTimestamp != null)
            {
              timePassedSinceLastHint = (new Date().getTime() - latestHintTimestamp.getTime()) / 1000;
            }
            
            // reset the hint counter if the last hint is more than 60 days old
            if(timePassedSinceLastHint > Constants.TIME_BETWEEN_SYNCS)
            {
              // Only the local value is reset; it reaches the preferences only if a hint is shown
              // below and the incremented counter is saved.
              nrHintsShown = 0;
            }
            
            // the hint is due if the last full sync is older than 60 days or a newer forced sync date exists,
            // but it is shown at most every 2 hours
            if ( 
                (timePassedSinceFullSync > Constants.TIME_BETWEEN_SYNCS) || // if the last update is more than 60 days ago we show it
                (forceSyncDate != null && forceSyncDate.after(d_last_sync))
               )
            {
              // Example: last full sync older than the interval, last hint 30 minutes ago; the
              // first condition holds, but the hint stays off until the spacing interval has
              // passed.
              if(timePassedSinceLastHint > Constants.TIME_BETWEEN_SYNC_HINTS)
              {
                hintDue = true;
                
                nrHintsShown++;
                  
                // Saving the counter and the hint time right away makes the spacing check hold
                // across app restarts.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("SYNC_NR_HINTS", nrHintsShown);
                editor.putString("SYNC_LAST_TS", Constants.formatter.format(new Date()));
                editor.commit();
              }
            }
          }
        }
        catch(Exception e){}
        
        // Any parse failure in the block above leaves hintDue false, so unreadable preferences
        // suppress the hint instead of failing the sync.
        if(hintDue && callingActivity instanceof SkiresortMainActivity)
        {
          ((SkiresortMainActivity) callingActivity).showSyncHint();  
        }
        
        // Runs whether or not a hint was due; getWPCustomersEnded and the failure callback both
        // continue with syncFavourites.
        GetWPCustomersService wps = new GetWPCustomersService("WPCustomers", new GetWPCustomersServiceRequestDataObject(), this);
        wps.executeService();
      }
      
      
    }
    
    /**
     * Last step of the check chain: with stored favourites, each favourite region id is queued
     * with FavouriteHelper for syncing; with none, or a null list, the sponsor update service is
     * started instead.
     */
    public void syncFavourites()
    {
      List<ResortFavourite> favs = FavouriteHelper.getInstance().loadResortFavourites();
      if(favs != null && favs.size() > 0)
      {
        for(ResortFavourite rf : favs)
        {
          FavouriteHelper.getInstance().addResortForSync(rf.region_id);
        }
      }
      else
      {
        UpdateSponsorService us = new UpdateSponsorService("updateSponsor", new UpdateSponsorRequestDataObject());
        us.executeService();
      }
    }
    
    /**
     * Starts a full sync: marks the sync as running, tells the observers, clears the small-sync
     * flag and takes the timestamp that marks resorts saved in this run. Calls made while a sync
     * runs are ignored.
     */
    public void performSync()
    {
      if(!syncIsRunning)
      {
        this.syncIsRunning = true;
        if(observersToInformAfterSync != null)
        {
          for(SyncObserver c : observersToInformAfterSync)
          {
            c.syncStarted();
          }
        }
        
        // Must be false before the resort download starts, so resortsFetched writes complete
        // resorts including their child tables.
        this.isSmallSync = false;
        timestampOfSync = new Date();
        
        // Core data comes first; only when coredataServiceEnded has stored it does the resort
        // download start.
        CoredataService cs = new CoredataService("loadCoredata", new CoreDataRequestDataObject(), this);
        cs.executeService();
      }
    }
    
    /**
     * Reports true when the last small sync is older than Constants.TIME_BETWEEN_SMALL_SYNCS
     * seconds, or when no valid time is stored.
     */
    public boolean smallSyncNeeded()
    {
      boolean needToSync = false;
      
      String last_sync = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE).getString("last_small_sync_v1_2", null);
      
      // time passed since last small sync
      long timePassedSinceLastSync = Long.MAX_VALUE;
      
      // A missing or unparsable date leaves the age at Long.MAX_VALUE, which always exceeds the
      // interval and so forces a small sync.
      if(last_sync != null)
      {
        try
        {
          Date d_last = Constants.formatter.parse(last_sync);    
          timePassedSinceLastSync = (new Date().getTime() - d_last.getTime()) / 1000;
        }catch (ParseException ex) {}
      }

      if(timePassedSinceLastSync > Constants.TIME_BETWEEN_SMALL_SYNCS)
      {
        needToSync = true;
      }
      
      return needToSync;
    }
    
    /**
     * Starts a small sync only when none is running and smallSyncNeeded agrees, so repeated calls
     * within the interval do nothing.
     */
    public void performSmallSync()
    {
      if(!syncIsRunning && smallSyncNeeded())
      {
        this.isSmallSync = true;
        timestampOfSync = new Date();
        
        // The last argument marks the request as small; resortSyncServiceEnded later reads that
        // back from the response to decide which dates to store.
        ResortSyncService rs = new ResortSyncService("loadResorts", new ResortSyncRequestDataObject(), this, true);
        syncIsRunning = true;
        
        if(observersToInformAfterSync != null)
        {
          for(SyncObserver c : observersToInformAfterSync)
          {
            c.syncStarted();
          }
        }
        
        rs.executeService();
      }
    }
  
    /**
     * Writes one resort: in small-sync mode only the status, weather and snow columns plus
     * importTimestamp are updated, while in full mode the whole row is created or updated and each
     * non-null child list replaces that region's stored rows. A null dao is replaced by the cached
     * resort DAO.
     */
    public void saveResort(Resort resort, Dao<Resort, Integer> dao, boolean smallSync) throws SQLException
    {
      if(dao == null)
        dao = getResortDao();
      
      // A small sync changes only existing rows: the update matches by region_id, so a resort not
      // yet stored gets no row here.
      if(smallSync)
      {
        UpdateBuilder<Resort, Integer> updateBuilder = dao.updateBuilder();
        // Refreshing importTimestamp keeps resorts updated by a small sync from looking stale to
        // the age query in removeOldResorts.
        updateBuilder.updateColumnValue("importTimestamp", timestampOfSync);
        updateBuilder.updateColumnValue("region_offen", resort.region_offen);
        updateBuilder.updateColumnValue("befahrbare_pisten_km", resort.befahrbare_pisten_km);
        updateBuilder.updateColumnValue("offene_lifte", resort.offene_lifte);
          
        updateBuilder.updateColumnValue("hatWetterdaten", resort.hatWetterdaten);
        updateBuilder.updateColumnValue("datumWetterTag1", resort.datumWetterTag1);
        
        updateBuilder.updateColumnValue("wetter1", resort.wetter1);
        updateBuilder.updateColumnValue("wetter2", resort.wetter2);
        updateBuilder.updateColumnValue("wetter3", resort.wetter3);
        updateBuilder.updateColumnValue("wetter4", resort.wetter4);
        updateBuilder.updateColumnValue("wetter5", resort.wetter5);
        
        updateBuilder.updateColumnValue("wetter_heute", resort.wetter_heute);
        updateBuilder.updateColumnValue("wetter_morgen", resort.wetter_morgen);
        
        updateBuilder.updateColumnValue("schneehoehe_tal", resort.schneehoehe_tal);
        updateBuilder.updateColumnValue("schneehoehe_berg", resort.schneehoehe_berg);
        
        updateBuilder.where().eq("region_id", resort.region_id);
        updateBuilder.update();
      }
      else
      {
        
        // Must come before the child lists are added, since they point at this resort through
        // their resort field.
        dao.createOrUpdate(resort);
        
        try
        {
          // A null list means the response carried no entry points, and the stored ones are left
          // as they are; an empty list deletes them all.
          if(resort.einstiegspunkte != null)
          {
            DeleteBuilder<Einstiegspunkt, Integer> db = getEntrypointDao().deleteBuilder();
            db.where().eq("region_id", resort.region_id);
            getEntrypointDao().delete(db.prepare());

            // Items added to this collection are written through the DAO's foreign-collection
            // support; the old rows are deleted first so a repeated sync does not duplicate them.
            resort.einstiegspunkteListe = dao.getEmptyForeignCollection("einstiegspunkteListe");
            for(Einstiegspunkt ep : resort.einstiegspunkte)
            {
              ep.resort = resort;
              resort.einstiegspunkteListe.add(ep);
            }
          }
        }catch(IllegalStateException e)
        {
          Log.d("DATAPROVIDER", "Illegal state!", e);
        }
        
        // Same replace pattern as for entry points; each child also gets region_id copied, which
        // is the column the delete queries and getResortById filter on.
        if(resort.wetterdaten != null)
        {
          DeleteBuilder<Wetter, Integer> db = getWeatherDao().deleteBuilder();
          db.where().eq("region_id", resort.region_id);
          getWeatherDao().delete(db.prepare());
          
          resort.wetterdatenListe = dao.getEmptyForeignCollection("wetterdatenListe");
          for(Wetter w : resort.wetterdaten)
          {
            w.resort = resort;
            w.region_id = resort.region_id;
            resort.wetterdatenListe.add(w);
          }
        }
        
        if(resort.eventdaten != null)
        {
          DeleteBuilder<Event, Integer> db = getEventDao().deleteBuilder();
          db.where().eq("region_id", resort.region_id);
          getEventDao().delete(db.prepare());
          
          resort.eventdatenListe = dao.getEmptyForeignCollection("eventdatenListe");
          for(Event ev : resort.eventdaten)
          {
            ev.resort = resort;
            ev.region_id = resort.region_id;
            resort.eventdatenListe.add(ev);
          }
        }
        
        if(resort.webcams != null)
        {
          DeleteBuilder<Webcam, Integer> db = getWebcamDao().deleteBuilder();
          db.where().eq("region_id", resort.region_id);
          getWebcamDao().delete(db.prepare());
          
          resort.webcamsListe = dao.getEmptyForeignCollection("webcamsListe");
          for(Webcam w : resort.webcams)
          {
            w.resort = resort;
            w.region_id = resort.region_id;
            resort.webcamsListe.add(w);
          }
        }
        
        if(resort.livestreams != null)
        {
          DeleteBuilder<Livestream, Integer> db = getLivestreamDao().deleteBuilder();
          db.where().eq("region_id", resort.region_id);
          getLivestreamDao().delete(db.prepare());
          
          resort.livestreamsListe = dao.getEmptyForeignCollection("livestreamsListe");
          for(Livestream ls : resort.livestreams)
          {
            ls.resort = resort;
            ls.region_id = resort.region_id;
            resort.livestreamsListe.add(ls);
          }
        }
        
        if(resort.unterkuenfte != null)
        {
          DeleteBuilder<Unterkunft, Integer> db = getUnterkunftDao().deleteBuilder();
          db.where().eq("region_id", resort.region_id);
          getUnterkunftDao().delete(db.prepare());
          
          resort.unterkunftsListe = dao.getEmptyForeignCollection("unterkunftsListe");
          for(Unterkunft u : resort.unterkuenfte)
          {
            u.resort = resort;
            u.region_id = resort.region_id;
            resort.unterkunftsListe.add(u);
          }
        }
      }
    }

  /**
   * Finishes a successful full or small sync: stores the sync dates, starts the winter-package
   * update, deletes stale resorts after a full sync, rebuilds the search cache and tells the
   * observers.
   */
  @Override
  public void resortSyncServiceEnded(String id, ResortSyncResponseDataObject responseObject)
  {
    syncIsRunning = false;
    this.listIsSynchronized = true;

    // saving last synch date
    SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    String key = "last_small_sync_v1_2";
        
    // The small-sync date is stored after every successful sync, so a full sync also resets the
    // small-sync interval.
    editor.putString(key, Constants.formatter.format(new Date()));
    // Only a full sync updates the full-sync date that sync() uses to decide whether to show the
    // sync hint.
    if(!responseObject.isWasSmallSync())
    {
      key = "last_full_sync_v_1_2";
      editor.putString(key, Constants.formatter.format(new Date()));
    }
    editor.commit();
    
    
    GetWPCustomersService wps = new GetWPCustomersService("WPCustomers", new GetWPCustomersServiceRequestDataObject(), this);
    wps.executeService();
    
    // Only a full sync delivers every resort; after a small sync, resorts it skipped would carry
    // old timestamps and would be deleted wrongly.
    if(!responseObject.isWasSmallSync())
    {
      this.removeOldResorts();
    }
    
    // The cache holds decrypted text from before the sync; clearing it makes the next fillCache
    // reload all rows.
    cachedSearchIndexes.clear();
    try
    {
      // Called only for its side effect of refilling the cache through fillCache; the results are
      // discarded and any error is ignored.
      this.performResortSearchForQuery("_INIT");
    }
    catch (Exception e)
    {
    }
    
    if(observersToInformAfterSync != null)
    {
      for(SyncObserver c : observersToInformAfterSync)
      {
        c.syncEnded(true);
      }
      // Observers are told once; those that want the next sync result must register again.
      observersToInformAfterSync.clear();
    }
  }
  
  /**
   * Removes both stored sync dates, so smallSyncNeeded reports true and sync() falls back to its
   * fixed default date until the next successful sync.
   */
  public void clearSyncDates()
  {
    SharedPreferences prefs = SkiresortApplication.getAppContext().getSharedPreferences("skiresort_prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("last_small_sync_v1_2", null);
    editor.putString("last_full_sync_v_1_2", null);
    editor.commit();         
  }

  /**
   * Returns 100 to the resort sync service for every request id; resortsFetched then stores each
   * list it is handed in its own transaction.
   */
  @Override
  public int informAfterHowManyResorts(String id)
  {
    return 100;
  }
  
  /**
   * Saves one batch of downloaded resorts in the mode chosen by isSmallSync and stamps each with
   * the current sync time, so removeOldResorts keeps them.
   */
  @Override
  public void resortsFetched(String id, List<Resort> resorts, int overAll)
  {
    try
    {
      // The DAO is fetched once before the transaction and passed to saveResort, which would
      // otherwise look it up for each resort.
      final Dao<Resort, Integer> simpleDao = getResortDao();
      final List<Resort> resortsToSave = resorts;
     
      // The batch is saved in one transaction. On failure it is rolled back, the list is not
      // cleared, and the exception is passed on, so the service reports the sync as failed.
      TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>()
      {
        public Void call() throws Exception
        {
          for(Resort resort : resortsToSave)
          {
            resort.importTimestamp = timestampOfSync;
                    
            saveResort(resort, simpleDao, isSmallSync);
          }
          return null;
        }
      } );
    
       // Emptying the caller's list after commit drops the saved objects once this batch no longer
       // needs them.
       resorts.clear();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Wrapping the SQLException unchecked lets it pass through the callback signature, so the
      // failure reaches the service that called this method.
      throw new RuntimeException(e);
    }
  }

  /**
   * Ends a failed sync: frees the sync guard, tells the observers false and, at most once every
   * five minutes, shows the no-current-data warning on the calling activity.
   */
  @Override
  public void resortSyncServiceFailed(String id, String message)
  {
    syncIsRunning = false;

    if(observersToInformAfterSync != null)
    {
      for(SyncObserver c : observersToInformAfterSync)
      {
        c.syncEnded(false);
      }
      observersToInformAfterSync.clear();
    }
    
    // why am I not synced? inform user!
    if(callingActivity != null)
    {
      // Shares the throttle with getForceSyncDateFailed, so a hint handled there within the last
      // five minutes suppresses this message.
      if(System.currentTimeMillis() - timestampOfShowingOfflineHint > TIMESPAN_BETWEEN_OFFLINE_HINTS)
      {
        try
        {
          // The message is built and shown on the UI thread; errors from building or showing it
          // are logged and do not reach the caller.
          callingActivity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              timestampOfShowingOfflineHint = System.currentTimeMillis();
              try
              {
                ActivityHelper.showInfo(callingActivity, ResortHelper.getNoCurrentDataWarning(null));
              }
              catch (Exception e)
              {
                Log.e(TAG, "Fehler!", e);
              }
            }
          });
        }
        catch(RuntimeException re)
        {
          
        }
      }
    }
  }
  
  /**
   * Replaces the whole continent-country-region-holiday-region hierarchy with the server's data,
   * then starts the full resort download. A null response or a failed transaction ends the sync
   * through coredataServiceFailed.
   */
  @Override
  public void coredataServiceEnded(String id, CoreDataResponseDataObject responseObject)
  {
    // an empty body gives no data
    if(responseObject == null)
    {
      coredataServiceFailed(id, null);
      return;
    }
    // The list is a tree: each continent holds countries, each country regions and each region
    // holiday regions, and the loop below walks it depth first.
    final List<Kontinent> continents = responseObject.getContinents();
    
    final RuntimeExceptionDao<Kontinent, Integer> kontinentDao = getHelper().getRuntimeExceptionDao(Kontinent.class);
    final RuntimeExceptionDao<Land, Integer> landDao = getHelper().getRuntimeExceptionDao(Land.class);
    final RuntimeExceptionDao<Region, Integer> regionDao = getHelper().getRuntimeExceptionDao(Region.class);
    final RuntimeExceptionDao<Ferienregion, Integer> ferienregionDao = getHelper().getRuntimeExceptionDao(Ferienregion.class);
    
    try
    {
      // The four tables are emptied and refilled in one transaction. On SQLException it rolls
      // back, the old data is kept, the resort download is not started, and the sync fails.
      TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>()
      {
        public Void call() throws Exception
        {
          kontinentDao.executeRaw("delete from kontinent");
          kontinentDao.executeRaw("delete from land");
          kontinentDao.executeRaw("delete from region");
          kontinentDao.executeRaw("delete from ferienregion");
          
          // These sets stop the same country, region or holiday region from being inserted twice
          // when it appears under more than one parent; they depend on the model classes' equals
          // and hashCode.
          Set<Land> allCountries = new HashSet<>();
          Set<Region> allRegions = new HashSet<>();
          Set<Ferienregion> allHolidayRegions = new HashSet<>();
          
          for(Kontinent k : continents)
          {
            // Each item's fillSearchIndex runs before its row is created, so whatever it sets is
            // stored with the row.
            k.fillSearchIndex();
            
            kontinentDao.create(k);
            if(k.laender != null)
            {
              for(Land l : k.laender)
              {
                // Repeated items are not inserted again, but their children are still walked, so
                // children listed only under the second parent are inserted too.
                if(!allCountries.contains(l))
                {
                  l.fillSearchIndex();
                  
                  landDao.create(l);
                  allCountries.add(l);
                }
                if (l.regionen != null)
                {
                  for (Region r : l.regionen)
                  {
                    if (!allRegions.contains(r))
                    {
                      r.fillSearchIndex();
                      
                      regionDao.create(r);
                      allRegions.add(r);
                    }
                    if (r.ferienregionen != null)
                    {
                      for (Ferienregion fr : r.ferienregionen)
                      {
                        if (!allHolidayRegions.contains(fr))
                        {
                          fr.fillSearchIndex();
                          
                          ferienregionDao.create(fr);
                          allHolidayRegions.add(fr);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          
          return null;
        }
      });
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      coredataServiceFailed(id, e.getMessage());
      return;
    }
    
    // Started only after the hierarchy transaction committed; the last argument asks for a full
    // sync, so resortSyncServiceEnded will store both dates.
    ResortSyncService rs = new ResortSyncService("loadResorts", new ResortSyncRequestDataObject(), this, false);
    rs.executeService();
  }

  /**
   * Core data failure is handled exactly like a resort download failure, so observers get
   * syncEnded(false) and the guard is released.
   */
  @Override
  public void coredataServiceFailed(String id, String message)
  {
    resortSyncServiceFailed(id, message);
  }
  
  /**
   * Returns the accommodation at the given position among the rows stored for a region, in the
   * order the query returns them, or null when the region has no more than index rows.
   */
  public Unterkunft getUnkerkunftById(int id, int index) throws SQLException
  {
    Unterkunft unterkunft = null;
    
    Dao<Unterkunft, Integer> dao = getUnterkunftDao();
    QueryBuilder<Unterkunft, Integer> qb = dao.queryBuilder();
    // Example: a region with 3 stored rows and index 2 returns the third row; index 3 returns
    // null.
    List<Unterkunft> unterkuenfte = qb.where().eq("region_id", id).query();
    if(unterkuenfte != null && unterkuenfte.size() > index)
    {
      unterkunft = unterkuenfte.get(index);
    }
    
    return unterkunft;
  }

  /**
   * Looks up the resort without requesting child collections; the overload below loads the child
   * lists in either case.
   */
  public Resort getResortById(int id) throws SQLException
  {
    return getResortById(id, false);
  }
  
  /**
   * Returns the resort whose region_id matches, with its weather, entry point, webcam, livestream
   * and accommodation lists read by region_id. If not exactly one row matches, resort stays null,
   * the NullPointerException from the loading block is caught and printed, and null is returned.
   */
  public Resort getResortById(int id, boolean fetchCollections) throws SQLException 
  {
    
    Resort resort = null;

    RuntimeExceptionDao<Resort, Integer> simpleDao = getHelper().getRuntimeExceptionDao(Resort.class);
    List<Resort> resorts = simpleDao.queryBuilder().where().eq("region_id", id).query();
    // Zero or several matching rows both count as not found.
    if (resorts != null && resorts.size() == 1)
    {
      resort = resorts.get(0);
    }
     try{ 
        resort.wetterdaten = getWeatherDao().queryForEq("region_id", resort.region_id);
        resort.einstiegspunkte = getEntrypointDao().queryForEq("region_id", resort.region_id);
        resort.webcams = getWebcamDao().queryForEq("region_id", resort.region_id);
        resort.livestreams = getLivestreamDao().queryForEq("region_id", resort.region_id);
        resort.unterkuenfte = getUnterkunftDao().queryForEq("region_id", resort.region_id);
        
  
    }
    catch(NullPointerException npe)
    {
       npe.printStackTrace();
    }
     
    return resort;
  }
  
  /**
   * Reads only region_id and region_offen for one resort and returns them in a new Resort, keeping
   * the three states of region_offen: null when the column holds SQL NULL, otherwise true for
   * values above 0 and false for 0.
   */
  public Resort getResortOpenStateById(int id) throws SQLException
  {
    Dao<Resort, Integer> dao = getResortDao();
    
    QueryBuilder<Resort, Integer> qb = dao.queryBuilder();
    
    // SQLite typeof yields the storage class as text, which is the only way here to tell a stored
    // NULL from 0, since getInt reads both as 0.
    qb.selectRaw("region_id", "region_offen", "typeof(region_offen) AS region_offen_type");
    
    // The id is bound as a query argument instead of being written into the SQL text.
    SelectArg selectArg = new SelectArg();
    selectArg.setValue(id);
    qb.where().eq("region_id", selectArg);
      
    PreparedQuery<Resort> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT_RAW);
    Cursor cursor = compiledStatement.getCursor();
    
    cursor.moveToFirst();
    
    Resort tmpResort = new Resort();
    // Example: a NULL column gives type "null" and region_offen null; a stored 1 gives "integer",
    // and 1 > 0 gives true.
    if(cursor.getString(cursor.getColumnIndex("region_offen_type")).equals("null"))
    {
      tmpResort.region_offen = null;
    }
    else
    {
      tmpResort.region_offen = cursor.getInt(cursor.getColumnIndex("region_offen")) > 0;
    }
    tmpResort.region_id = cursor.getInt(cursor.getColumnIndex("region_id"));
    cursor.close();
    
    return tmpResort;
  }
  
  /**
   * Returns a cursor over coordinates, resort id and German names of all entry points; the caller
   * owns it and must close it.
   */
  public Cursor getAllResortWithCoordinates() throws Exception
  {
    Dao<Einstiegspunkt, Integer> dao = getEntrypointDao();
    QueryBuilder<Einstiegspunkt, Integer> qb = dao.queryBuilder();    
    
    qb.selectColumns("laengengrad", "breitengrad", "resort_id", "skigebiet_dt", "name_dt");
    
    PreparedQuery<Einstiegspunkt> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
    Cursor cursor = compiledStatement.getCursor();
    
    return cursor;
    
  }
  
  /**
   * Returns entry points strictly inside the given box, read from a raw cursor to avoid loading
   * full objects. laengengrad is compared with the longitude bounds and breitengrad with the
   * latitude bounds.
   */
  public List<Einstiegspunkt> getEinstiegspunkte(double latMin, double longMin, double latMax, double longMax) throws Exception
  {   
    Log.d("HOLE_EPKT", latMin + " | " + latMax + " | " + longMin + " | " + longMax);
    Dao<Einstiegspunkt, Integer> dao = getEntrypointDao();
    QueryBuilder<Einstiegspunkt, Integer> qb = dao.queryBuilder();
      
    qb.selectColumns("laengengrad", "breitengrad", "resort_id", "skigebiet_dt", "skigebiet_en", "name_dt", "name_en", "numIndex");
    
    // Strict comparisons exclude points lying exactly on the box edge.
    qb.where().gt("laengengrad", longMin).and().lt("laengengrad", longMax)
    .and().gt("breitengrad", latMin).and().lt("breitengrad", latMax);
    
    PreparedQuery<Einstiegspunkt> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
    Cursor cursor = compiledStatement.getCursor();
    
    cursor.moveToFirst();
    
    int lange = cursor.getColumnIndex("laengengrad");
    int breite = cursor.getColumnIndex("breitengrad");
    int resort_id = cursor.getColumnIndex("resort_id");
    int skigebiet_dt = cursor.getColumnIndex("skigebiet_dt");
    int skigebiet_en = cursor.getColumnIndex("skigebiet_en");
    int name_dt = cursor.getColumnIndex("name_dt");
    int name_en = cursor.getColumnIndex("name_en");
    
    List<Einstiegspunkt> entrypoints = new ArrayList<Einstiegspunkt>();
    while(!cursor.isAfterLast())
    {
      Einstiegspunkt ep = new Einstiegspunkt();
      
      // Coordinates are read as text and parsed; a NULL column gives a null field instead of 0.
      ep.laengengrad = cursor.getString(lange) != null ? Double.parseDouble(cursor.getString(lange)) : null;
      ep.breitengrad = cursor.getString(breite) != null ? Double.parseDouble(cursor.getString(breite)) : null;
      ep.region_id = cursor.getInt(resort_id);
      // English names are filled only when the locale is English and the English resort name
      // exists; otherwise the German fields are filled, so callers must handle either pair being
      // set.
      if(LanguageHelper.getLocale() == Locale.ENGLISH && cursor.getString(skigebiet_en) != null)
        ep.skigebiet_en = cursor.getString(skigebiet_en);
      else
        ep.skigebiet_dt = cursor.getString(skigebiet_dt);
      
      if(LanguageHelper.getLocale() == Locale.ENGLISH && cursor.getString(skigebiet_en) != null)
        ep.name_en = cursor.getString(name_en);
      else
        ep.name_dt = cursor.getString(name_dt);
      
      entrypoints.add(ep);
      cursor.moveToNext();
    }
    
    // The cursor is released here after every row has been copied into the list.
    cursor.deactivate();
    cursor.close();
    
    return entrypoints;
  }
  
  /**
   * Same row mapping as getEinstiegspunkte, but without the bounding-box filter, so every stored
   * entry point is returned.
   */
  public List<Einstiegspunkt> getAllEinstiegspunkte() throws Exception
  {   
    Dao<Einstiegspunkt, Integer> dao = getEntrypointDao();
    QueryBuilder<Einstiegspunkt, Integer> qb = dao.queryBuilder();
      
    qb.selectColumns("laengengrad", "breitengrad", "resort_id", "skigebiet_dt", "skigebiet_en", "name_dt", "name_en", "numIndex");
    
    PreparedQuery<Einstiegspunkt> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
    Cursor cursor = compiledStatement.getCursor();
    
    cursor.moveToFirst();
    
    int lange = cursor.getColumnIndex("laengengrad");
    int breite = cursor.getColumnIndex("breitengrad");
    int resort_id = cursor.getColumnIndex("resort_id");
    int skigebiet_dt = cursor.getColumnIndex("skigebiet_dt");
    int skigebiet_en = cursor.getColumnIndex("skigebiet_en");
    int name_dt = cursor.getColumnIndex("name_dt");
    int name_en = cursor.getColumnIndex("name_en");
    
    List<Einstiegspunkt> entrypoints = new ArrayList<Einstiegspunkt>();
    while(!cursor.isAfterLast())
    {
      Einstiegspunkt ep = new Einstiegspunkt();
      
      ep.laengengrad = cursor.getString(lange) != null ? Double.parseDouble(cursor.getString(lange)) : null;
      ep.breitengrad = cursor.getString(breite) != null ? Double.parseDouble(cursor.getString(breite)) : null;
      ep.region_id = cursor.getInt(resort_id);
      if(LanguageHelper.getLocale() == Locale.ENGLISH && cursor.getString(skigebiet_en) != null)
        ep.skigebiet_en = cursor.getString(skigebiet_en);
      else
        ep.skigebiet_dt = cursor.getString(skigebiet_dt);
      
      if(LanguageHelper.getLocale() == Locale.ENGLISH && cursor.getString(skigebiet_en) != null)
        ep.name_en = cursor.getString(name_en);
      else
        ep.name_dt = cursor.getString(name_dt);
      
      entrypoints.add(ep);
      cursor.moveToNext();
    }
    
    cursor.deactivate();
    
    return entrypoints;
  }
  
  
  
  /**
   * Returns the great-circle distance between two points in kilometres, computed by
   * Location.distanceBetween after converting the E6 integer coordinates to degrees.
   */
  public float calculateDistanceBetweenGeoPoints(GeoPoint geo1, GeoPoint geo2)
  {
    // Example: a latitudeE6 of 47500000 divided by 1E6 gives 47.5 degrees.
    double lat1 = geo1.getLatitudeE6() / 1E6;
    double lng1 = geo1.getLongitudeE6() / 1E6;

    double lat2 = geo2.getLatitudeE6() / 1E6;
    double lng2 = geo2.getLongitudeE6() / 1E6;

    float[] dist = new float[1];

    Location.distanceBetween(lat1, lng1, lat2, lng2, dist);

    // distanceBetween reports metres in dist[0]; dividing by 1000 gives kilometres, so 12345 m
    // becomes 12.345.
    return dist[0] / 1000;

  }

  /**
   * Normalises text for substring search by folding umlauts, their two-letter spellings and other
   * accented letters to plain ones; a null query returns null. The same call must be applied to
   * both sides of a comparison for matches to line up.
   */
  public static String cleanQuery(String query, boolean forRegionSearchOnly)
  {
    if(query == null)
      return null;
    
    // Each replaceAll uses a regular expression, but every pattern here is a plain literal, so it
    // simply replaces all occurrences.
    query = query.replaceAll("ä", "a"); 
    query = query.replaceAll("ö", "o");
    query = query.replaceAll("ü", "u");
    
    // Runs after the umlaut step, so both spellings end alike: "kärnten" and "kaernten" both
    // become "karnten".
    query = query.replaceAll("oe", "o"); 
    query = query.replaceAll("ae", "a");
    query = query.replaceAll("ue", "u");
    
    query = query.replaceAll("å", "a");
    query = query.replaceAll("č", "c");
    
    // Region-only mode stops after the umlaut, å and č folding; the full mode also folds the
    // letters below and strips apostrophes.
    if(!forRegionSearchOnly){
      query = query.replaceAll("á", "a");
      query = query.replaceAll("à", "a");
      query = query.replaceAll("â", "a");
      query = query.replaceAll("é", "e");
      query = query.replaceAll("ê", "e");
      query = query.replaceAll("è", "e");
      query = query.replaceAll("í", "i");
      query = query.replaceAll("ó", "o");
      query = query.replaceAll("ô", "o");
      query = query.replaceAll("ø", "o");
      query = query.replaceAll("ß", "s");
      // Runs after ß is folded, so "straße" and "strasse" both become "strase".
      query = query.replaceAll("ss", "s");
      query = query.replaceAll("'", "");
      query = query.replaceAll("ú", "u");
      query = query.replaceAll("ě", "e");
      query = query.replaceAll("ň", "n");
      query = query.replaceAll("ř", "r");
      query = query.replaceAll("š", "s");
      query = query.replaceAll("ý", "y");
    }
    
    return query;
  };
  
  /**
   * True when the query occurs in the cleaned, lower-cased German name or English name; the caller
   * must pass a query cleaned the same way.
   */
  private boolean matches(String query, String name, String name_en)
  {
    // The "#" between the two names keeps a query from matching across the end of one name and the
    // start of the other.
    StringBuffer sb = new StringBuffer();
    if(name != null)
      sb.append(cleanQuery(name.toLowerCase(), true));
    if(name_en != null)
      sb.append( "#").append(cleanQuery(name_en.toLowerCase(), true));
    
    return sb.indexOf(query) > -1;
  }
  
  /**
   * Text search over the part of each resort's search text before the marker (mode 1), returning
   * full resort rows.
   */
  public List<Resort> performResortSearchForQuery(String query) throws Exception
  {
    return performResortSearchForQuery(query, false, 1);
  }
  
  /**
   * Decrypts a resort's stored search text with CryptoHelper and caches it under its region id; if
   * decryption throws, the entry is not added or updated and the resort cannot be found by text
   * search.
   */
  public void setCacheEntryForResort(int regionId, String cryptedText)
  {
    try
    {
        String searchFullText = CryptoHelper.decrypt(cryptedText);
        cachedSearchIndexes.put(regionId, searchFullText);
    }
    catch(Exception e){}
    
  }
  
  /**
   * Loads region_id and searchFullText of every resort, in language-dependent sort order, into the
   * search map, then notifies and removes the cache observers. Runs only while the map holds fewer
   * than 2000 entries, so once filled, later searches reuse it until it is cleared.
   */
  private void fillCache() throws SQLException
  {
    if(cachedSearchIndexes.size() < 2000)
    {
      Dao<Resort, Integer> dao = getResortDao();
      fillingCaches = true;
      
      QueryBuilder<Resort, Integer> qb = dao.queryBuilder();
      
      // Sorting here does not order the cache, because a HashMap keeps no insertion order.
      qb.selectColumns("region_id", "searchFullText").orderBy((LanguageHelper.language == LanguageHelper.Language.ENGLISH ? "sortIndex_en" : "sortIndex"), true);
      
      PreparedQuery<Resort> dbQuery = qb.prepare();      
      
      DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
      AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
      Cursor cursor = compiledStatement.getCursor();
      
      
      
      // With no resort rows the loop is skipped, but the observers are still notified.
      if(cursor.getCount() > 0)
      {
        int regionIdIndex = cursor.getColumnIndex("region_id");
        int searchFullTextIndex = cursor.getColumnIndex("searchFullText");
        
        do
        {
          // moveToFirst is not needed before the do-while, since the cursor starts before the
          // first row and getCount moves it to the first row.
          setCacheEntryForResort( cursor.getInt(regionIdIndex), cursor.getString(searchFullTextIndex));
        }
        while (cursor.moveToNext());
      }

      fillingCaches = false;
      
      if(observersToInformAfterFillingCache != null)
      {
        for(CacheFillObserver c : observersToInformAfterFillingCache)
        {
          c.cacheFillingEnded();
        }
        observersToInformAfterFillingCache.clear();
      }
    }
  }

  /**
   * Finds resorts whose cached search text contains the cleaned query. Mode 1 searches before the
   * "|bc:" marker, mode 2 after it, and any other mode the whole text. With idsOnly it returns
   * bare Resort objects holding only region_id; otherwise it loads up to 51 matching rows, ordered
   * winter-package resorts first and then by sort index.
   */
  public List<Resort> performResortSearchForQuery(String query, boolean idsOnly, int searchMode) throws Exception
  {
    
    Dao<Resort, Integer> dao = getResortDao();
    
    // Makes sure the cache is filled; right after a sync cleared it, this reads every resort from
    // the database.
    this.fillCache();
    
    List<Integer> resultIds = new ArrayList<>();
    
    // The query is lower-cased and folded the same way the cached text is expected to be, so
    // accented and plain input match alike.
    query = DataProvider.cleanQuery(query.toLowerCase(), false);
    
    Iterator it = cachedSearchIndexes.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<Integer, String> entry = (Map.Entry) it.next();
      // if we want to search only for strings containing the query
      String fullText = entry.getValue();
      if(fullText != null)
      {
        // mode 1 searches the text before the "|bc:" marker, mode 2 the text after it
        if(searchMode == 1)
        {
          // Example with text "abc|bc:xyz": the marker is at 3, so idx is 4; mode 1 keeps "abc|"
          // and mode 2 keeps "bc:xyz". Without a marker idx is 0, so mode 1 keeps an empty string
          // and mode 2 the whole text.
          int idx = fullText.indexOf("|bc:") + 1;
          fullText = fullText.substring(0, idx);
        }
        else if(searchMode == 2)
        {
          int idx = fullText.indexOf("|bc:") + 1;
          fullText = fullText.substring(idx, fullText.length());
        }
        int idx = fullText.indexOf(query);
        if(idx >= 0)
        {
          resultIds.add(entry.getKey());
        }
      }
      
    }
    List<Resort> results;

    // No matches return an empty list without touching the database.
    if (resultIds.size() > 0)
    {
      if(!idsOnly)
      {
        // The first id starts the where clause; the loop below joins the others with OR.
        Where<Resort, Integer> whereQuery = dao.queryBuilder().orderBy("wp", false).orderBy(LanguageHelper.language == LanguageHelper.Language.ENGLISH ? "sortIndex_en" : "sortIndex", true).where().eq("region_id", resultIds.get(0));
        int i = 0; 
        for (Integer id : resultIds)
        {
          i++;
          // i counts ids from 1; the first is already in the clause, so it is skipped.
          if(i == 1)
            continue;
          whereQuery = whereQuery.or().eq("region_id", id);
          // The check follows the append, so the break fires after the 51st id; which ids are kept
          // depends on the HashMap iteration order.
          if(i > MAX_SEARCH_RESULTS)
            break;
        }
        results = whereQuery.query();
      }
      else
      {
        // The idsOnly result is not capped and keeps the cache iteration order.
        results = new ArrayList<>();
        for(Integer id : resultIds)
        {
          Resort r = new Resort();
          r.region_id = id;
          results.add(r);
        }
      }
    }
    else
    {
      results = new ArrayList<>();
    }
    
    
    return results;
  }
  
  
  /**
   * Returns the ids of resorts whose cached text after the "|bc:" marker contains the cleaned
   * query, the same rule as mode 2 above; a text without the marker is searched in full.
   */
  private List<Integer> performResortIdSearch(String query) throws SQLException
  {

    this.fillCache();
    
    List<Integer> resultIds = new ArrayList<>();
    
    query = DataProvider.cleanQuery(query.toLowerCase(), false);
    
    Iterator it = cachedSearchIndexes.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<Integer, String> entry = (Map.Entry) it.next();
      // if we want to search only for strings containing the query
      String fullText = entry.getValue();
      if(fullText != null)
      {
        // Same split rule as performResortSearchForQuery: with the marker at position 3, the text
        // from position 4 on is searched.
        int idx = fullText.indexOf("|bc:") + 1;
        fullText = fullText.substring(idx, fullText.length());
      
        if(fullText.indexOf(query) >= 0)
        {
          resultIds.add(entry.getKey());
        }
      }
      
    }
    
  return resultIds;
}
  
  /**
   * Finds holiday regions whose searchIndex column contains the cleaned query and returns
   * lightweight objects holding only id, name and name_en. The continent, country and region
   * searches below follow the same pattern.
   */
  public List<Ferienregion> performFerienregionsSearchForQuery(String query) throws Exception
  {
    Dao<Ferienregion, Integer> regionDao = getHelper().getDao(Ferienregion.class);
    
    QueryBuilder<Ferienregion, Integer> qb = regionDao.queryBuilder();
    
    qb.selectColumns("id", "name_en", "name");
    
    // take care here about normalizations!
    query = DataProvider.cleanQuery(query.toLowerCase(), false);
    
    // The query is wrapped in % on both sides, so "tirol" matches any searchIndex containing it;
    // SQLite LIKE ignores case only for ASCII letters.
    qb.where().like("searchIndex", "%" + query + "%");
    
    PreparedQuery<Ferienregion> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
    Cursor cursor = compiledStatement.getCursor();
    
    cursor.moveToFirst();
    
    // The cursor was moved to its first row above; with no match isAfterLast is already true and
    // the list stays empty.
    List<Ferienregion> regionList = new ArrayList<Ferienregion>();
    int regionIdIndex = cursor.getColumnIndex("id");
    int searchDeFullTextIndex = cursor.getColumnIndex("name");
    int searchEnFullTextIndex = cursor.getColumnIndex("name_en");
    
    while(!cursor.isAfterLast())
    {
      Ferienregion region = new Ferienregion();
      int region_id = cursor.getInt(regionIdIndex);
      String searchFullTextDe = cursor.getString(searchDeFullTextIndex);
      String searchFullTextEn = cursor.getString(searchEnFullTextIndex);
      
      region.id = region_id;
      region.name = searchFullTextDe;
      region.name_en = searchFullTextEn;
      
      regionList.add(region);
      
      cursor.moveToNext();
    }
    
    return regionList;
  }
  
  /**
   * Same search as the holiday-region version, applied to the continent table.
   */
  public List<Kontinent> performKontinentSearchForQuery(String query) throws Exception
  {
    Dao<Kontinent, Integer> regionDao = getHelper().getDao(Kontinent.class);
    
    QueryBuilder<Kontinent, Integer> qb = regionDao.queryBuilder();
    
    qb.selectColumns("id", "name_en", "name");
    
    // take care here about normalizations!
    query = DataProvider.cleanQuery(query.toLowerCase(), false);
    
    qb.where().like("searchIndex", "%" + query + "%");
    
    PreparedQuery<Kontinent> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
    Cursor cursor = compiledStatement.getCursor();
    
    cursor.moveToFirst();
    
    List<Kontinent> regionList = new ArrayList<Kontinent>();
    int regionIdIndex = cursor.getColumnIndex("id");
    int searchDeFullTextIndex = cursor.getColumnIndex("name");
    int searchEnFullTextIndex = cursor.getColumnIndex("name_en");
    
    while(!cursor.isAfterLast())
    {
      Kontinent region = new Kontinent();
      int region_id = cursor.getInt(regionIdIndex);
      String searchFullTextDe = cursor.getString(searchDeFullTextIndex);
      String searchFullTextEn = cursor.getString(searchEnFullTextIndex);
      
      region.id = region_id;
      region.name = searchFullTextDe;
      region.name_en = searchFullTextEn;
      
      regionList.add(region);
      
      cursor.moveToNext();
    }
    
    return regionList;
  }
  
  /**
   * Same search as the holiday-region version, applied to the country table.
   */
  public List<Land> performLandSearchForQuery(String query) throws Exception
  {
    Dao<Land, Integer> regionDao = getHelper().getDao(Land.class);
    
    QueryBuilder<Land, Integer> qb = regionDao.queryBuilder();
    
    qb.selectColumns("id", "name_en", "name");
    
    // take care here about normalizations!
    query = DataProvider.cleanQuery(query.toLowerCase(), false);
    
    qb.where().like("searchIndex", "%" + query + "%");
    
    PreparedQuery<Land> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
    Cursor cursor = compiledStatement.getCursor();
    
    cursor.moveToFirst();
    
    List<Land> regionList = new ArrayList<Land>();
    int regionIdIndex = cursor.getColumnIndex("id");
    int searchDeFullTextIndex = cursor.getColumnIndex("name");
    int searchEnFullTextIndex = cursor.getColumnIndex("name_en");
    
    while(!cursor.isAfterLast())
    {
      Land region = new Land();
      int region_id = cursor.getInt(regionIdIndex);
      String searchFullTextDe = cursor.getString(searchDeFullTextIndex);
      String searchFullTextEn = cursor.getString(searchEnFullTextIndex);
      
      region.id = region_id;
      region.name = searchFullTextDe;
      region.name_en = searchFullTextEn;
      
      regionList.add(region);
      
      cursor.moveToNext();
    }
    
    return regionList;
  }
  
  /**
   * Same search as the holiday-region version, applied to the region table.
   */
  public List<Region> performRegionSearchForQuery(String query) throws Exception
  {
    Dao<Region, Integer> regionDao = getHelper().getDao(Region.class);
    
    QueryBuilder<Region, Integer> qb = regionDao.queryBuilder();
    
    qb.selectColumns("id", "name_en", "name");
    
    // take care here about normalizations!
    query = DataProvider.cleanQuery(query.toLowerCase(), false);
    
    qb.where().like("searchIndex", "%" + query + "%");
    
    PreparedQuery<Region> dbQuery = qb.prepare();      
    
    DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
    Cursor cursor = compiledStatement.getCursor();
    
    cursor.moveToFirst();
    
    List<Region> regionList = new ArrayList<Region>();
    int regionIdIndex = cursor.getColumnIndex("id");
    int searchDeFullTextIndex = cursor.getColumnIndex("name");
    int searchEnFullTextIndex = cursor.getColumnIndex("name_en");
    
    while(!cursor.isAfterLast())
    {
      Region region = new Region();
      int region_id = cursor.getInt(regionIdIndex);
      String searchFullTextDe = cursor.getString(searchDeFullTextIndex);
      String searchFullTextEn = cursor.getString(searchEnFullTextIndex);
      
      region.id = region_id;
      region.name = searchFullTextDe;
      region.name_en = searchFullTextEn;
      
      regionList.add(region);
      
      cursor.moveToNext();
    }
    
    return regionList;
  }
  
  /**
   * Returns all continents ordered by their ordernum column, ascending.
   */
  public List<Kontinent> getAllContinents() throws SQLException
  {
    RuntimeExceptionDao<Kontinent, Integer> dao = getHelper().getRuntimeExceptionDao(Kontinent.class);
    return dao.queryBuilder().orderBy("ordernum", true).query();
  }
  
  /**
   * With id 0 every country is returned unsorted; otherwise countries whose kontinent1, kontinent2
   * or kontinent3 equals the id, sorted by German or English name.
   */
  public List<Land> getCountries(int continentid) throws SQLException
  {
    RuntimeExceptionDao<Land, Integer> dao = getHelper().getRuntimeExceptionDao(Land.class);
    
    // COLLATE LOCALIZED is the Android SQLite collation for the device locale, so names with
    // umlauts sort where a reader of that language expects them.
    return continentid == 0 ? dao.queryBuilder().query() : dao.queryBuilder().orderByRaw((LanguageHelper.language == LanguageHelper.Language.ENGLISH ? "name_en" : "name") + " COLLATE LOCALIZED ASC").where().eq("kontinent1", continentid).or().eq("kontinent2", continentid).or().eq("kontinent3", continentid).query();

  }
  
  /**
   * Same rule as getCountries, one level down: 0 returns all regions, otherwise those referencing
   * the country in land1, land2 or land3.
   */
  public List<Region> getRegions(int countryid) throws SQLException
  {
    RuntimeExceptionDao<Region, Integer> dao = getHelper().getRuntimeExceptionDao(Region.class);
    return countryid == 0 ? dao.queryBuilder().query() : dao.queryBuilder().orderByRaw((LanguageHelper.language == LanguageHelper.Language.ENGLISH ? "name_en" : "name") + " COLLATE LOCALIZED ASC").where().eq("land1", countryid).or().eq("land2", countryid).or().eq("land3", countryid).query();

  }
  
  /**
   * Same rule one more level down: 0 returns all holiday regions, otherwise those referencing the
   * region in region1, region2 or region3.
   */
  public List<Ferienregion> getHolidayregions(int region) throws SQLException
  {
    RuntimeExceptionDao<Ferienregion, Integer> dao = getHelper().getRuntimeExceptionDao(Ferienregion.class);
    return region == 0 ? dao.queryBuilder().query() : dao.queryBuilder().orderByRaw((LanguageHelper.language == LanguageHelper.Language.ENGLISH ? "name_en" : "name") + " COLLATE LOCALIZED ASC").where().eq("region1", region).or().eq("region2", region).or().eq("region3", region).query();
  }
  
  /**
   * Winter-package resorts are those with wp set and a non-null bild1; getWPCustomersEnded uses
   * this set to reset flags before applying the server list.
   */
  public List<Resort> getWinterPackageCustomers() throws SQLException
  {
    RuntimeExceptionDao<Resort, Integer> dao = getHelper().getRuntimeExceptionDao(Resort.class);
    return dao.queryBuilder().where().isNotNull("bild1").and().eq("wp", true).query();
  }
  
  /**
   * Same as above, but selecting by the wpp flag.
   */
  public List<Resort> getWinterPackagePremiumCustomers() throws SQLException
  {
    RuntimeExceptionDao<Resort, Integer> dao = getHelper().getRuntimeExceptionDao(Resort.class);
    return dao.queryBuilder().where().isNotNull("bild1").and().eq("wpp", true).query();
  }
  
  /**
   * Deletes every resort whose importTimestamp is older than the current sync's timestamp,
   * together with its weather, entry point, webcam, livestream and event rows, and drops it from
   * the search cache. A SQLException stops the cleanup and is ignored.
   */
  public void removeOldResorts()
  {
    try
    {
      Dao<Resort, Integer> resortDao = getResortDao();
      
      QueryBuilder<Resort, Integer> qb = resortDao.queryBuilder();
  
      qb.selectColumns("region_id");
      // Resorts saved by this sync carry timestampOfSync exactly, so the strict comparison keeps
      // them and selects only those the server no longer sent.
      qb.where().lt("importTimestamp", timestampOfSync);
      
      PreparedQuery<Resort> dbQuery = qb.prepare();      
  
      DatabaseConnection dbCon = getHelper().getConnectionSource().getReadOnlyConnection();
      AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT);
      Cursor cursor = compiledStatement.getCursor();
      
      cursor.moveToFirst();
      
      int id;
      
      List<Integer> resortIds = new ArrayList<Integer>();
      
      while(!cursor.isAfterLast())
      {
        id = cursor.getInt(cursor.getColumnIndex("region_id"));
        
        resortIds.add(id);
        // remove is called with an int, which autoboxes to the Integer key, so it removes the map
        // entry rather than indexing a list.
        cachedSearchIndexes.remove(id);
        cursor.moveToNext();
        
        // remove all referenced properties
        DeleteBuilder<Wetter, Integer> wetterDeleteBuilder = getWeatherDao().deleteBuilder();
        wetterDeleteBuilder.where().eq("region_id", id);
        wetterDeleteBuilder.delete();
        
        DeleteBuilder<Einstiegspunkt, Integer> epDeleteBuilder = getEntrypointDao().deleteBuilder();
        epDeleteBuilder.where().eq("region_id", id);
        epDeleteBuilder.delete();
        
        DeleteBuilder<Webcam, Integer> webcamsDeleteBuilder = getWebcamDao().deleteBuilder();
        webcamsDeleteBuilder.where().eq("region_id", id);
        webcamsDeleteBuilder.delete();
        
        DeleteBuilder<Livestream, Integer> livestreamDeleteBuilder = getLivestreamDao().deleteBuilder();
        livestreamDeleteBuilder.where().eq("region_id", id);
        livestreamDeleteBuilder.delete();
        
        DeleteBuilder<Event, Integer> eventDeleteBuilder = getEventDao().deleteBuilder();
        eventDeleteBuilder.where().eq("region_id", id);
        eventDeleteBuilder.delete();
      }
      
      
      // The resort rows themselves are deleted in one call after their child rows, using the ids
      // collected in the loop.
      resortDao.deleteIds(resortIds);
    }
    catch(SQLException e)
    {
      
    }
  }
  
  /**
   * Adds a one-shot cache observer; unlike addSyncObserver it does not skip duplicates, so an
   * observer added twice is told twice.
   */
  public void addCacheFilledObserver(CacheFillObserver c)
  {
    if(observersToInformAfterFillingCache == null)
    {
      observersToInformAfterFillingCache = new ArrayList<>();
    }
    observersToInformAfterFillingCache.add(c);
  }
  
  public void removeCacheFilledObserver(CacheFillObserver c)
  {
    if(observersToInformAfterFillingCache != null)
    {
      observersToInformAfterFillingCache.remove(c);
    }
  }
  
  /**
   * Adds a sync observer once; a second add of the same object is ignored because contains uses
   * equals.
   */
  public void addSyncObserver(SyncObserver c)
  {
    if(observersToInformAfterSync == null)
    {
      observersToInformAfterSync = new ArrayList<>();
    }
    if(!observersToInformAfterSync.contains(c))
    {
      observersToInformAfterSync.add(c);
    }
  }
  
  public void removeSyncObserver(SyncObserver c)
  {
    if(observersToInformAfterSync != null)
    {
      observersToInformAfterSync.remove(c);
    }
  }
  
  /**
   * Lookup by id via LIKE: with no wildcards in the value it matches only the id's exact text, and
   * null is returned unless exactly one row matches.
   */
  public Kontinent getContinentById(int id) throws Exception
  {
    Dao<Kontinent, Integer> dao = getHelper().getDao(Kontinent.class);
    List<Kontinent> list = dao.queryBuilder().where().like("id", id).query();
    return list != null && list.size() == 1 ? list.get(0) : null;
  }
  
  public Land getCountryById(int id) throws Exception
  {
    Dao<Land, Integer> dao = getHelper().getDao(Land.class);
    List<Land> list = dao.queryBuilder().where().like("id", id).query();
    return list != null && list.size() == 1 ? list.get(0) : null;
  }
  
  /**
   * LIKE makes the name match ignore case for ASCII letters and treats % and _ in the name as
   * wildcards; null unless exactly one country matches.
   */
  public Land getCountryByName(String name) throws Exception
  {
    Dao<Land, Integer> dao = getHelper().getDao(Land.class);
    List<Land> list = dao.queryBuilder().where().like("name", name).query();
    return list != null && list.size() == 1 ? list.get(0) : null;
  }
  
  public Region getRegionById(int id) throws Exception
  {
    Dao<Region, Integer> dao = getHelper().getDao(Region.class);
    List<Region> list = dao.queryBuilder().where().like("id", id).query();
    return list != null && list.size() == 1 ? list.get(0) : null;
  }
  
  public Ferienregion getHolidayRegionById(int id) throws Exception
  {
    Dao<Ferienregion, Integer> dao = getHelper().getDao(Ferienregion.class);
    List<Ferienregion> list = dao.queryBuilder().where().like("id", id).query();
    return list != null && list.size() == 1 ? list.get(0) : null;
  }

 /**
  * Returns four lists of resort ids matching the query, in this order: all matches, those with
  * test_ges above 0, those with any stored region_offen value, and those with weather data, each
  * sorted by the language's sort index.
  */
 public List<List<Integer>> performResortSearchForBreadcrumb(String query) throws Exception
  {
    List<List<Integer>> lists = new ArrayList<>();
    
    List<Integer> resortIds = this.performResortIdSearch(query);
    
    Dao<Resort, Integer> resortDao = getResortDao();
    
    StringBuilder sb = new StringBuilder();
    
    // select stmt for raw query
    sb.append("select region_id, test_ges, hatWetterdaten, region_offen, ");
    // Ids are integers written directly into the SQL text of the IN list.
    sb.append("sortIndex, sortIndex_en from resort where region_id in (");
    int r_id;
    int i = 0;
    for (Iterator<Integer> iterator = resortIds.iterator(); iterator.hasNext();)
    {
      r_id = iterator.next();
      if(i > 0)
        sb.append(",");
      
      sb.append(r_id);
      i++;
    }
    // Here the check is for German and everything else sorts by sortIndex_en, unlike the other
    // methods that test for English.
    sb.append(") order by " + (LanguageHelper.language == LanguageHelper.Language.GERMAN ? "sortIndex" : "sortIndex_en") );

    // fill list of integers for result
    List<Integer> all = new ArrayList<Integer>();
    List<Integer> best = new ArrayList<Integer>();
    List<Integer> weather = new ArrayList<Integer>();
    List<Integer> snow = new ArrayList<Integer>();
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
    GenericRawResults<String[]> rawResults = resortDao.queryRaw(sb.toString());
    // Columns by position: 0 region_id, 1 test_ges, 2 hatWetterdaten, 3 region_offen, matching the
    // select written above.
    for (String[] resultColumns : rawResults.getResults())
    {
      try
      { 
        // Example: a row of "12", "3.5", "1", NULL goes into all, best and weather but not snow;
        // with region_offen "0" it would go into snow too, because that list only requires a
        // non-null value. A row that fails to parse is printed and skipped.
        int region_id = resultColumns[0] != null ? Integer.parseInt(resultColumns[0]) : null;
        boolean hatWetterdaten = resultColumns[2] != null ? "1".equals(resultColumns[2]) : null;
        Boolean region_offen = resultColumns[3] != null ? "1".equals(resultColumns[3]) : null;
        float score = resultColumns[1] != null ? Float.parseFloat(resultColumns[1]) : 0;
        
        all.add(region_id);
        if(score > 0)
        {
          best.add(region_id);
        }
        if(hatWetterdaten)
        {
          weather.add(region_id);
        }
        if(region_offen != null)
          snow.add(region_id);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    
    // The order snow before weather is what callers index by, so the list positions must stay as
    // they are.
    lists.add(all);
    lists.add(best);
    lists.add(snow);
    lists.add(weather);
    
    rawResults.close();
    
    return lists;
  }
 
 /**
  * Applies the server's winter-package list: flags of all currently flagged resorts are cleared,
  * the server's values are set on each listed resort that exists locally, and all touched resorts
  * are written in one transaction. Errors are logged; syncFavourites runs afterwards either way.
  */
 @Override
  public void getWPCustomersEnded(String id, GetWPCustomersServiceResponseDataObject responseObject)
  {
    try
    { 
      // Each customer entry carries region_id, the wp and wpp flags and bild1.
      List<GetWPCustomersServiceResponseDataObject.WPCustomer> new_customers = responseObject.wp_customers;
      
      // Resorts that should lose their status are found here; keeping them in the cache map means
      // the update below writes their cleared flags.
      List<Resort> resorts = getWinterPackageCustomers();
      
      final HashMap<Integer, Resort> cache = new HashMap<>();
      for(Resort r : resorts)
      {
        cache.put(r.region_id, r);
        
        // set all to false
        r.wp = false;
        r.wpp = false;
        
      }
      
      // A resort that was not flagged before is looked up in the database; if it is not stored
      // locally it is skipped.
      for(GetWPCustomersServiceResponseDataObject.WPCustomer c : new_customers)
      {
        Resort r = cache.get(c.region_id);
        
        // if this resort hasn't been in the list and is a new customer or wasn't in the list before
        if(r == null)
        {
          r = getResortById(c.region_id);
          
          if(r != null)
            cache.put(c.region_id, r); 
        }
        
        // if we found the resort, set its new values
        // this only happens, if the resort which we might like to update
        // is in our database. otherwise we don't waste memory space 
        // for resorts which might never been synced to device database
        if(r != null)
        {
          r.wp = c.wp;
          r.wpp = c.wpp;

          r.bild1 = c.bild1;
        }
      }
      
     // Each resort is written with a column update by region_id, so only wp, wpp and bild1 change
     // and the rest of the row stays as synced.
     final Dao<Resort, Integer> simpleDao = getResortDao();
     
     // save ALL objects!
      TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>()
      
      {
        public Void call() throws Exception
        {
          for(Resort r : cache.values())
          {
            UpdateBuilder<Resort, Integer> updateBuilder = simpleDao.updateBuilder();
            
            updateBuilder.updateColumnValue("wp", r.wp);
            updateBuilder.updateColumnValue("wpp", r.wpp);
            
            updateBuilder.updateColumnValue("bild1", r.bild1);
            
            // set the criteria
            updateBuilder.where().eq("region_id", r.region_id);
            updateBuilder.update();
          }
         
          return null;
        }
      } );
    }
    catch(Exception e)
    {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
    // Continues the sync-check chain whether or not the winter-package update succeeded;
    // getWPCustomersServiceResponseDataFailed does the same.
    syncFavourites();
  }

  /**
   * A failed winter-package download leaves the stored flags unchanged and moves straight on to
   * syncFavourites.
   */
  @Override
  public void getWPCustomersServiceResponseDataFailed(String id, String message)
  {
    syncFavourites();
  }
  
  // maps the distance code of an accommodation to a display text
  public String distanceToResortForUnterkunft (float number)
  {
      String text;
          // The cast drops the fraction, so 13.9 selects case 13 and gives "1,5 km".
          switch ((int)number)
      {
          case 1: text = "0 m";
              break;
          case 2: text = "50 m";
              break;
          case 3: text = "100 m";
              break;
          case 4: text = "200 m";
              break;
          case 5: text = "300 m";
              break;
          case 6: text = "400 m";
              break;
          case 7: text = "500 m";
              break;
          case 8: text = "600 m";
              break;
          case 9: text = "700 m";
              break;
          case 10: text = "800 m";
              break;
          case 11: text = "900 m";
              break;
          case 12: text = "1 km";
              break;
          case 13: text = "1,5 km";
              break;
          case 14: text = "2 km";
              break;
          case 15: text = "2,5 km";
              break;
          case 16: text = "3 km";
              break;
          case 17: text = "4 km";
              break;
          case 18: text = "5 km";
              break;
          case 19: text = "6 km";
              break;
          case 20: text = "7 km";
              break;
          case 21: text = "8 km";
              break;
          case 22: text = "9 km";
              break;
          case 23: text = "10 km";
              break;
          case 24: text = "11 km";
              break;
          case 25: text = "12 km";
              break;
          case 26: text = "13 km";
              break;
          case 27: text = "14 km";
              break;
          case 28: text = "15 km";
              break;
          case 29: text = "16 km";
              break;
          case 30: text = "17 km";
              break;
          case 31: text = "18 km";
              break;
          case 32: text = "19 km";
              break;
          case 33: text = "20 km";
              break;
          case 34: text = ">20 km";
              break;
          // Code 0 gives null, which is different from the "No data" text given for codes outside
          // 0 to 34, including negative ones.
          case 0:
              text = null;
              break;
          default : text = "No data";
              break;
      }
      return text;
  }
  
  /**
   * After this the next search refills the map through fillCache, since the map is then below the
   * 2000-entry limit.
   */
  public void clearSearchIndex()
  {
    cachedSearchIndexes.clear();
  }
}
