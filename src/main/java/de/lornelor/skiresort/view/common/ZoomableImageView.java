/*
 * Shows a bitmap scaled to fit the view with its aspect ratio kept, and lets the user pinch to
 * zoom between 1x and 3x and drag with one finger to pan while zoomed. setupRect computes the
 * fitted size and centered rect whenever the size or image changes. The touch listener updates
 * mCurrentZoomfactor and, through adjustContent and moveViewPort, the shared mContent and
 * mViewPort rects. onDraw then derives the drawing rect from those three. The drawable must be a
 * BitmapDrawable, and until setupRect has run with a bitmap nothing is drawn.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {
	
	private static final String TAG = "ZoomableImageView";

	/**
	 * Fitted size of the image at zoom 1, in pixels; the zoomed size is always this times
	 * mCurrentZoomfactor.
	 */
	private float mOptimalImageWidth;
	private float mOptimalImageHeight;
	/**
	 * Centered destination rect used while the zoom is exactly 1.
	 */
	private Rect mOptimalImageOutputRect;
	private float mCurrentZoomfactor = 1f;
	/**
	 * Zoomed image size with its origin at 0,0, so its right and bottom are the zoomed width and
	 * height.
	 */
	private Rect mContent;
	/**
	 * Offset of the visible window into the zoomed image; panning moves only its left and top.
	 */
	private Rect mViewPort;
	private LockableViewPager mContainingPager;
	
	public ZoomableImageView(Context context) {
		super(context);
		initTouchListener();
	}
	
	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouchListener();
	}
	
	public void setContainingPager(LockableViewPager pager) {
		mContainingPager = pager;
	}
	
	/**
	 * Example: a 1080x1920 view and a 2000x1000 bitmap give factorX 0.54 and factorY 1.92, so
	 * factor 0.54 yields 1080x540 placed at x 0, y 690.
	 */
	private void setupRect() {
		if (getDrawable() == null) return;
		Bitmap imgBmp = ((BitmapDrawable) getDrawable()).getBitmap();
		if (imgBmp == null) return;
		float imgWidth;
		float imgHeight;
		float outputWidth = this.getMeasuredWidth();
		float outputHeight = this.getMeasuredHeight();
		mOptimalImageWidth = imgWidth = imgBmp.getWidth();
		mOptimalImageHeight = imgHeight = imgBmp.getHeight();
		// Fit the image into the view while keeping its aspect ratio
		float factorX = outputWidth / imgWidth;
		float factorY = outputHeight / imgHeight;
		float factor = factorX > factorY ?
				factorY : factorX;
		
		mOptimalImageWidth = imgWidth *= factor;
		mOptimalImageHeight = imgHeight *= factor;
		
		// Centers the fitted image; the smaller factor makes one of these offsets zero.
		int imageXPos = (int)(outputWidth / 2f - imgWidth / 2f);
		int imageYPos = (int)(outputHeight / 2f - imgHeight / 2f);
		
		mOptimalImageOutputRect = new Rect(imageXPos, imageYPos, imageXPos + (int)imgWidth, imageYPos + (int)imgHeight);
		// Content keeps the current zoom, while the viewport restarts at the top-left corner.
		mContent = new Rect(0, 0, (int)(mOptimalImageWidth * mCurrentZoomfactor), (int)(mOptimalImageHeight * mCurrentZoomfactor));
		mViewPort = new Rect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Measured width and height are only known here, so the fit is recomputed on every resize.
		setupRect();
		this.postInvalidate();
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		setupRect();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		setupRect();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect viewRect;
		
		// ImageView's own drawing is never invoked, so this method alone decides what appears.
		if (mContent == null || mViewPort == null) return;
		if (getDrawable() == null) return;
		
		canvas.save();

		// Exact comparison works because the pinch code clamps the zoom to exactly 1.0.
		if (mCurrentZoomfactor == 1.0f) {
			viewRect = mOptimalImageOutputRect;
		} else {
			int left, top, right, bottom;

			// When wider than the view, the image is shifted by the viewport offset (mContent.left
			// is always 0); otherwise it is centered. Example: fitted width 1080 at zoom 2 is
			// 2160, viewport left 300 gives left -300 and right 1860.
			if (mOptimalImageWidth * mCurrentZoomfactor > this.getMeasuredWidth()) {
				left = mContent.left - mViewPort.left;
			} else {
				left = (int)(this.getMeasuredWidth() - mOptimalImageWidth * mCurrentZoomfactor)/2;
			}

			if (mOptimalImageHeight * mCurrentZoomfactor > this.getMeasuredHeight()) {
				top = mContent.top - mViewPort.top;
			} else {
				top = (int)(this.getMeasuredHeight() - mOptimalImageHeight * mCurrentZoomfactor)/2;
			}

			right = (int)(left + mOptimalImageWidth * mCurrentZoomfactor);
			bottom = (int)(top + mOptimalImageHeight * mCurrentZoomfactor);
			viewRect = new Rect(left, top, right, bottom);
		}

		Bitmap imgBmp = ((BitmapDrawable) getDrawable()).getBitmap();
		if (imgBmp != null) {
			// A null source rect draws the whole bitmap scaled into viewRect.
			canvas.drawBitmap(imgBmp, null, viewRect, null);
		}
		canvas.restore();
	}
	
	public void initTouchListener() {
		OnTouchListener onTouchListener = new View.OnTouchListener() {
			// These fields live in the listener and keep their values across touch events.
			float mStartDistance = 0;
			float mCurrentDistance = 0;
			float mStartZoomfactor = mCurrentZoomfactor;
			boolean mIsZooming = false;
			PointF mStartTouch1, mStartTouch2, mCurrentTouch1, mCurrentTouch2;

			PointF mLastTouch;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking strips the pointer index so multi-touch actions compare equal to their
				// base codes.
				int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
				
				if (actionCode == MotionEvent.ACTION_DOWN) {
					// The first finger's point is both the pinch anchor and the starting point for
					// panning.
					mLastTouch = mStartTouch1 = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
				}
				if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
					mStartTouch2 = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
					// Pinch distance is measured from the first finger's down point, not its
					// current position.
					mStartDistance = FloatMath.sqrt((mStartTouch2.x - mStartTouch1.x) * (mStartTouch2.x - mStartTouch1.x) + (mStartTouch2.y - mStartTouch1.y) * (mStartTouch2.y - mStartTouch1.y));
					mIsZooming = true;
					// A new pinch scales relative to the zoom reached by the previous one.
					mStartZoomfactor = mCurrentZoomfactor;
				} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
					// Ending the pinch stops zoom updates; later single-finger moves pan instead.
					mIsZooming = false;
					// Panning goes on from where the finger that stays down is now.
					int stays = event.getActionIndex() == 0 ? 1 : 0;
					mLastTouch = new PointF(event.getX(stays), event.getY(stays));
				} else if (actionCode == MotionEvent.ACTION_MOVE && mIsZooming && event.getPointerCount() > 1) {
					mCurrentTouch1 = new PointF(event.getX(0), event.getY(0));
					mCurrentTouch2 = new PointF(event.getX(1), event.getY(1));
					mCurrentDistance = FloatMath.sqrt((mCurrentTouch2.x - mCurrentTouch1.x) * (mCurrentTouch2.x - mCurrentTouch1.x) + (mCurrentTouch2.y - mCurrentTouch1.y) * (mCurrentTouch2.y - mCurrentTouch1.y));

					// Every 50 pixels of added finger spread adds 1x: starting at 1.0, spreading
					// 100 pixels further gives 1 + 100/50 = 3.0.
					mCurrentZoomfactor = mStartZoomfactor + (mCurrentDistance - mStartDistance) / 50f;
					
					if (mCurrentZoomfactor < 1.0f) mCurrentZoomfactor = 1.0f;
					if (mCurrentZoomfactor > 3.0f) mCurrentZoomfactor = 3.0f;

					// Paging is only allowed while the image is not zoomed
					if (mContainingPager != null) mContainingPager.setPagingEnabled(mCurrentZoomfactor == 1.0f);
					// Rebuilds the content size for the new zoom and pulls the viewport back
					// inside it.
					adjustContent();
					ZoomableImageView.this.postInvalidate();
					
				} else if (actionCode == MotionEvent.ACTION_MOVE && mCurrentZoomfactor > 1.0f) {
					mCurrentTouch1 = new PointF(event.getX(0), event.getY(0));
					// Delta since the previous event, truncated to whole pixels.
					int diffX = (int) (mCurrentTouch1.x - mLastTouch.x);
					int diffY = (int) (mCurrentTouch1.y - mLastTouch.y);
					
					// Dragging right lowers the viewport's left, so the image follows the finger.
					moveViewPort(diffX, diffY);
					
					// Each move applies only its own delta from the last point.
					mLastTouch = mCurrentTouch1;
					ZoomableImageView.this.postInvalidate();
				}

				// Every event is consumed, so this view keeps receiving the whole gesture.
				return true;
			}
		};

		this.setOnTouchListener(onTouchListener);
	}
	
	private void adjustContent() {
		// Zoom 2 on a 1080x540 fit gives content 2160x1080.
		mContent = new Rect(0, 0, (int)(mOptimalImageWidth * mCurrentZoomfactor), (int)(mOptimalImageHeight * mCurrentZoomfactor));
		moveViewPort(0, 0);
	}
	
	/**
	 * Clamps the viewport's left and top to between 0 and the content size minus the view size,
	 * with the upper bound applied last. Example: content 2160 wide, view 1080, left 1500 becomes
	 * 1080. If the content is narrower than the view, left goes negative (800 content, 1080 view
	 * gives -280), but onDraw centers that axis instead.
	 */
	private void moveViewPort(int diffX, int diffY) {
		mViewPort.left -= diffX;
		if (mViewPort.left < 0) mViewPort.left = 0;
		mViewPort.top -= diffY;
		if (mViewPort.top < 0) mViewPort.top = 0;

		if (mViewPort.left + (this.getMeasuredWidth()) > mContent.right) 
			mViewPort.left = mContent.right - this.getMeasuredWidth();
		
		if (mViewPort.top + (this.getMeasuredHeight()) > mContent.bottom) 
			mViewPort.top = mContent.bottom - this.getMeasuredHeight();
	}
	
	
}
