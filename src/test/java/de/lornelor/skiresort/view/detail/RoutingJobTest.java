/*
 * Checks the routing screen that the overview's Directions row starts. The Intent that tap
 * produces is fed into a real routing activity, whose content view is a map with one overlay for
 * the entry-point pins. A tap near the map's centre hits the pin and starts a geo view Intent
 * built from its coordinates. The second test stores a resort by hand, without a sync, to show
 * that a pin needs only coordinates; the unknown id shows the screen closing itself.
 */
package de.lornelor.skiresort.view.detail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;

/** J8i: the routing screen from the overview's navigation button shows the entry points; a pin starts navigation. */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobTest {

	@Test
	public void entryPointPinStartsNavigation() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortDetailActivity detail = DetailJobTest.open(501, null);
		DetailJobTest.text(DetailJobTest.page(detail, 0), "Directions").performClick();
		Intent routing = shadowOf(detail).getNextStartedActivity();

		SkiresortDetailRoutingActivity a = Robolectric.buildActivity(SkiresortDetailRoutingActivity.class, routing).setup().get();
		assertEquals("Directions", a.getTitle().toString());
		// The map is the first child of the activity's content frame.
		MapView map = (MapView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, map.getOverlays().size());
		long t = SystemClock.uptimeMillis();
		// Down and up at the same spot 50 ms apart, just above the map centre, make a tap the
		// overlay takes as hitting the only pin.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 5;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Intent nav = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// The coordinates appear with six decimals, both as the geo point and as the query.
		assertEquals("geo:47.500000,11.380000?q=47.500000,11.380000", nav.getDataString());

		// a resort the device doesn't know has no entry points to show: the screen closes
		SkiresortDetailRoutingActivity unknown = Robolectric.buildActivity(SkiresortDetailRoutingActivity.class,
				new Intent().putExtra("region_id", 999)).setup().get();
		// Id 999 has no stored resort, so with nothing to show the screen finishes during setup.
		assertTrue(unknown.isFinishing());
	}

	/** An entry point stored without name and place still gets its pin. */
	@Test
	public void entryPointWithoutNameOrPlace() throws Exception {
		// No sync here: the resort is built in memory with only an id and one entry point, then
		// saved directly.
		Resort r = new Resort();
		r.region_id = 998;
		Einstiegspunkt ep = new Einstiegspunkt();
		ep.key = "998_1";
		ep.region_id = 998;
		ep.breitengrad = 47.5;
		ep.laengengrad = 11.38;
		r.einstiegspunkte = new java.util.ArrayList<>(java.util.List.of(ep));
		DataProvider.getInstance().saveResort(r, null, false);
		SkiresortDetailRoutingActivity a = Robolectric.buildActivity(SkiresortDetailRoutingActivity.class,
				new Intent().putExtra("region_id", 998)).setup().get();
		// Missing name and place neither close the screen nor drop the pin.
		assertFalse(a.isFinishing());
		assertEquals(1, ((MapView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getOverlays().size());
	}
}
