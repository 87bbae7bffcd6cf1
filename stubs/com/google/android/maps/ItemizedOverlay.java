// Stand-in for the Google Maps v1 add-on (com.google.android.maps), bundled with the app.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Anchors the drawable at its bottom centre. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	/** Reads the items through size() and createItem(). */
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here, whereas the Maps add-on's ItemizedOverlay draws each
		// marker's shadow in that pass.
		if (shadow) {
			return;
		}
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	@Override
	boolean hit(int x, int y, MapView mapView) {
		List<Item> list = items;
		Point p = new Point();
		// the item drawn last lies on top
		for (int i = list.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(list.get(i).getPoint(), p);
			if (markerOf(list.get(i)).getBounds().contains(x - p.x, y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
