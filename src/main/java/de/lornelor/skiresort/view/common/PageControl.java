/*
 * Draws a centered row of page dots: a white circle for each page, with a smaller black circle
 * inside the current page's dot. The dot size follows the view height, and setting the page count
 * or current page requests a redraw.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageControl extends View
{
    /**
     * Defaults: 3 pages, 20 px dots with a 16 px inner fill, and 10 px between dots.
     */
    private int mPageCount=3;
    private int mPointDiameter =20;
    private int mInnerPointDiameter=16;
    private int mMinDistance=10;
    private int mCurrentPage=0;

    private Paint emptyPaint;
    private Paint innerPaint;

    public PageControl(Context c)
    {
        super(c);
        init();
    }

    public PageControl(Context c, AttributeSet set)
    {
        super(c, set);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The dot fills the height inside the padding, and the inner fill is 80% of it, one less
        // when the dot is odd. Example: h=25 and no padding gives 25, then (int)20.0=20, and 25 is
        // odd, so the fill is 19; h=20 gives 16.
        mPointDiameter = h - getPaddingBottom() - getPaddingTop();
        mInnerPointDiameter=(int)(mPointDiameter*0.8d);
        mInnerPointDiameter -= mPointDiameter %2==0?0:1;

        postInvalidate();
    }

    private void init()
    {
        emptyPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
        emptyPaint.setStrokeWidth(1);
        emptyPaint.setColor(Color.WHITE);

        innerPaint =new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStrokeWidth(1);
        innerPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();

        // Example: 3 dots of 20 with spacing 10 give 3*20+2*10=80; in a 200 px view leftBorder is
        // 100-40=60, so the centers fall at 70, 100 and 130.
        int completeWidth=mPageCount*mPointDiameter +(mPageCount-1)*mMinDistance;
        int leftBorder=getWidth()/2-completeWidth/2;

        int left=leftBorder+mPointDiameter /2;
        for (int i=0;i<mPageCount;i++)
        {
			canvas.drawCircle(left, getHeight()/2, mPointDiameter /2, emptyPaint);
			// A current page outside 0..mPageCount-1 matches no dot, so no dot is filled.
			if (i==mCurrentPage)
                canvas.drawCircle(left, getHeight()/2, mInnerPointDiameter /2, innerPaint);
            left+= mPointDiameter +mMinDistance;
        }

        canvas.restore();
    }

    @Override
    protected int getSuggestedMinimumHeight()
    {
        return mPointDiameter +getPaddingTop()+ getPaddingBottom();
    }

    @Override
    protected int getSuggestedMinimumWidth()
    {
        // The same row width as onDraw, plus horizontal padding.
        return (mPageCount* mPointDiameter +(mPageCount-1)*mMinDistance)+getPaddingLeft()+getPaddingRight();
    }

    public int getPageCount()
    {
        return mPageCount;
    }

    public void setPageCount(int mPageCount)
    {
        this.mPageCount=mPageCount;
        postInvalidate();
    }

    public int getCurrentPage()
    {
        return mCurrentPage;
    }

    public void setCurrentPage(int mCurrentPage)
    {
        this.mCurrentPage = mCurrentPage;
        postInvalidate();
    }
}
