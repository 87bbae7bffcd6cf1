/*
 * Exercises ImageFetcher directly. It loads a picture URL into a fresh ImageView with a progress
 * view, and reads the result both from the view's drawable and from an observer that records each
 * callback in told. The first test checks downsampling, a memory-cache hit that answers
 * synchronously, and a refetch once the cached bitmap is recycled. The second test checks that a
 * null URL fails at once and that an HTTP 404 fails after the background fetch.
 */
package de.lornelor.skiresort.view.common.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import de.lornelor.skiresort.TestSupport;

/** The rules the screens' image loading rests on, against the stand-in server's images. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

	private static final String PICTURE = "http://api.example/v6/getImage.php?type=1&width=640&region_id=501&index=1";

	/**
	 * A single application context serves both the fetcher and every view.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/** What the observer was told: a bitmap, or null for imageFailed. */
	private final List<Bitmap> told = new ArrayList<Bitmap>();
	private final ImageWorker.ImageWorkerObserver observer = new ImageWorker.ImageWorkerObserver() {
		@Override
		public void imageReceived(ImageView receiverImageView, Bitmap bitmap) {
			told.add(bitmap);
		}

		@Override
		public void imageFailed(ImageView receiverImageView) {
			told.add(null);
		}
	};

	/**
	 * Returns null when the view shows no bitmap drawable, so a failed load leaves shown(...)
	 * null.
	 */
	private static Bitmap shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	@Test
	public void anImageShowsSampledDownToAtLeastTheRequestedSizeAndIsCached() throws Exception {
		ImageFetcher fetcher = new ImageFetcher(context, 200, 100);
		fetcher.setImageCache(new ImageCache(context, "images"));
		// Fade-in is turned off so the view's drawable can be read as the bitmap itself.
		fetcher.setImageFadeIn(false);
		ImageView image = new ImageView(context);
		View progress = new View(context);
		progress.setVisibility(View.INVISIBLE);

		fetcher.loadImage(PICTURE, image, observer, progress);
		// loadImage makes the progress view visible synchronously, before any result arrives.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(TestSupport.waitFor(() -> told.size() == 1, 10000));
		Bitmap first = told.get(0);
		assertSame(first, shown(image));
		assertEquals(View.GONE, progress.getVisibility());
		// 640x480 halves once: a quarter (160x120) would be narrower than the 200 asked for
		assertEquals(320, first.getWidth());
		// The height halves along with the width: 480 / 2 = 240.
		assertEquals(240, first.getHeight());

		// from the memory cache at once
		ImageView again = new ImageView(context);
		fetcher.loadImage(PICTURE, again, observer, progress);
		// Checked with no wait: a memory-cache hit calls the observer during loadImage itself.
		assertEquals(2, told.size());
		assertSame(first, told.get(1));
		assertSame(first, shown(again));

		// a bitmap the caller recycled is fetched again
		first.recycle();
		fetcher.loadImage(PICTURE, again, observer, progress);
		// A recycled cached bitmap is not reused: loadImage shows progress again and fetches a
		// fresh bitmap.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertTrue(TestSupport.waitFor(() -> told.size() == 3, 10000));
		assertNotSame(first, told.get(2));
		assertFalse(told.get(2).isRecycled());
		assertSame(told.get(2), shown(again));
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void aMissingImageOrNoUrlFails() throws Exception {
		// No image cache is set on this fetcher.
		ImageFetcher fetcher = new ImageFetcher(context, 100);
		ImageView image = new ImageView(context);
		View progress = new View(context);

		// A null URL fails at once with no wait: told gets null and the progress view is hidden.
		fetcher.loadImage(null, image, observer, progress);
		assertEquals(1, told.size());
		assertEquals(null, told.get(0));
		assertEquals(View.GONE, progress.getVisibility());

		// Summit Ridge (510) has no pictures: HTTP 404
		fetcher.loadImage("http://api.example/v6/getImage.php?type=1&width=100&region_id=510&index=1", image, observer, progress);
		assertTrue(TestSupport.waitFor(() -> told.size() == 2, 10000));
		// imageFailed records null, and the view is left with no bitmap.
		assertEquals(null, told.get(1));
		assertEquals(null, shown(image));
		assertEquals(View.GONE, progress.getVisibility());
	}
}
