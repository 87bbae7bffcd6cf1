/*
 * Draws a pie chart inside the largest square centered in the view. Each value is a fraction of a
 * full circle, drawn as a filled wedge in the color at the same index. Wedges start at the top and
 * follow each other clockwise. onSizeChanged must have stored the width and height before draw,
 * since the radius and center come from them.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class PieChartView extends View {
    	
        float[] mValues;
        
        int[] mColors;
        float mWidth;
        
        float mHeight;
        
        /**
         * An angle of -90 degrees points to 12 o'clock, so the first wedge starts at the top.
         */
        private float mStartAngle = -90f;
        public PieChartView(Context context, float[] values, int[] colors)
        {
            super(context);
            
            mValues=values;
            mColors=colors;
        }

		@Override
		protected void onSizeChanged(int nWidth, int nHeight, int oldWidth, int oldHeight) {
			mWidth = nWidth;
			mHeight = nHeight;
			super.onSizeChanged(nWidth, nHeight, oldWidth, oldHeight);
		}
		
		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			
			// The radius is half the shorter side, e.g. 200 by 100 px gives radius 50 around the
			// center (100, 50).
			float nRadius = Math.min(mWidth, mHeight) / 2f;
			RectF pieRect = new RectF(mWidth / 2 - nRadius,
									  mHeight / 2 - nRadius,
									  mWidth	/ 2 + nRadius,
									  mHeight / 2 + nRadius);
			
			Paint arcPaint = new Paint();
			arcPaint.setAntiAlias(true);
			// Every draw starts again at mStartAngle.
			float startAngle = mStartAngle;
			
			for(int i = 0; i < mValues.length; i++)
			{
				arcPaint.setColor(mColors[i]);
				// A value of 0.25 sweeps 90 degrees, and mColors needs at least as many entries as
				// mValues.
				canvas.drawArc(pieRect, startAngle, mValues[i] * 360f, true, arcPaint);
				startAngle += mValues[i] * 360f;
			}
		}
    }
