// Stand-in for the Google Maps v1 add-on (com.google.android.maps), bundled with the app.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Called by MapView for a tap at view pixel (x, y); true when the tap was handled. */
	boolean hit(int x, int y, MapView mapView) {
		return false;
	}
}
