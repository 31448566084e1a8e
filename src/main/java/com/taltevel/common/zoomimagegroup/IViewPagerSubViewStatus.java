/*
 * A contract for pages inside a ViewPager to report whether a touch may scroll the pager left or
 * right, and to track their adapter position and the currently active sub-view.
 */
package com.taltevel.common.zoomimagegroup;

import android.view.MotionEvent;

public interface IViewPagerSubViewStatus {
	/**
	 * 当前ViewPager是否可以向左（即：切换到右面）移动
	 */
	public boolean handleMotionLeft(MotionEvent ev);

	/**
	 * 当前ViewPager是否可以向右（即：切换到左面）移动
	 */
	public boolean handleMotionRight(MotionEvent ev);

	/**
	 * 该View在Adapter中的位置
	 */
	public void setIndexInParent(int index);

	/**
	 * 该View在Adapter中的位置
	 */
	public int getIndexInParent();

	/**
	 * 当前SubView
	 */
	public void setCurrentView(IViewPagerSubViewStatus subView);

	/**
	 * 获取当前SubView
	 */
	public IViewPagerSubViewStatus getCurrentView();

	/**
	 * Equals -1, a value that no adapter position, counted from zero, can take.
	 */
	public static final int NO_PARENT = -1;

}
