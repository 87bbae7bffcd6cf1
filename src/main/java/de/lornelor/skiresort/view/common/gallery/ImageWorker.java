/*
 * Runs image loads off the UI thread and binds each ImageView to its latest load. loadImage
 * cancels the view's previous load and serves a memory-cache hit at once. Otherwise it puts an
 * AsyncDrawable holding a new task into the view and starts that task on EXECUTOR. The task calls
 * processBitmap on a worker thread and caches the result, and on the UI thread shows it only if
 * the view still holds that same task. done then hides the progress view and tells the observer.
 */
package de.lornelor.skiresort.view.common.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps into ImageViews in the background through processBitmap, backed by an optional
 * memory cache. While a load runs, the view holds an AsyncDrawable that binds it to that load.
 */
public abstract class ImageWorker {

	private static final int FADE_IN_TIME = 200;
	// Own pool: the application's shared pool rejects work once its small queue is full.
	private static final Executor EXECUTOR = Executors.newFixedThreadPool(4);

	protected Context mContext;
	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;

	public interface ImageWorkerObserver {
		void imageReceived(ImageView receiverImageView, Bitmap bitmap);
		void imageFailed(ImageView receiverImageView);
	}

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Runs on the UI thread. Observer and progress view may be null; the progress view is GONE
	 * once the load is done. Null data fails at once.
	 */
	public void loadImage(Object data, ImageView imageView, ImageWorkerObserver observer, View progressView) {
		// A cancelled task never reaches onPostExecute, so an earlier load for a reused view
		// neither overwrites it nor calls its observer.
		cancelWork(imageView);
		// Cache keys are String.valueOf(data), the same key doInBackground stores under.
		final Bitmap bitmap = (data != null && mImageCache != null) ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
		if (data == null || bitmap != null) {
			// A hit is shown without fade-in. Null data leaves the view as it was and then reports
			// failure.
			if (bitmap != null) imageView.setImageBitmap(bitmap);
			done(imageView, bitmap, observer, progressView);
			return;
		}
		final BitmapWorkerTask task = new BitmapWorkerTask(imageView, observer, progressView);
		// The view is bound before the task starts, so the identity check in onPostExecute can
		// match.
		imageView.setImageDrawable(new AsyncDrawable(mContext, task));
		if (progressView != null) progressView.setVisibility(View.VISIBLE);
		task.executeOnExecutor(EXECUTOR, data);
	}

	public void setImageCache(ImageCache cache) {
		mImageCache = cache;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Cancels the load the view is bound to, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) task.cancel(false);
	}

	/**
	 * Called on a pool thread, never on the UI thread; null means failure.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		final Drawable drawable = imageView.getDrawable();
		// Null both for a view showing anything else and once the weak task reference has been
		// cleared.
		return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).taskReference.get() : null;
	}

	private static void done(ImageView imageView, Bitmap bitmap, ImageWorkerObserver observer, View progressView) {
		if (progressView != null) progressView.setVisibility(View.GONE);
		if (observer == null) return;
		if (bitmap != null) observer.imageReceived(imageView, bitmap);
		else observer.imageFailed(imageView);
	}

	/**
	 * A TransitionDrawable only with fade-in on; otherwise the view gets a plain BitmapDrawable.
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			// Fades from transparent to the bitmap over FADE_IN_TIME ms.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private final ImageView imageView;
		private final ImageWorkerObserver observer;
		private final View progressView;

		BitmapWorkerTask(ImageView imageView, ImageWorkerObserver observer, View progressView) {
			this.imageView = imageView;
			this.observer = observer;
			this.progressView = progressView;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			final Bitmap bitmap = processBitmap(params[0]);
			// Stored even if the task was cancelled meanwhile, so a later request for the same
			// data becomes a memory hit.
			if (bitmap != null && mImageCache != null) mImageCache.addBitmapToCache(String.valueOf(params[0]), bitmap);
			return bitmap;
		}

		/**
		 * Not called after cancel. Does nothing once the view shows something else.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// If the view has been rebound, this result reaches neither the view nor the observer,
			// though it stays in the cache.
			if (getBitmapWorkerTask(imageView) != this) return;
			if (bitmap != null) setImageBitmap(imageView, bitmap);
			done(imageView, bitmap, observer, progressView);
		}
	}

	/**
	 * A BitmapDrawable without bitmap, so views that cast their drawable to BitmapDrawable still
	 * work while loading.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so a drawable sitting in a view does not keep the task, and the views it refers
		 * to, alive.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Context context, BitmapWorkerTask task) {
			super(context.getResources(), (Bitmap) null);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}
}
