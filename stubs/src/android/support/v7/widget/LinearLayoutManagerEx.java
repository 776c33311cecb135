/*
 * Stand-in for LinearLayoutManagerEx of the RecyclerViewPager library (com.lsjwzh, not served by
 * any registry), written for LayoutFragment's calls: the served recyclerview-v7
 * LinearLayoutManager under the name the code uses.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManagerEx extends LinearLayoutManager {

	public LinearLayoutManagerEx(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
