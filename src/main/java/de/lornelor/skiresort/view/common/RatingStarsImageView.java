/*
 * Draws a star rating by painting the whole "off" stars bitmap scaled to fit, then the left
 * score/5 share of the "on" bitmap over it, so the default 2.5 fills half the stars. setScore does
 * not request a redraw.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.lornelor.skiresort.R;

public class RatingStarsImageView extends ImageView
{
	private static final String TAG="RatingStarsImageView";
	private float score=2.5f;
	
	public RatingStarsImageView(Context c)
	{
		super(c);
	}
	
	public RatingStarsImageView(Context c, AttributeSet set)
	{
		super(c, set);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		
		Bitmap bmOff = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.rating_stars_off)).getBitmap();
		Bitmap bmOn = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.rating_stars_on)).getBitmap();

		float scaleX = (float)this.getWidth()/(float)bmOff.getWidth(); 
		float scaleY = (float)this.getHeight()/(float)bmOff.getHeight(); 
		
		// The smaller ratio keeps the whole bitmap inside the view without distortion, anchored at
		// the top left. Example: a 100x20 bitmap in a 200x20 view gives scaleX 2 and scaleY 1, so
		// scale 1 and dst 100x20.
		float scale = Math.min(scaleX, scaleY);
		
		Rect dst = new Rect(0,0,(int)(bmOff.getWidth()*scale), (int)(bmOff.getHeight()*scale));

		canvas.drawBitmap(bmOff, null, dst, null);
		
		// The width is taken from the off bitmap and cut from the on bitmap, so both are expected
		// to be the same size. Example: score 3 on a 100 px bitmap gives 60 px, drawn as 60*scale.
		float width = (score/5f)*bmOff.getWidth();
		Rect part = new Rect(0,0,(int)width,bmOn.getHeight());
		
		Rect dst1 = new Rect(0,0,(int)(part.width()*scale), (int)(part.height()*scale));
		
		canvas.drawBitmap(bmOn, part, dst1, null);
		
		canvas.restore();
	}

	@Override
	protected int getSuggestedMinimumHeight()
	{
		Bitmap bmOff = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.rating_stars_off)).getBitmap();
		// The minimum size is the unscaled off bitmap.
		return bmOff.getHeight();
	}
	
	@Override
	protected int getSuggestedMinimumWidth()
	{
		Bitmap bmOff = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.rating_stars_off)).getBitmap();
		return bmOff.getWidth();
	}

	public float getScore()
	{
		return score;
	}

	public void setScore(float score)
	{
		this.score = score;
	}

}
