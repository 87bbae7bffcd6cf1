// Stand-in for the Google Maps v1 add-on (com.google.android.maps), bundled with the app.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Moves at once; there is no animation. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public int setZoom(int zoomLevel) {
		int zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.moveTo(mapView.center, zoom);
		return zoom;
	}
}
