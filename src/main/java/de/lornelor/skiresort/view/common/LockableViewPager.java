/*
 * A ViewPager that can ignore touch entirely while a flag is off.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by touch can be turned off, e.g. while a zoomed image is panned.
 */
public class LockableViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Short-circuiting skips the ViewPager's own handling when paging is off, so the gesture
		// goes to the children and no swipe starts. setCurrentItem still changes pages.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
