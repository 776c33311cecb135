package fensatec.android.quick_action;

import android.graphics.drawable.Drawable;
import android.view.View;

/** One entry of a QuickAction popup: an icon over a title, and what a tap on it does. */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	String getTitle() {
		return title;
	}

	Drawable getIcon() {
		return icon;
	}

	View.OnClickListener getListener() {
		return listener;
	}
}
