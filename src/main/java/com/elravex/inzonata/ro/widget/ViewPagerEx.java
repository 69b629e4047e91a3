/*
 * Gates both of ViewPager's touch hooks on one flag: while it is false the pager neither
 * intercepts touches from its children nor drags pages, so child views receive every gesture.
 */
package com.elravex.inzonata.ro.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off, for example while a page's map takes
 * the touches. Pages can still be changed with setCurrentItem.
 */
public class ViewPagerEx extends ViewPager {

	/**
	 * Starts true, so a new pager swipes like a plain ViewPager until it is switched off.
	 */
	private boolean mSwipeEnabled = true;

	public ViewPagerEx(Context context) {
		super(context);
	}

	public ViewPagerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnabled(boolean swipeEnabled) {
		mSwipeEnabled = swipeEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The && short-circuits, so with swiping off the superclass never sees the event at all.
		return mSwipeEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mSwipeEnabled && super.onTouchEvent(event);
	}
}
