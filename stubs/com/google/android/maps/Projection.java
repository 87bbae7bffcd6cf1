// Stand-in for the Google Maps v1 add-on (com.google.android.maps), bundled with the app.
package com.google.android.maps;

import android.graphics.Point;

/** Web Mercator with 256-pixel tiles, worked out from the map's centre, zoom and size. */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getZoomLevel());
	}

	private double worldX(GeoPoint g) {
		return (g.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint g) {
		double sin = Math.sin(Math.toRadians(g.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.center;
		double wx = worldX(c) + x - mapView.getWidth() / 2.0;
		double wy = worldY(c) + y - mapView.getHeight() / 2.0;
		double lon = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(worldX(in) - worldX(c) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(c) + mapView.getHeight() / 2.0);
		return out;
	}
}
