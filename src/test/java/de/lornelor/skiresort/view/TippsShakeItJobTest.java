/*
 * Covers the tips tab and the shake tab of the main screen after a full sync. The tips test finds
 * tiles inside the pager by walking its view tree with collect, waits for their bitmaps, checks
 * how the pager locks touches, and opens a resort from a tile. The shake tests add a shadow
 * accelerometer and push one strong reading to the registered listeners. They then let half a
 * second of stillness pass on both the real clock and the main looper before the teaser shows a
 * random winter-package resort. The last test deletes resort 502 so that only 501 can be picked,
 * and shakes twice to check that the shown bitmap is never recycled.
 */
package de.lornelor.skiresort.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import com.j256.ormlite.dao.Dao;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.LockableViewPager;
import de.lornelor.skiresort.view.detail.SkiresortDetailActivity;

/** J11 tips tab and J12 shake it, on the main screen after a full sync. */
@RunWith(RobolectricTestRunner.class)
public class TippsShakeItJobTest {

	/**
	 * True only when the view holds a BitmapDrawable that has a bitmap, so drawables of any other
	 * type count as not shown.
	 */
	private static boolean imageShown(ImageView image) {
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
	}

	/**
	 * Depth-first walk that adds every view with the given id, including v itself. The pager's
	 * pages repeat the same ids, so findViewById would return only the first match.
	 */
	private static void collect(View v, int id, List<View> out) {
		if (v.getId() == id)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	@Test
	public void tipsTabShowsTheWinterPackageTilesAndATileOpensTheResort() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortMainActivity main = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
		// Opens tab 2, the tips tab. The idle lets its content inflate and fill the pager.
		main.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		TestSupport.idleFor(200);

		// 501 and 502 are the winter-package customers: one page of two tiles
		LockableViewPager pager = (LockableViewPager) main.findViewById(R.id.detail_scrollview1);
		// The two tiles share one page, so the adapter reports a single page.
		assertEquals(1, pager.getAdapter().getCount());
		final List<View> names = new ArrayList<View>(), images = new ArrayList<View>(), progress = new ArrayList<View>();
		collect(pager, R.id.teaser_resort_name, names);
		collect(pager, R.id.teaser_image, images);
		collect(pager, R.id.teaserProgress, progress);
		assertEquals(2, names.size());
		// Images load in the background. Both must hold bitmaps before the progress views are
		// checked, because those views are only gone once loading has ended.
		assertTrue(TestSupport.waitFor(() -> imageShown((ImageView) images.get(0)) && imageShown((ImageView) images.get(1)), 10000));
		assertEquals(View.GONE, progress.get(0).getVisibility());
		assertEquals(View.GONE, progress.get(1).getVisibility());

		// the pager takes a swipe while paging is on, none once it is locked
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0);
		assertTrue(pager.onTouchEvent(down));
		pager.setPagingEnabled(false);
		assertFalse(pager.onTouchEvent(down));
		assertFalse(pager.onInterceptTouchEvent(down));

		// The name is read before the click so it can be matched against the region_id of the
		// started detail intent, which ties the tile to its resort.
		String name = ((TextView) names.get(1)).getText().toString();
		images.get(1).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(SkiresortDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Winter package in resort " + detail.getIntExtra("region_id", 0), name);
	}

	@Test
	public void shakingPicksAWinterPackageResortAndItsTeaserOpensIt() throws Exception {
		assertTrue(TestSupport.fullSync());
		SkiresortMainActivity main = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the shake tab is opened, so it exists by the time the
		// tab registers for sensor events.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		main.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
		TestSupport.idleFor(200);

		final TextView name = (TextView) main.findViewById(R.id.teaser_resort_name);
		final ImageView image = (ImageView) main.findViewById(R.id.teaser_image);
		// A single reading of x 25, y 5, z 9.81 counts as a shake. It switches the teaser to the
		// shaking text and starts a 200 ms vibration.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 25, 5, 9.81f }).build());
		assertEquals("Shaking...", name.getText().toString());
		assertEquals(200, shadowOf(vibrator).getMilliseconds());

		// still for half a second: the teaser of a random winter-package customer
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(TestSupport.waitFor(() -> imageShown(image), 10000));
		String teaser = name.getText().toString();
		// Either customer may be picked at random, so both names are accepted.
		assertTrue(teaser, teaser.equals("Winter package in resort 501") || teaser.equals("Winter package in resort 502"));
		assertEquals(View.GONE, main.findViewById(R.id.shakeitProgress).getVisibility());

		// Tapping the teaser image starts the resort's detail screen, with a region_id that
		// matches the number in the teaser.
		image.performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertNotNull(detail);
		assertEquals(SkiresortDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Winter package in resort " + detail.getIntExtra("region_id", 0), teaser);

		// shaking on another tab does nothing
		main.mTabHost.getTabWidget().getChildTabViewAt(0).performClick();
		TestSupport.idleFor(200);
		assertFalse(shadowOf(vibrator).isVibrating());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 25, 5, 9.81f }).build());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	/** With one winter-package customer left, a second shake shows the same resort: its image stays drawable. */
	@Test
	public void shakingTheSameResortAgainKeepsItsImage() throws Exception {
		assertTrue(TestSupport.fullSync());
		// a visit to the tab in an earlier main screen leaves the shared image cache set up
		ActivityController<SkiresortMainActivity> earlier = Robolectric.buildActivity(SkiresortMainActivity.class).setup();
		earlier.get().mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
		earlier.get().getSupportFragmentManager().executePendingTransactions();
		earlier.pause().stop().destroy();
		SkiresortMainActivity main = Robolectric.buildActivity(SkiresortMainActivity.class).setup().get();
		// The Dao comes from the app's own helper, so the delete hits the same database the shake
		// tab reads.
		Dao<Resort, Integer> resorts = DataProvider.getHelper().getDao(Resort.class);
		// gone from the device, so that the app's own refresh of the customers can't list it again
		resorts.deleteById(502);
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		main.mTabHost.getTabWidget().getChildTabViewAt(3).performClick();
		TestSupport.idleFor(200);

		final ImageView image = (ImageView) main.findViewById(R.id.teaser_image);
		// Both shakes must pick 501. The second round covers the same cached bitmap being shown
		// twice in a row.
		for (int shake = 1; shake <= 2; shake++) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 25, 5, 9.81f }).build());
			Thread.sleep(600);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertTrue(TestSupport.waitFor(() -> imageShown(image), 10000));
			assertEquals("Winter package in resort 501", ((TextView) main.findViewById(R.id.teaser_resort_name)).getText().toString());
			// The shake number in the message tells which of the two rounds failed.
			assertFalse("shake " + shake, ((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
		}
	}
}
