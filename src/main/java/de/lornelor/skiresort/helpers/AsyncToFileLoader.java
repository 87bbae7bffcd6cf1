/*
 * Downloads the body of one URL on its own thread and writes it, in 1024-byte chunks, to a file
 * with a name chosen by the caller. The file is opened through the application context's
 * openFileOutput. When the copy ends, the callback gets the same URL and true; if any IOException
 * occurs it gets false instead. The callback runs on the download thread, so a receiver that must
 * touch the UI has to switch threads itself.
 */
package de.lornelor.skiresort.helpers;

import android.annotation.SuppressLint;
import android.content.Context;

import de.lornelor.skiresort.SkiresortApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class helps to download a image from a url and store it in a local cache directory.
 * 
 * 
 */
public class AsyncToFileLoader extends Thread {
	
	/** Callback which gets executed when an image has been loaded. */
	public static interface AsyncToFileLoaderCallback {
		/**
		 * Gets executed when an image has been loaded.
		 * @param url The image url.
		 * @param success Whether the image could be successfully loaded.
		 */
		void onDataReceived(String url, boolean success);
	}
	
	/** Callback which gets executed when an image has been loaded. */
	private AsyncToFileLoaderCallback mCallback;
	
	/** The url to download. */
	private String mURL;
	
	/** The filename the image will have after the download. */
	private String mFilename;

	/**
	 * Constructor
	 * 
	 * @param url The url to download.
	 * @param cb Callback which gets executed when an image has been loaded.
	 */
	public AsyncToFileLoader(String url, AsyncToFileLoaderCallback cb, String uniqueFilename) {
		// All three values are stored as given and read only when run executes, which may happen
		// later on a pool thread.
		mURL = url;
		mCallback = cb;
		mFilename = uniqueFilename;
	}


	/**
	 * Downloads an image from a url and stores it locally in the cache directory.
	 */
	@SuppressLint("WorldReadableFiles")
	@Override
	public void run() {

		// Any IOException from opening the connection, reading or writing leaves the loop at once
		// and reports failure instead of success.
		try {

			URL imageUrl = new URL(mURL);
			HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream connInput = conn.getInputStream();

			// where do we want to store the image?
			FileOutputStream fos = SkiresortApplication.getAppContext().openFileOutput(mFilename, Context.MODE_WORLD_READABLE);
			
			byte[] buffer = new byte[1024];
			int bufferlen;
			
			// read returns -1 at the end of the stream, which ends the loop; each pass writes only
			// the bytes actually read.
			while((bufferlen = connInput.read(buffer)) > 0) {
				fos.write(buffer, 0, bufferlen);
			}
			fos.close();
			conn.disconnect();
			
			// Reached only after the file is closed, so a receiver can read the complete file
			// straight away.
			mCallback.onDataReceived(mURL, true);

		} catch (IOException e) {
			mCallback.onDataReceived(mURL, false);
		} 

	}


}
