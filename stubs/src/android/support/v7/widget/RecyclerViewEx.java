/*
 * Stand-in for RecyclerViewEx of the RecyclerViewPager library (com.lsjwzh, not served by any
 * registry), written for LayoutFragment's calls: the served recyclerview-v7 RecyclerView with a
 * scroll listener whose callbacks receive a RecyclerViewEx.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerViewEx extends RecyclerView {

	private RecyclerView.OnScrollListener scrollBridge;

	public RecyclerViewEx(Context context) {
		super(context);
	}

	public RecyclerViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Replaces the listener set before, if any; null removes it. */
	public void setOnScrollListener(final OnScrollListener listener) {
		if (scrollBridge != null) {
			removeOnScrollListener(scrollBridge);
			scrollBridge = null;
		}
		if (listener != null) {
			scrollBridge = new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					listener.onScrollStateChanged(RecyclerViewEx.this, newState);
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					listener.onScrolled(RecyclerViewEx.this, dx, dy);
				}
			};
			addOnScrollListener(scrollBridge);
		}
	}

	public abstract static class OnScrollListener {

		public void onScrollStateChanged(RecyclerViewEx recyclerView, int newState) {
		}

		public void onScrolled(RecyclerViewEx recyclerView, int dx, int dy) {
		}
	}
}
