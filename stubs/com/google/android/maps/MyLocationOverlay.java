// Stand-in for the Google Maps v1 add-on (com.google.android.maps), bundled with the app.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Takes its fix from the platform LocationManager (GPS and network providers). */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private final LocationManager locationManager;
	private final MapView mapView;
	private GeoPoint myLocation;
	private Runnable firstFixRunnable;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public boolean enableMyLocation() {
		for (String provider : PROVIDERS) {
			if (!locationManager.getAllProviders().contains(provider)) {
				continue;
			}
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null && myLocation == null) {
				onLocationChanged(last);
			}
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		// Returns true even when neither provider exists, where the add-on returns whether at
		// least one provider could be enabled.
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** The runnable runs on a new thread, at once if a fix exists, else when the first one arrives. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			new Thread(runnable).start();
			return true;
		}
		// A later call replaces a waiting runnable here, whereas the add-on queues every runnable
		// until the first fix.
		firstFixRunnable = runnable;
		return false;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		if (firstFixRunnable != null) {
			new Thread(firstFixRunnable).start();
			firstFixRunnable = null;
		}
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint location = myLocation;
		if (shadow || location == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(location, new Point());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}
