/*
 * Stand-in for RecyclerViewPager of the com.lsjwzh library (not served by any registry), written
 * for LayoutFragment's calls: a RecyclerView that pages one item per swipe or fling (the served
 * PagerSnapHelper centres the nearest item when scrolling stops), shows the neighbours in the
 * display padding at both sides, and tells which item is at the centre.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerViewEx;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewPager extends RecyclerViewEx {

	public RecyclerViewPager(Context context) {
		this(context, null);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClipToPadding(false);
		new PagerSnapHelper().attachToRecyclerView(this);
	}

	/** Pages are narrower than the view by this padding at each side, where the neighbours show. */
	public void setDisplayPadding(int displayPadding) {
		setPadding(displayPadding, getPaddingTop(), displayPadding, getPaddingBottom());
	}

	/** The adapter position of the item nearest the horizontal centre, 0 when there is none. */
	public int getCenterXChildPosition() {
		int center = getWidth() / 2;
		int position = 0;
		int nearest = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childPosition = getChildAdapterPosition(child);
			int distance = Math.abs((child.getLeft() + child.getRight()) / 2 - center);
			if (childPosition != NO_POSITION && distance < nearest) {
				nearest = distance;
				position = childPosition;
			}
		}
		return position;
	}
}
