/*
 * Adds to ImageWorker a power-of-two downsampling decode and a target size, kept in mImageWidth
 * and mImageHeight.
 */
package de.lornelor.skiresort.view.common.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker that decodes images sampled down to a requested size.
 */
public abstract class ImageResizer extends ImageWorker {

	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	/**
	 * The sample size is the largest power of two that keeps both sides at least as large as
	 * requested. Returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight, without allocating pixels.
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = 1;
		// Example: 1600x1200 asked at 400x300 halves to 800x600, then to 400x300, and stops
		// because 200 is below 400, so the sample size is 4.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
