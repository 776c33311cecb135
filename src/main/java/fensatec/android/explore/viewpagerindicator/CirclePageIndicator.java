/*
 * Draws one circle per page of an attached ViewPager, filling the circle of the selected page.
 * setViewPager hooks a shared page-change listener that records the selected position and redraws.
 * onMeasure sizes the view from the adapter's page count and the radius resource, and onDraw
 * centres the row inside the padding. Until a pager with an adapter is attached, the count is 0,
 * so the view takes no width beyond its padding and draws nothing.
 */
package fensatec.android.explore.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import sapbao.android.forbes.R;

/** One circle per page of a ViewPager in a centred row: the current page's circle is filled. */
public class CirclePageIndicator extends View {
	/**
	 * Used only for the current page's circle.
	 */
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Outlines every circle, including the filled one.
	 */
	private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager pager;
	private int current;

	/**
	 * Kept in a field so that this same instance can be removed from a pager when another pager is
	 * attached.
	 */
	private final ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			current = position;
			invalidate();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = getResources().getDimension(R.dimen.circle_indicator_radius);
		fill.setColor(getResources().getColor(R.color.circle_indicator_fill));
		stroke.setColor(getResources().getColor(R.color.circle_indicator_stroke));
		stroke.setStyle(Paint.Style.STROKE);
		// The stroke is a third of the radius, so with a radius of 6 px the outline is 2 px wide.
		stroke.setStrokeWidth(radius / 3);
	}

	/** Call after the pager's adapter is set; calling it again follows the new adapter. */
	public void setViewPager(ViewPager view) {
		// Detach from the old pager first, or its page changes would keep moving the filled
		// circle.
		if (pager != null)
			pager.removeOnPageChangeListener(listener);
		pager = view;
		pager.addOnPageChangeListener(listener);
		// The listener fires only on later changes, so the starting page is read here.
		current = pager.getCurrentItem();
		// The new adapter's count can change the measured width, so a layout pass is needed as
		// well as a redraw.
		requestLayout();
		invalidate();
	}

	private int count() {
		return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Circles are 2 radii wide with 1 radius between them, plus the stroke.
		int count = count();
		// For example, 4 pages with a radius of 6 give ceil(4 * 3 * 6) = 72 pixels plus the
		// padding.
		int width = (int) Math.ceil(count * 3 * radius) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * radius + stroke.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = count();
		if (count == 0)
			return;
		float step = 3 * radius;
		// The row spans count * step - radius because the last circle has no gap after it. With 3
		// pages, a radius of 6 and an inner width of 100, the row is 48 wide and starts 26 pixels
		// into the padded area.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count * step - radius)) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + radius + i * step;
			if (i == current)
				canvas.drawCircle(cx, cy, radius, fill);
			canvas.drawCircle(cx, cy, radius, stroke);
		}
	}
}
