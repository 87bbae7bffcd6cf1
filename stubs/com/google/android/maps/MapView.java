// Stand-in for the Google Maps v1 add-on (com.google.android.maps), bundled with the app.
// It draws no map tiles: only its overlays, on the plain view background.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;

	private GeoPoint dragStartCenter;
	private float downX, downY;
	private boolean dragging;

	/**
	 * No android:apiKey attribute is read or needed here, unlike the add-on's MapView, which
	 * requires one.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (!on) {
			return;
		}
		ZoomControls zoomControls = new ZoomControls(getContext());
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.setZoom(zoom + 1);
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.setZoom(zoom - 1);
			}
		});
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	/** No tiles are drawn, so there is nothing to switch. */
	public void setSatellite(boolean on) {
	}

	void moveTo(GeoPoint newCenter, int newZoom) {
		GeoPoint oldCenter = center;
		int oldZoom = zoom;
		center = newCenter;
		zoom = newZoom;
		postInvalidate();
		onMapChanged(newCenter, oldCenter, newZoom, oldZoom);
	}

	/** Called after every change of centre or zoom: by the controller, and once a drag ends. */
	protected void onMapChanged(GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		synchronized (overlays) {
			// Each overlay is drawn once, with shadow false. The add-on draws every overlay twice,
			// first with shadow true, then false.
			for (Overlay overlay : overlays) {
				overlay.draw(canvas, this, false);
			}
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			dragStartCenter = center;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				break;
			}
			dragging = true;
			// the point under the finger stays under it: measured from the centre at the drag's start
			center = dragStartCenter;
			center = projection.fromPixels(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				onMapChanged(center, dragStartCenter, zoom, zoom);
			} else {
				tap((int) event.getX(), (int) event.getY());
			}
			break;
		}
		return true;
	}

	private void tap(int x, int y) {
		List<Overlay> list;
		synchronized (overlays) {
			list = new ArrayList<Overlay>(overlays);
		}
		// the overlay drawn last lies on top
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).hit(x, y, this)) {
				return;
			}
		}
	}
}
