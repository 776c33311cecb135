package fensatec.android.quick_action;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import sapbao.android.forbes.R;

/**
 * A popup row of ActionItems shown next to the view that was pressed: below it, or above it when
 * there is no room below. A tap on an item runs that item's listener; a tap outside closes it.
 */
public class QuickAction {
	/** The popup's left edge lines up with the anchor's. */
	public static final int ANIM_FROM_LEFT = 1;
	/** The popup's right edge lines up with the anchor's. */
	public static final int ANIM_FROM_RIGHT = 2;
	/** The popup is centred on the anchor. */
	public static final int ANIM_FROM_CENTER = 3;

	private final View anchor;
	private final PopupWindow window;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private int animStyle = ANIM_FROM_LEFT;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		Context context = anchor.getContext();
		window = new PopupWindow(context);
		window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.quickaction_background)));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	/** ANIM_FROM_LEFT, ANIM_FROM_RIGHT or ANIM_FROM_CENTER: where the popup opens from. */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
		View root = inflater.inflate(R.layout.quickaction_popup, null);
		LinearLayout row = (LinearLayout) root.findViewById(R.id.quickaction_items);
		for (final ActionItem item : items) {
			View v = inflater.inflate(R.layout.quickaction_item, row, false);
			((ImageView) v.findViewById(R.id.quickaction_icon)).setImageDrawable(item.getIcon());
			((TextView) v.findViewById(R.id.quickaction_title)).setText(item.getTitle());
			v.setOnClickListener(item.getListener());
			row.addView(v);
		}
		window.setContentView(root);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect a = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = root.getMeasuredWidth();
		int height = root.getMeasuredHeight();
		int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;

		int x;
		if (animStyle == ANIM_FROM_RIGHT)
			x = a.right - width;
		else if (animStyle == ANIM_FROM_CENTER)
			x = a.centerX() - width / 2;
		else
			x = a.left;
		x = Math.max(0, Math.min(x, screenWidth - width));
		int y = a.bottom + height <= screenHeight ? a.bottom : Math.max(0, a.top - height);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
