/*
 * Drives the area search screen through its map, pin dialog and list, with a simulated network
 * location at 47.482 N, 11.398 E. Pins are read straight out of the map overlays by reflection,
 * taps are made by projecting a geo point to screen pixels, and drags and zooms by dispatching
 * MotionEvents and clicking the zoom buttons. The map field must be set inside the test before
 * pins, touch or tapPin are used, and fullSync must have run so the screen has entry points to
 * show.
 */
package de.lornelor.skiresort.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.ZoomAndPanMapView;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

/** J7: the map of entry points around the user's location, the pin dialog and the distance list. */
@RunWith(RobolectricTestRunner.class)
public class AreaSearchJobTest {

	/**
	 * Set by the test before the helpers run; pins compares pin drawables through its resources.
	 */
	private AreaSearchActivity activity;
	private ZoomAndPanMapView map;

	/** The pins on the map: region id to pin drawable (open, closed or unknown). */
	private Map<Integer, String> pins() throws Exception {
		Map<Integer, String> pins = new HashMap<Integer, String>();
		// OverlayItem keeps its pin drawable in a private field named marker, so it is read by
		// reflection.
		Field marker = OverlayItem.class.getDeclaredField("marker");
		marker.setAccessible(true);
		// The overlay list is locked so it is not changed while it is walked.
		synchronized (map.getOverlays()) {
			for (Overlay o : map.getOverlays())
				if (o instanceof AreaSearchActivity.EinstiegspunktOverlay)
					for (int i = 0; i < ((AreaSearchActivity.EinstiegspunktOverlay) o).size(); i++) {
						OverlayItem item = ((AreaSearchActivity.EinstiegspunktOverlay) o).createItem(i);
						// Drawables loaded from one resource are separate objects but share a
						// ConstantState, so == on the states tells which pin this is; anything
						// else counts as unknown.
						Drawable.ConstantState pin = ((Drawable) marker.get(item)).getConstantState();
						// A resort with several entry points keeps the state of its last item,
						// since put overwrites.
						pins.put(((AreaSearchActivity.EinstiegspunktOverlayItem) item).getResortId(),
								pin == activity.getResources().getDrawable(R.drawable.map_pin_open).getConstantState() ? "open"
										: pin == activity.getResources().getDrawable(R.drawable.map_pin_closed).getConstantState() ? "closed" : "unknown");
					}
		}
		return pins;
	}

	private void touch(int action, float x, float y) {
		// Each event goes straight to the map view, so the map's own touch handling decides
		// between tap and drag.
		map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Taps just above the tip of the resort's pin. */
	private void tapPin(double lat, double lon) {
		// Degrees become microdegrees, the unit GeoPoint takes: 47.48 gives 47480000.
		Point p = map.getProjection().toPixels(new com.google.android.maps.GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), new Point());
		// Down and up at the same point with no move between, so the map sees a tap rather than a
		// drag.
		touch(MotionEvent.ACTION_DOWN, p.x, p.y - 4);
		touch(MotionEvent.ACTION_UP, p.x, p.y - 4);
	}

	@Test
	public void pinsAroundTheLocationDialogListAndReloadWhenMoved() throws Exception {
		assertTrue(TestSupport.fullSync());
		activity = Robolectric.buildActivity(AreaSearchActivity.class).setup().get();
		map = (ZoomAndPanMapView) activity.findViewById(R.id.mapview);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(47.482);
		here.setLongitude(11.398);
		// simulateLocation delivers the location to listeners registered with the LocationManager,
		// as real location updates would.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		// after the small sync: 501, 502, 506 open, 503 closed (508 lies outside)
		Map<Integer, String> expected = new HashMap<Integer, String>();
		expected.put(501, "open");
		expected.put(502, "open");
		expected.put(503, "closed");
		expected.put(506, "open");
		// Polled for up to 20 s, since the pins settle only after the small sync; the map must
		// show exactly these four.
		assertTrue(TestSupport.waitFor(() -> !DataProvider.getInstance().syncIsRunning && expected.equals(pins()), 20000));

		// The pin at 47.48, 11.40 belongs to 502, Karwendel Lifts.
		tapPin(47.48, 11.40);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Karwendel Lifts", shadowOf(dialog).getTitle().toString());
		// The distance from here is about 222 m north-south and 150 m east-west, some 268 m, shown
		// with one decimal as 0.3 km, followed by the entry point's name.
		assertEquals("0.3 km (Valley station Achenkirch)", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's work run so the detail intent is recorded.
		TestSupport.idleFor(0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(SkiresortDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(502, detail.getIntExtra("region_id", 0));

		// the list: entry points on screen, nearest first
		activity.findViewById(R.id.areaSearchlistBtn).performClick();
		ListView list = (ListView) activity.findViewById(R.id.areaSearchList);
		assertEquals(View.VISIBLE, list.getVisibility());
		// With the map as placed only 502 and 501 are listed, 502 being the nearer.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(502, ((Einstiegspunkt) list.getAdapter().getItem(0)).region_id);
		assertEquals(501, ((Einstiegspunkt) list.getAdapter().getItem(1)).region_id);
		// Clicking the second row opens the detail of 501, its region id passed as region_id.
		shadowOf(list).performItemClick(1);
		assertEquals(501, shadowOf(activity).getNextStartedActivity().getIntExtra("region_id", 0));
		// The same button toggles back from the list to the map.
		activity.findViewById(R.id.areaSearchlistBtn).performClick();
		assertEquals(View.VISIBLE, map.getVisibility());

		// dragging the map south brings Sella Piz Nord (open state unknown)
		touch(MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() / 2);
		// The finger ends 600 pixels above where it went down; after the drag, 508 loads with the
		// unknown pin.
		touch(MotionEvent.ACTION_MOVE, map.getWidth() / 2, map.getHeight() / 2 - 600);
		touch(MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2 - 600);
		assertTrue(TestSupport.waitFor(() -> "unknown".equals(pins().get(508)), 10000));

		// zoomed out below level 9 a pin opens no dialog
		ZoomControls zoom = null;
		// Finds the ZoomControls among the map's children.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ZoomControls)
				zoom = (ZoomControls) map.getChildAt(i);
		((ViewGroup) zoom).getChildAt(0).performClick();
		((ViewGroup) zoom).getChildAt(0).performClick();
		// Two clicks on its first child lower the zoom to level 8.
		assertEquals(8, map.getZoomLevel());
		TestSupport.idleFor(500);
		// The latest dialog before the tap; if the tap opened a dialog, getLatestDialog would
		// return it instead.
		Dialog before = ShadowDialog.getLatestDialog();
		tapPin(46.57, 11.67);
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
