/*
 * Shows ski-area entry points on a map around the user's position, with a button that switches to
 * a list of those in view sorted by distance. onCreate starts GPS and network location updates
 * plus a five-second fallback timer, and every fix goes through locationReceived. That method
 * centers the map, reverse-geocodes the address label on a pool thread, reveals the list button
 * and calls updateOverlay. updateOverlay refills the shared einstiegspunkte field for the widened
 * viewport and starts a MapOverlayPopulation, which builds an EinstiegspunktOverlay of open,
 * closed or undefined pins and swaps it onto the map on the UI thread. Tapping a pin or a list row
 * opens the detail activity for a result, and a RESULT_OK there also finishes this activity.
 */
package de.lornelor.skiresort.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.ZoomAndPanMapView;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AreaSearchActivity extends SkiresortMapBaseActivity implements
		DataProvider.SyncObserver, ZoomAndPanMapView.OnChangeListener {
	
	/**
	 * Markers are loaded, drawn and tappable only at zoom levels of 9 or more; below that,
	 * updateOverlay does nothing and draw skips the pins.
	 */
	private static final int BLENDOUT_ZOOMFACTOR = 9;
	private ZoomAndPanMapView mapView = null;
	private MapController mapController = null;
	private MyLocationOverlay myLocationOverlay = null;
	private TextView curPositionLbl = null;
	private LocationListener locationListener = null;
	private Button listButton = null;
	private MapOverlayPopulation overlayPopulation = null;
	private LocationManager locationManager = null;
	/**
	 * Replaced on a pool thread by every updateOverlay call, then read by the population thread
	 * and the list button; it holds the entries of the widened viewport, not only the visible
	 * ones.
	 */
	private List<Einstiegspunkt> einstiegspunkte = null;

	/**
	 * Last received position, null until the first fix; sort and the pin dialogs use it for
	 * distances.
	 */
	private GeoPoint ownLocation;
	
	private ListView listView = null;
	ProgressDialog progressDialog;
	/**
	 * Request code that onActivityResult matches to recognise a return from the detail screen.
	 */
	private static final int ACTIVITY_RESULT_GOTO = 18723;
	/**
	 * When the detail screen returns RESULT_OK this activity finishes too; other request codes and
	 * results are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == ACTIVITY_RESULT_GOTO) {
	        if(resultCode == RESULT_OK){
				finish();
	        }
	    }
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back while the list is shown (map invisible) acts as a tap on the list button, returning
		// to the map instead of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mapView.getVisibility() == View.INVISIBLE) {
			
			listButton.performClick();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Reached from the location listener, the overlay's first fix and the fallback timer. A null
	 * point is ignored, and a non-null one stops the listener's updates at the end.
	 */
	public void locationReceived(GeoPoint geoPoint) {
		if (geoPoint != null) {
			ownLocation = geoPoint;
			synchronized (mapView.getOverlays()) {

				// Animating the map and adding the location overlay touch views, so they are
				// posted to the UI thread.
				runOnUiThread(new Runnable() {

					public void run() {
						mapController.animateTo(ownLocation);
						if (myLocationOverlay != null) {
							synchronized (mapView.getOverlays()) {
								mapView.getOverlays().add(myLocationOverlay);
							}
						}
					}
				});
				// The address lookup goes to the network, so it runs on a pool thread and only the
				// label is set on the UI thread.
				SkiresortApplication.threadPool.execute(new Runnable() {

					public void run() {
						Geocoder geoCoder = new Geocoder(getBaseContext(),
								Locale.getDefault());
						try {
							List<Address> addresses = geoCoder
									.getFromLocation(
											ownLocation.getLatitudeE6() / 1E6,
											ownLocation.getLongitudeE6() / 1E6,
											1);

							String add = "";
							// Only the first geocoder result is used, with its lines joined by
							// newlines; with no result the label is set to an empty string.
							if (addresses.size() > 0) {
								for (int i = 0; i <= addresses.get(0)
										.getMaxAddressLineIndex(); i++)
									add += addresses.get(0).getAddressLine(i)
											+ "\n";
							}

							final String address = add;
							runOnUiThread(new Runnable() {

								public void run() {
									curPositionLbl.setText(address);
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
							
						}

					}
				});
				// The visibility check runs on the calling thread, while the change itself is
				// posted to the UI thread.
				if (listButton.getVisibility() == View.INVISIBLE) {
					runOnUiThread(new Runnable() {

						public void run() {
							listButton.setVisibility(View.VISIBLE);
						}
					});
				}
				// Reloads markers around the new center; this runs asynchronously, so the loop
				// below still reaches the overlay already on the map.
				updateOverlay();

				// Gives the point to the first EinstiegspunktOverlay so its tap dialog can show a
				// distance; a later population sets ownLocation on its new overlay itself.
				for (Overlay overlay : mapView.getOverlays()) {
					if (overlay instanceof EinstiegspunktOverlay) {
						((EinstiegspunktOverlay) overlay)
								.setMyGeoPoint(geoPoint);
						break;
					}
				}
			}
			locationManager.removeUpdates(locationListener);
		}				
	}
	
	public List<Einstiegspunkt> getEinstiegspunkte(){
		return einstiegspunkte;
	}
	
	/**
	 * Filters einstiegspunkte to the current screen with strict comparisons; returns an empty list
	 * when nothing is loaded. Example: top-left 47.6/11.2 and bottom-right 47.4/11.6 keep an entry
	 * at 47.5/11.4 but drop one at exactly 47.6.
	 */
	public List<Einstiegspunkt> getVisibleEinstiegspunkte(){
		List<Einstiegspunkt> visibleEinstiegspunkte = new ArrayList<Einstiegspunkt>();
		if (einstiegspunkte != null) {
			GeoPoint[] bounds = getCurrentMapBounds();
			// Index 1 is the bottom-right corner, so it gives the lowest latitude and the highest
			// longitude; index 0 gives the opposite bounds.
			double minLatitude = bounds[1].getLatitudeE6()/1E6;
			double maxLatitude = bounds[0].getLatitudeE6()/1E6;
			
			double minLongitude =  bounds[0].getLongitudeE6()/1E6;
			double maxLongitude = bounds[1].getLongitudeE6()/1E6;
			for (Einstiegspunkt einstiegspunkt : einstiegspunkte) {
				if ((einstiegspunkt.laengengrad > minLongitude) && (einstiegspunkt.laengengrad < maxLongitude) && (einstiegspunkt.breitengrad > minLatitude) && (einstiegspunkt.breitengrad < maxLatitude))
					visibleEinstiegspunkte.add(einstiegspunkt);
			}			
		}
		
		return visibleEinstiegspunkte;
	}
	
	/**
	 * Callers reset this to false before sort so a new list is sorted; updateOverlay also clears
	 * it.
	 */
	boolean listIsSorted = false;
	/**
	 * Sorts the given list in place, nearest first, and fills in any missing distances from
	 * ownLocation. It sorts only while listIsSorted is false and then sets the flag.
	 */
	public void sort(GeoPoint myGeoPoint, List<Einstiegspunkt> einstiegspunkte){
		
		for(Einstiegspunkt ep : einstiegspunkte){
			// A distance of exactly 0.0f counts as not yet computed; with no ownLocation nothing
			// is filled in, and such entries stay at zero.
			if(ep.distance==0.0f && ownLocation!=null){
				// Degrees are scaled to the microdegrees GeoPoint takes: 47.5 becomes 47500000.
				GeoPoint geo = new GeoPoint((int)(ep.breitengrad * 1E6),
						(int)(ep.laengengrad * 1E6));
				ep.distance = DataProvider.getInstance().calculateDistanceBetweenGeoPoints(geo, ownLocation);
			}	
		}

		if(!listIsSorted){
			synchronized (einstiegspunkte) {
				Collections.sort(einstiegspunkte, new Comparator<Einstiegspunkt>(){
					public int compare(Einstiegspunkt lhs, Einstiegspunkt rhs) {
						int result;
						try
						{
							// Ascending order: for lhs 3.2 and rhs 1.5 the result is 1, so rhs
							// comes first; entries still at 0.0f sort to the front.
							result =  lhs.distance > rhs.distance ? 1 : (lhs.distance < rhs.distance ? -1 : 0);
						}
						catch(Exception e)
						{
							if(lhs.distance!=0.0f && rhs.distance==0.0f){
								result =  1;
								Log.d("Compare", "rhs was zero");
							}
							else if(lhs.distance==0.0f && rhs.distance!=0.0f){
								result =  -1;
								Log.d("Compare", "lhs was zero");
							}
							else{
								result =  0;
								Log.d("Compare", "both zero");
							}
							
						}
						
						return result;
					}

				});
			}
			listIsSorted = true;
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_areasearch);
		
		// A sync that is still running after this call registers the activity, so syncEnded later
		// refreshes the markers and warnings.
		DataProvider.getInstance().performSmallSync();

		if (DataProvider.getInstance().syncIsRunning) {
			DataProvider.getInstance().addSyncObserver(this);
		}
		
		showOrHideWarnings();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Overrides MyLocationListener's geocoding body so that updates go through
		// locationReceived; the provider callbacks stay empty.
		locationListener = new MyLocationListener() {
			public void onLocationChanged(Location location) {
				AreaSearchActivity.this.locationReceived(new GeoPoint(
						(int) (location.getLatitude() * 1E6), (int) (location
								.getLongitude() * 1E6)));
			}
		};

		// GPS is asked only when enabled, the network provider always; both report at most once
		// per second and after 10 m of movement.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 10, locationListener);

		}
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 1000, 10, locationListener);

		// The tick interval equals the duration, so onTick may not run at all. If no position has
		// come after five seconds, onFinish stops the updates and uses the last known GPS fix when
		// GPS is enabled, otherwise the last network fix.
		CountDownTimer locationtimer = new CountDownTimer(5000, 5000) {
			public void onTick(long millisUntilFinished) {
				if (ownLocation != null) {
					cancel();
				}
			}

			public void onFinish() {
				if (ownLocation == null) {
					locationManager.removeUpdates(locationListener);
					Location location; 
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						location= locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					else
						location= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						
					if(location != null) {
						locationReceived(new GeoPoint((int) (location
								.getLatitude() * 1E6), (int) (location
								.getLongitude() * 1E6)));
					}
				}
			}
		};
		locationtimer.start();

		mapView = (ZoomAndPanMapView) findViewById(android.R.id.content)
				.findViewById(R.id.mapview);

		mapController = mapView.getController();

		mapView.setOnChangeListener(this);

		listButton = (Button) findViewById(R.id.areaSearchlistBtn);

        curPositionLbl = (TextView) findViewById(R.id.lblCurrentPosition);
        
		listView = (ListView) findViewById(R.id.areaSearchList);
		listView.setVisibility(View.INVISIBLE);
		// The list starts with an empty adapter and is filled only when the list button switches
		// views.
		listView.setAdapter(new AreaSearchAdapter(this,
				new Einstiegspunkt[] {}));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {

				// Locks the shared list while reading the tapped row, and records the list as the
				// search type before opening the details.
				synchronized (einstiegspunkte) {
					Einstiegspunkt e = (Einstiegspunkt) listView.getAdapter()
							.getItem(pos);

					SkiresortApplication.searchtype = SkiresortApplication.SearchType.SEARCH_TYPE_AREA_LIST;

					showResortDetails(e.region_id);
				}
			}
		});

		listButton = (Button) findViewById(R.id.areaSearchlistBtn);
		// Hidden until locationReceived shows it, so the list can only be opened once a position
		// is known.
		listButton.setVisibility(View.INVISIBLE);
		listButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Taps are ignored while the progress dialog is up.
				if (progressDialog == null || !progressDialog.isShowing()) {
					if (mapView.getVisibility() == View.VISIBLE) {

						progressDialog = new ProgressDialog(
								AreaSearchActivity.this);
						progressDialog
								.setMessage(getString(R.string.detail_please_wait));
						progressDialog.setCancelable(false);
						progressDialog.show();

						mapView.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
						listButton.setText(getString(R.string.map));

						GeoPoint myGeoPoint = ownLocation;
						AreaSearchAdapter adapter;

						// Both branches build the same list from the entries inside the current
						// viewport. Without a position, sort computes no distances, and entries
						// without one keep their relative order, because Collections.sort is
						// stable.
						if (einstiegspunkte != null && !einstiegspunkte.isEmpty() && myGeoPoint != null) {

							List<Einstiegspunkt> eps = getEinstiegspunkte();
							eps = getVisibleEinstiegspunkte();
							listIsSorted = false;
							sort(myGeoPoint, eps);

							adapter = new AreaSearchAdapter(
									AreaSearchActivity.this, eps.toArray(new Einstiegspunkt[0]));
							listView.setAdapter(adapter);

						} else {
							List<Einstiegspunkt> eps = getEinstiegspunkte();
							eps = getVisibleEinstiegspunkte();
							listIsSorted = false;
							sort(myGeoPoint, eps);

							adapter = new AreaSearchAdapter(
									AreaSearchActivity.this, eps.toArray(new Einstiegspunkt[0]));
							
							listView.setAdapter(adapter);
						}

						// The whole build runs on the UI thread, so the dialog is dismissed as
						// soon as the adapter is set.
						progressDialog.dismiss();

					} else {					
						// Switching from list to map only swaps visibility and the button text;
						// the markers are left as they were.
						mapView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
						listButton.setText(getString(R.string.list));
					}
				}
			}
		});

		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);

		myLocationOverlay = new MyLocationOverlay(
				AreaSearchActivity.this, mapView);
		myLocationOverlay.enableMyLocation();
		// The overlay's first fix feeds locationReceived too, so whichever source answers first
		// centers the map.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				AreaSearchActivity.this.locationReceived(myLocationOverlay
						.getMyLocation());
			}
		});

		try {			
			// center the map on the initial position
			GeoPoint initGeoPoint = new GeoPoint(47507925, 11381836);
			mapController.setCenter(initGeoPoint);
			// Zoom 10 is at or above BLENDOUT_ZOOMFACTOR, so the updateOverlay call below loads
			// markers right away.
			mapController.setZoom(10);

			updateOverlay();

			curPositionLbl.setText(R.string.btn_area_search);	
			
		} catch (Exception e) {

		}

	}
	/**
	 * Projects the screen corners to map coordinates: index 0 is top-left, index 1 is
	 * bottom-right. Before the view is laid out, width and height are 0 and both corners are the
	 * same point.
	 */
	private GeoPoint[] getCurrentMapBounds(){
		GeoPoint tlGpt = mapView.getProjection().fromPixels(0, 0); // top-left corner of the map 
		GeoPoint brGpt = mapView.getProjection().fromPixels( mapView.getWidth(), mapView.getHeight() ); // bottom-right corner of the map
		GeoPoint[] bounds = new GeoPoint[2];
		bounds[0] = tlGpt;
		bounds[1] = brGpt;
		return bounds;
	}
	/**
	 * Loads markers on a pool thread, and only at zoom BLENDOUT_ZOOMFACTOR or above. It first
	 * cancels the last population, even one still queued, which then stops at its first entry, and
	 * polls every 100 ms until a running one reports it has stopped.
	 * Then it queries entries for the widened viewport and starts a new MapOverlayPopulation. Each
	 * call replaces einstiegspunkte, so a list taken earlier must not be relied on.
	 */
	private void updateOverlay() {

		if (mapView != null) {
			SkiresortApplication.threadPool.execute(new Runnable() {
				public void run() {
					if(mapView.getZoomLevel() >= BLENDOUT_ZOOMFACTOR){
						if (overlayPopulation != null) {
							overlayPopulation.cancel();
						}
						while (overlayPopulation != null
								&& overlayPopulation.running) {
							overlayPopulation.cancel();
							try {
								Thread.sleep(100);
							} catch (Exception e) {

							}
						}

						
						GeoPoint[] bounds = getCurrentMapBounds();
						//some error that is allowed so if the user moves the map just a little, new eps are aquired
						double error = 5.0/(float)mapView.getZoomLevel();						
						double minLatitude = bounds[1].getLatitudeE6()/1E6 - error;
						double maxLatitude = bounds[0].getLatitudeE6()/1E6 + error;
						
						double minLongitude =  bounds[0].getLongitudeE6()/1E6 - error;
						double maxLongitude = bounds[1].getLongitudeE6()/1E6 + error;
						
						try {					
							if (einstiegspunkte != null) {
								einstiegspunkte.clear();
								einstiegspunkte = null;
							}
							// A new list needs sorting again before the list view uses it.
							listIsSorted = false;
							einstiegspunkte = DataProvider.getInstance()
									.getEinstiegspunkte(minLatitude, minLongitude, maxLatitude, maxLongitude);
	
							if (einstiegspunkte != null) {
								// A fresh population is created for each query; a null result
								// leaves overlayPopulation pointing at the cancelled one.
								overlayPopulation = new MapOverlayPopulation();
								SkiresortApplication.threadPool.execute(overlayPopulation);
							} else {
								Log.d("OH OH", "OH OH OH! Unn jetze?");
							}
	
						} catch (Exception e) {
							e.printStackTrace();
							// On failure every overlay is removed, including the location overlay.
							synchronized (mapView.getOverlays()) {
								mapView.getOverlays().clear();
							}
						}
						
					}
				}
			});
		}
	}
	
	/**
	 * Shows at most one warning: sync-running when a small sync is needed and running, not-current
	 * when one is needed but not running, neither otherwise. It touches views, so it must run on
	 * the UI thread.
	 */
	private void showOrHideWarnings() {

		View notCurrentWarning = findViewById(R.id.warning_not_current);
		View syncRunningWarning = findViewById(R.id.warning_sync_running);

		String warningText = ResortHelper.getNoCurrentDataWarning(null);
		((TextView) findViewById(R.id.txt_warning_not_current)).setText(warningText);
		((TextView) findViewById(R.id.txt_warning_sync_running)).setText(R.string.map_warning_during_synch);

		if (DataProvider.getInstance().smallSyncNeeded()) {

			if (DataProvider.getInstance().syncIsRunning) {
				syncRunningWarning.setVisibility(View.VISIBLE);
				notCurrentWarning.setVisibility(View.INVISIBLE);
			} else {
				syncRunningWarning.setVisibility(View.INVISIBLE);
				notCurrentWarning.setVisibility(View.VISIBLE);
			}
		} else {
			notCurrentWarning.setVisibility(View.INVISIBLE);
			syncRunningWarning.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called by DataProvider when a sync ends; reloading the markers replaces the undefined pins
	 * used during the sync with open or closed ones.
	 */
	public void syncEnded(boolean success) {

		ActivityHelper.hideSyncText(this);
		updateOverlay();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showOrHideWarnings();

			}
		});
	}

	public void syncStarted() {
		ActivityHelper
				.showSyncText(this, LanguageHelper.getLocalizedString(R.string.sync_in_progress));
	}

	@Override
	protected void onResume() {	
		ActivityHelper.addSponsorLogo(this);
		showOrHideWarnings();
		// Re-enables the location overlay and asks GPS for every update (0 ms, 0 m), undoing what
		// onPause turned off.
		myLocationOverlay.enableMyLocation();
		synchronized (mapView.getOverlays()) {
			mapView.getOverlays().add(myLocationOverlay);
		}
		if (locationManager != null && locationListener != null) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		super.onResume();

		if (DataProvider.getInstance().syncIsRunning) {
			ActivityHelper.showSyncText(this, LanguageHelper.getLocalizedString(R.string.sync_in_progress));
		} 

	}

	@Override
	protected void onPause() {
		// Stops location work and any population still going, so nothing updates the map while the
		// activity is hidden.
		myLocationOverlay.disableMyLocation();
		synchronized (mapView.getOverlays()) {
			mapView.getOverlays().remove(myLocationOverlay);
		}
		if (overlayPopulation != null) {
			overlayPopulation.cancel();
		}
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
			Log.d("location", "disabled Location Updates");
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering stops further syncEnded calls on this destroyed activity.
		DataProvider.getInstance().removeSyncObserver(this);
		synchronized (mapView.getOverlays()) {
			mapView.getOverlays().clear();
		}
		mapView.removeAllViews();
		myLocationOverlay = null;

		if (overlayPopulation != null) {
			overlayPopulation.cancel();
		}
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
			Log.d("location", "disabled Location Updates");
		}
		if(einstiegspunkte!=null){
			einstiegspunkte.clear();
			einstiegspunkte = null;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Executed by the thread pool as a Runnable, so run happens on a pool thread rather than a
	 * thread of its own. The flags are volatile because updateOverlay and the lifecycle methods
	 * set and poll them from other threads.
	 */
	class MapOverlayPopulation extends Thread {

		volatile boolean cancelled = false;
		public volatile boolean running = false;
		Drawable undefined;
		Drawable opened;
		Drawable closed;

		public MapOverlayPopulation() {
			super();
		}

		public void cancel() {
			cancelled = true;
		}
		/**
		 * Creates an item titled with the resort name and a snippet of " (entry name)", and stores
		 * the looked-up resort on the entry. The marker is undefined when the open state is null
		 * or a sync is running, otherwise open or closed.
		 */
		public void addOverlayForEP(Einstiegspunkt epkt, EinstiegspunktOverlay ep, GeoPoint geo ) throws SQLException{
					
			String eName = LanguageHelper.getEinstiegspunktName(epkt);
			String snippet = String.format(" (%s)", eName);

			EinstiegspunktOverlayItem overlay = new EinstiegspunktOverlayItem(
					geo, LanguageHelper.getSkigebietsName(epkt), snippet, epkt.region_id, epkt.numIndex);

			Resort resort = DataProvider.getInstance().getResortOpenStateById(
					epkt.region_id);
			epkt.resort = resort;
			if (resort.region_offen == null || DataProvider.getInstance().syncIsRunning) {
				overlay.setMarker(undefined);
			} else {
				if (resort.region_offen) {
					overlay.setMarker(opened);
				} else {
					overlay.setMarker(closed);
				}
			}
			// Locks the overlay while its item list grows.
			synchronized(ep){
				ep.addOverlay(overlay);
			}
		}
		@Override
		public void run() {
			running = true;
			Log.d("test", "Started");
			// The bounds put the drawable's bottom center on the point: a 40x60 pin gets (-20,
			// -60, 20, 0), so its tip marks the spot.
			undefined = getResources().getDrawable(
					R.drawable.map_pin_undefined);
			undefined.setBounds(
					-undefined.getIntrinsicWidth() / 2,
					-undefined.getIntrinsicHeight(),
					undefined.getIntrinsicWidth() / 2, 0);

			opened = getResources().getDrawable(R.drawable.map_pin_open);
			opened.setBounds(-opened.getIntrinsicWidth() / 2,
					-opened.getIntrinsicHeight(),
					undefined.getIntrinsicWidth() / 2, 0);

			closed = getResources().getDrawable(
					R.drawable.map_pin_closed);
			closed.setBounds(-closed.getIntrinsicWidth() / 2,
					-closed.getIntrinsicHeight(),
					closed.getIntrinsicWidth() / 2, 0);

			try {

				final EinstiegspunktOverlay ep = new EinstiegspunktOverlay(
						undefined, 
						AreaSearchActivity.this);
				
				Log.d("time", "Started MapPopulation");

				Log.d("time", "Begin Iteration");
				// Walks the list from its end; cancellation is checked before each entry. A
				// cancelled run empties its own overlay and returns without touching the map.
				for (int i = einstiegspunkte.size()-1; i >=0 ; i--) {
					
					if (cancelled) {
						ep.removeOverlays();	
						running = false;
						return;
					}
					
					Einstiegspunkt epkt = einstiegspunkte.get(i);
					GeoPoint geo = new GeoPoint((int) (epkt.breitengrad * 1E6),
							(int) (epkt.laengengrad * 1E6));
					addOverlayForEP(epkt, ep, geo);

				}
				// ItemizedOverlay reads items through size and createItem only when populate runs,
				// so this call comes after all items are added.
				ep.populateTheMap();
				
				// The overlay swap must happen on the UI thread. It clears the map's overlays,
				// puts back the location overlay and the new pins, and passes on the current
				// position for tap distances.
				runOnUiThread(new Runnable() {

					public void run() {

						synchronized (mapView.getOverlays()) {
							mapView.getOverlays().clear();
							if (myLocationOverlay != null) {
								mapView.getOverlays().add(
										myLocationOverlay);
							}

							if(ep!=null && mapView!= null && mapView.getOverlays() != null)
								mapView.getOverlays().add(ep);
							if(ep!=null && myLocationOverlay!= null){
								ep.setMyGeoPoint(ownLocation);
							}
							mapView.postInvalidate();

						}
					}
				});
			} catch (Exception e) {
				Log.d("time", "fini crash");
				e.printStackTrace();
			}
			Log.d("time", "Finished MapPopulation");

			// Set on the normal and exception paths; the cancel path resets it before returning.
			running = false;
		}
	}

	/**
	 * ItemizedOverlay backed by mOverlays. addOverlay does not call populate, so after changing
	 * the list, callers must call populateTheMap before the map sees it.
	 */
	public class EinstiegspunktOverlay extends
			ItemizedOverlay<EinstiegspunktOverlayItem> {
		protected View clickRegion;
		protected final int layerViewOffset;
		private GeoPoint myGeoPoint;
		private ArrayList<EinstiegspunktOverlayItem> mOverlays = new ArrayList<EinstiegspunktOverlayItem>();
		private Context mContext;
			
		protected Button cancelButton;
		protected Button showResortButton;

		public EinstiegspunktOverlay(
				Drawable defaultMarker, Context context) {
			// boundCenterBottom anchors the default marker by its bottom center, matching the
			// bounds set on the pins.
			super(boundCenterBottom(defaultMarker));
			mContext = context;
			layerViewOffset = defaultMarker.getIntrinsicHeight();
			populateTheMap();
		}

		public void populateTheMap() {
			populate();
		}

		public void removeOverlay(EinstiegspunktOverlayItem overlay) {
			mOverlays.remove(overlay);
		}
		
		public void removeOverlays(){
			mOverlays.clear();
			populateTheMap();
		}
		
		public void addOverlay(EinstiegspunktOverlayItem overlay) {
			mOverlays.add(overlay);
		}

		@Override
		protected EinstiegspunktOverlayItem createItem(int i) {
			return mOverlays.get(i);
		}
		
		/**
		 * ItemizedOverlay takes its item count from this, so it must match mOverlays for
		 * createItem to stay in range.
		 */
		public int size() {
			return mOverlays.size();
		}

		protected boolean tappedOverlayView(int index) {
			AreaSearchActivity.this.showResortDetails(mOverlays.get(index)
					.getResortId());
			return true;
		}

		public GeoPoint getMyGeoPoint() {
			return myGeoPoint;
		}

		public void setMyGeoPoint(GeoPoint myGeoPoint) {
			this.myGeoPoint = myGeoPoint;
		}

		@Override
		protected boolean onTap(final int index) {
			// Tapping below zoom 9 does nothing, yet the tap is still consumed because true is
			// returned. When a position is known, the message is prefixed with the distance, e.g.
			// "<distance> km (entry name)".
			if(mapView.getZoomLevel()>=BLENDOUT_ZOOMFACTOR){
				final EinstiegspunktOverlayItem item = createItem(index);
	
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				// Devices newer than Honeycomb use the device-default dialog theme.
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB)
					dialog= new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog);
				dialog.setTitle(item.getTitle());
				
				String msg = item.getSnippet();
				
				if (myGeoPoint != null) {
					float result = DataProvider.getInstance().calculateDistanceBetweenGeoPoints(item.getPoint(), myGeoPoint);
					msg = String.format("%s km%s", FormatHelper.formatNumber(result, 0, 1), msg);
				}
				dialog.setMessage(msg);			
	
				dialog.setCancelable(true);
				dialog.setPositiveButton(LanguageHelper.getLocalizedString(R.string.show_resort),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							SkiresortApplication.searchtype = SkiresortApplication.SearchType.SEARCH_TYPE_AREA_MAP;
							
							showResortDetails(item.getResortId());
						}
					}
				);
				
				dialog.setNegativeButton(LanguageHelper.getLocalizedString(R.string.cancel),
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
				);
				
				dialog.show();
			}
			return true;
		}

		@Override
	    public void draw(Canvas canvas, MapView map, boolean shadow) {
			// Skips the shadow pass and hides all pins below zoom 9.
			if(shadow == false && map.getZoomLevel()>=BLENDOUT_ZOOMFACTOR) {
		        super.draw(canvas,map,false);
		    }
		}

	}

	/**
	 * Equality and hash depend only on the outer activity, numIndex and resort_id, not on the
	 * point or titles; removeOverlay relies on this through ArrayList.remove.
	 */
	class EinstiegspunktOverlayItem extends OverlayItem {
		public EinstiegspunktOverlayItem(GeoPoint point, String title,
				String snippet, int regionId, int numIndex) {
			super(point, title, snippet);
			resort_id = regionId;
			this.numIndex = numIndex;
		}

		int resort_id;
		public void setResortId(int resort) {
			resort_id = resort;		}

		public int getResortId() {
			return resort_id;
		}

		private int numIndex;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + numIndex;
			result = prime * result + resort_id;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EinstiegspunktOverlayItem other = (EinstiegspunktOverlayItem) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (numIndex != other.numIndex)
				return false;
			if (resort_id != other.resort_id)
				return false;
			return true;
		}

		private AreaSearchActivity getOuterType() {
			return AreaSearchActivity.this;
		}

	}

	/**
	 * Passes the resort id as "region_id" and cancels any population before opening details; the
	 * result comes back to onActivityResult.
	 */
	private void showResortDetails(int resortID) {
		Intent showDetailIntent = new Intent(this,
				SkiresortDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("region_id", resortID);
		showDetailIntent.putExtras(bundle);

		if (overlayPopulation != null) {
			overlayPopulation.cancel();
		}
		startActivityForResult(showDetailIntent, ACTIVITY_RESULT_GOTO);
	}

	// Menu Methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_imprint:
			Intent showImpressumIntent = new Intent(this,
					ImpressumActivity.class);
			startActivity(showImpressumIntent);

			break;
		case R.id.menu_search:
			// Each of these entries stores the requested function in an application-wide field and
			// finishes; the target screen is not opened here.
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
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter,
			int newZoom, int oldZoom) {
		// Every pan or zoom reruns updateOverlay, which cancels the previous population before
		// loading again.
		updateOverlay();

	}

	/**
	 * Geocodes on the calling thread and sets the label directly. The instance created in onCreate
	 * overrides onLocationChanged, so this body does not run for it.
	 */
	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location argLocation) {
			GeoPoint myGeoPoint = new GeoPoint((int) (argLocation
					.getLatitude() * 1E6), (int) (argLocation.getLongitude() * 1E6));
			
			Geocoder geoCoder = new Geocoder(getBaseContext(),
					Locale.getDefault());
			try {
				List<Address> addresses = geoCoder
						.getFromLocation(myGeoPoint.getLatitudeE6()/1E6,
								myGeoPoint.getLongitudeE6()/1E6, 1);

				String add = "";
				if (addresses.size() > 0) {
					for (int i = 0; i <= addresses.get(0)
							.getMaxAddressLineIndex(); i++)
						add += addresses.get(0).getAddressLine(i)
								+ "\n";
				}
				curPositionLbl.setText(add);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * These provider callbacks are required by LocationListener and do nothing here.
		 */
		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
