/*
 * Shares bitmap caches by name across the app. findOrCreateCache returns the same instance for a
 * given name, and its LruCache measures entries in KB and evicts the least recently used ones
 * first.
 */
package de.lornelor.skiresort.view.common.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.util.HashMap;

/**
 * LRU memory cache of bitmaps keyed by URL. Memory only: the raw downloads live in the
 * DiskLruCache of ImageFetcher.
 */
public class ImageCache {

	private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(Context context, String uniqueName) {
		// Sizes in KB, up to an eighth of the heap.
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// From the dimensions, which a recycled bitmap still reports, so removal matches insertion.
				return bitmap.getWidth() * bitmap.getHeight() * 4 / 1024 + 1;
			}
		};
	}

	/**
	 * One shared instance per name.
	 */
	public static ImageCache findOrCreateCache(FragmentActivity activity, String uniqueName) {
		ImageCache cache = sCaches.get(uniqueName);
		if (cache == null) {
			cache = new ImageCache(activity, uniqueName);
			// The map is static, so a cache outlives the activity that created it, and any later
			// activity passed for the same name is ignored.
			sCaches.put(uniqueName, cache);
		}
		return cache;
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		mMemoryCache.put(data, bitmap);
	}

	/**
	 * Callers recycle bitmaps they were handed, so a recycled entry is dropped and counts as a miss.
	 */
	public Bitmap getBitmapFromMemCache(String data) {
		final Bitmap bitmap = mMemoryCache.get(data);
		if (bitmap != null && bitmap.isRecycled()) {
			mMemoryCache.remove(data);
			return null;
		}
		return bitmap;
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
	}
}
