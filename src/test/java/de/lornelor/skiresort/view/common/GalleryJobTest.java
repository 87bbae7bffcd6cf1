/*
 * Drives the image gallery with hand-built touch events. event makes a MotionEvent with one
 * pointer per x value at a fixed y. swipe sends a nine-step drag plus an up across the pager.
 * pinch sends a two-finger down, one move of the second finger and the matching ups to the image.
 * The first test checks that paging follows swipes until a pinch zooms in, after which a swipe
 * stays on the same page. The second test reads the image view's private viewport by reflection to
 * check that panning after a pinch starts from the remaining finger's current position.
 */
package de.lornelor.skiresort.view.common;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.TestSupport;
import de.lornelor.skiresort.view.detail.DetailJobTest;

/** J9: the gallery a thumbnail opens: swiping between images, a pinch zoom locks paging. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {

	/**
	 * Pointer ids equal the array index, so the first x is pointer 0 and the second is pointer 1.
	 * All pointers share y = 200, so every motion is horizontal. t serves as both down time and
	 * event time.
	 */
	static MotionEvent event(long t, int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int k = 0; k < xs.length; k++) {
			props[k] = new MotionEvent.PointerProperties();
			props[k].id = k;
			props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[k] = new MotionEvent.PointerCoords();
			coords[k].x = xs[k];
			coords[k].y = 200;
			coords[k].pressure = 1;
			coords[k].size = 1;
		}
		// The event has one pointer per x, meta state 0, an x and y precision of 1, and zero for
		// the device id, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A finger drawn across the pager, to the next image (forward) or the previous one. */
	static void swipe(View pager, boolean forward) throws Exception {
		long t = SystemClock.uptimeMillis();
		// A forward swipe starts at 90% of the width and moves left by 10% per step; a backward
		// swipe starts at 10% and moves right. Example: for a width of 480, forward goes 432, 384
		// and so on down to 48 at k = 8.
		float w = pager.getWidth(), from = forward ? 0.9f : 0.1f, step = forward ? -0.1f : 0.1f;
		// Step k = 0 is the down, and steps 1 to 8 are moves 10 ms apart.
		for (int k = 0; k <= 8; k++)
			pager.dispatchTouchEvent(event(t + k * 10, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, w * (from + k * step)));
		// The up lands at the last move's x, 20 ms after that move.
		pager.dispatchTouchEvent(event(t + 100, MotionEvent.ACTION_UP, w * (from + 8 * step)));
		// Idles a second so the pager's settling scroll ends before the current item is read.
		TestSupport.idleFor(1000);
	}

	/** Two fingers spread (or closed) on the image by the given distance. */
	static void pinch(View image, float by) {
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 100));
		// Pointer index 1 is shifted into the action bits, so this down belongs to the second
		// finger.
		image.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150));
		// Only the second finger moves, so the gap between the fingers changes from 50 px to 50 +
		// by px, and a negative value closes it. Example: by = 60 spreads the gap from 50 to 110.
		image.dispatchTouchEvent(event(t + 10, MotionEvent.ACTION_MOVE, 100, 150 + by));
		image.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150 + by));
		image.dispatchTouchEvent(event(t + 30, MotionEvent.ACTION_UP, 100));
	}

	@Test
	public void swipeBetweenImagesAndZoomLocksPaging() throws Exception {
		ArrayList<String> urls = new ArrayList<String>(Arrays.asList("http://api.example/v6/bilder/resort_501_1.jpg",
				"http://api.example/v6/bilder/resort_501_2.jpg", "http://api.example/v6/bilder/resort_501_3.jpg"));
		Intent i = new Intent().putStringArrayListExtra("imgUrls", urls).putExtra("initImgId", 1).putExtra("longestDim", 640)
				.putExtra("region_name", "Sonnalm Achensee");
		final ImageGalleryActivity a = Robolectric.buildActivity(ImageGalleryActivity.class, i).setup().get();
		assertEquals("Sonnalm Achensee", ((TextView) a.findViewById(R.id.lblGalleryHeaderTitle)).getText().toString());
		final LockableViewPager pager = a.getViewPager();
		// initImgId 1 opens the gallery on the second image.
		assertEquals(1, pager.getCurrentItem());
		// Waits for the bitmap so the pinches act on a loaded image.
		assertTrue(TestSupport.waitFor(() -> DetailJobTest.loaded((ZoomableImageView) currentImage(a)), 10000));

		// closing the fingers can't zoom below 1x: paging stays free
		pinch(currentImage(a), -40);
		swipe(pager, true);
		assertEquals(2, pager.getCurrentItem());
		swipe(pager, false);
		assertEquals(1, pager.getCurrentItem());

		// zoomed in, a swipe pans the image instead of paging
		pinch(currentImage(a), 60);
		swipe(pager, true);
		assertEquals(1, pager.getCurrentItem());
	}

	/** After a pinch, the finger left down pans on from where it is now, not from where it first touched. */
	@Test
	public void panAfterPinchFollowsTheFingerLeftDown() throws Exception {
		Intent i = new Intent().putStringArrayListExtra("imgUrls", new ArrayList<String>(Arrays.asList("http://api.example/v6/bilder/resort_501_1.jpg")))
				.putExtra("initImgId", 0).putExtra("longestDim", 640);
		final ImageGalleryActivity a = Robolectric.buildActivity(ImageGalleryActivity.class, i).setup().get();
		assertTrue(TestSupport.waitFor(() -> DetailJobTest.loaded((ZoomableImageView) currentImage(a)), 10000));
		View image = currentImage(a);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 100));
		image.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150));
		// Both fingers move in one event: pointer 0 from 100 to 60, and pointer 1 from 150 to 190.
		image.dispatchTouchEvent(event(t + 10, MotionEvent.ACTION_MOVE, 60, 190));
		image.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 190));
		// the finger left down moves 10 px to the left: the image follows by 10 px
		image.dispatchTouchEvent(event(t + 30, MotionEvent.ACTION_MOVE, 50));
		// mViewPort is private, so it is read by reflection. A left edge of 10 shows a pan
		// measured from 60; a pan measured from the first touch at 100 would be 50 px.
		Field viewPort = ZoomableImageView.class.getDeclaredField("mViewPort");
		viewPort.setAccessible(true);
		assertEquals(10, ((Rect) viewPort.get(image)).left);
	}

	/** The image view of the page shown. */
	static View currentImage(ImageGalleryActivity a) {
		// Picks the fragment for the current page by its index in the activity's fragments list,
		// so that list must line up with the pager positions.
		return a.fragments.get(a.getViewPager().getCurrentItem()).getView().findViewById(R.id.imageGalleryImageView);
	}
}
