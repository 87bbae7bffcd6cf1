/*
 * Forwards the map's centre and zoom changes to a single optional listener, adding the view itself
 * as the first argument.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * MapView that reports each change of centre or zoom, by the user or by its controller.
 */
public class ZoomAndPanMapView extends MapView {

	public interface OnChangeListener {
		void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	private OnChangeListener onChangeListener;

	public ZoomAndPanMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		// Only one listener at a time: a new one replaces the old, and null turns reporting off.
		onChangeListener = listener;
	}

	@Override
	protected void onMapChanged(GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom) {
		if (onChangeListener != null) {
			onChangeListener.onChange(this, newCenter, oldCenter, newZoom, oldZoom);
		}
	}
}
