/*
 * Lazily builds one shared image worker: an ImageFetcher sized to the display height, falling back
 * to 400 when reading the display metrics throws, linked to an ImageCache named images with
 * fade-in turned off. getCache returns null until getImageWorker has run once.
 */
package de.lornelor.skiresort.helpers;

import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.view.common.gallery.ImageCache;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageResizer;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;

public class AsyncImageLoader {
	private static AsyncImageLoader instance;	
	
	public ImageResizer imageResizer = null;
	private int mLongestDimension = 400;
	private ImageCache imageCache = null; 
	public ImageWorker imageWorker = null;
	
	public static AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}
	
	public void setImageDimension(int dimension) {
	}
	
	public ImageWorker getImageWorker() {
		if (imageWorker == null) {
			createImageWorker();
			// The worker and imageResizer end up as the same object; later calls return it
			// unchanged.
			imageWorker = imageResizer;
		} 
		return imageWorker;
	}
	
	public ImageCache getCache() {
		return imageCache;
	}
	
	private void createImageWorker() {
		// The null checks keep an existing fetcher and cache if this runs again.
		if (imageResizer == null) {
			try {
				imageResizer = new ImageFetcher(SkiresortApplication.getAppContext(), SkiresortApplication.getAppContext().getResources().getDisplayMetrics().heightPixels);
			} catch (Exception e) {
				imageResizer = new ImageFetcher(SkiresortApplication.getAppContext(), mLongestDimension);
			}
			if (imageCache == null) {
				imageCache = new ImageCache(SkiresortApplication.getAppContext(), "images");
			}
			imageResizer.setImageCache(imageCache);
			imageResizer.setImageFadeIn(false);
		}		
	}

}
