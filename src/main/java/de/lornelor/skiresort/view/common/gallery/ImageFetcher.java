/*
 * Loads gallery images from URLs: each URL is downloaded once into a disk cache directory, and the
 * cached file is decoded down to the requested width and height by decodeSampledBitmapFromFile.
 * processBitmap(Object) is the override of the base class, turning the key into a string.
 * Construction checks the network and shows a toast when offline, but loading still goes ahead.
 */
package de.lornelor.skiresort.view.common.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.LanguageHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher extends ImageResizer {
	
	public static final String HTTP_CACHE_DIR = "images";
	private static final int HTTP_CACHE_SIZE = 0;
	public static final boolean ENABLE_CACHE = true;
	private static final String TAG = "ImageFetcher";

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		init(context);
	}

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
		init(context);
	}

	private void init(Context context) {
		checkConnection(context);
	}

	/**
	 * Only warns through a toast and the log; no state is set and nothing is thrown.
	 */
	private void checkConnection(Context context) {
		final ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			Toast.makeText(context, LanguageHelper.getLocalizedString(R.string.no_network_connection), Toast.LENGTH_LONG).show();
			Log.e(TAG, "checkConnection - no connection found");
		}
	}


	private Bitmap processBitmap(String data) {
		File diskFileCached = downloadBitmap(mContext, data);
		// Yields null when the download failed or either target dimension is zero or negative.
		return (diskFileCached != null && mImageHeight > 0 && mImageWidth > 0) ?
				decodeSampledBitmapFromFile(diskFileCached.toString(), mImageWidth, mImageHeight) :
					null;
	}


	@Override
	protected Bitmap processBitmap(Object data) {
		// A null key becomes the text "null" under String.valueOf.
		return processBitmap(String.valueOf(data));
	}


	/**
	 * Returns the cached file if the URL is already a key; otherwise downloads into that same path
	 * and returns it, or returns null after an IOException. The cache is opened again on each
	 * call.
	 */
	public static File downloadBitmap(Context context, String urlString) {
		final DiskLruCache cache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
		final File cacheFile = new File(cache.createFilePath(urlString));
		
		if (cache.containsKey(urlString)) {
			return cacheFile;
		}

		Utils.disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		try {
			String realUrl = urlString;
			// Only spaces are percent-encoded; other characters pass through unchanged.
			if (realUrl != null) realUrl = realUrl.replaceAll(" ", "%20");
			final URL url = new URL(realUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			final InputStream in = 
					new BufferedInputStream(urlConnection.getInputStream(), 8192);

			out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

			int i;
			// Copies one byte at a time; the 8192-byte buffers keep this from hitting the stream
			// per byte.
			while ((i = in.read()) != -1) {
				out.write(i);
			}

			// The finally block still runs and closes out, flushing the last buffered bytes before
			// the caller gets the file.
			return cacheFile;
		} catch (final IOException e) {
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
				}
			}
		}
		return null;
	}

}
