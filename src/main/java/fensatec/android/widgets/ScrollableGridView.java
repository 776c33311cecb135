package fensatec.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView placed inside a ScrollView: it takes the height of all its rows, so the ScrollView
 * scrolls the grid with the rest of the screen.
 */
public class ScrollableGridView extends GridView {

	public ScrollableGridView(Context context) {
		super(context);
	}

	public ScrollableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest height a measure spec can carry, as an upper bound: the grid measures all rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
