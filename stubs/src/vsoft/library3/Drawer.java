/*
 * Stand-in for the drawer library vsoft.library3 (not served by any registry), written for the
 * calls in MainActivity.UIMenu, onSaveInstanceState and onBackPressed. build() wraps the
 * activity's content view in the support library's DrawerLayout and slides in, from the start
 * edge, a panel of the account header over a ListView of the items; the toolbar's navigation
 * button opens and closes it (ActionBarDrawerToggle). A tap on an item calls the listener with
 * the item and then closes the drawer. Building again on the same activity replaces the panel.
 * Its views are built in code, so it needs no resources.
 */
package vsoft.library3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vsoft.library3.accountswitcher.AccountHeader;
import vsoft.library3.model.PrimaryDrawerItem;
import vsoft.library3.model.interfaces.IDrawerItem;

public class Drawer {

	private Activity activity;
	private Toolbar toolbar;
	private AccountHeader.Result accountHeader;
	private final ArrayList<IDrawerItem> items = new ArrayList<IDrawerItem>();
	private OnDrawerItemClickListener listener;

	public Drawer withActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public Drawer withToolbar(Toolbar toolbar) {
		this.toolbar = toolbar;
		return this;
	}

	public Drawer withAccountHeader(AccountHeader.Result accountHeader) {
		this.accountHeader = accountHeader;
		return this;
	}

	public Drawer addDrawerItems(IDrawerItem... items) {
		this.items.addAll(Arrays.asList(items));
		return this;
	}

	public Drawer withOnDrawerItemClickListener(OnDrawerItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	public Result build() {
		return new Result(this);
	}

	public interface OnDrawerItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem);
	}

	/** The DrawerLayout that build() puts around the activity's content, kept across builds. */
	private static class Frame extends DrawerLayout {
		ActionBarDrawerToggle toggle;

		Frame(Context context) {
			super(context);
		}
	}

	public static class Result {

		private static final String KEY_SELECTION = "drawer_selection";

		private final Frame frame;
		private final LinearLayout panel;
		private final ListView list;
		private final List<IDrawerItem> items;
		private final OnDrawerItemClickListener listener;
		private int selection = -1;

		Result(Drawer drawer) {
			final Activity activity = drawer.activity;
			items = drawer.items;
			listener = drawer.listener;
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			View root = content.getChildAt(0);
			if (root instanceof Frame) {
				frame = (Frame) root;
				frame.removeViewAt(1);
				if (frame.toggle != null) {
					frame.removeDrawerListener(frame.toggle);
				}
			} else {
				frame = new Frame(activity);
				if (root != null) {
					content.removeView(root);
					frame.addView(root, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
				content.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}

			panel = new LinearLayout(activity);
			panel.setOrientation(LinearLayout.VERTICAL);
			panel.setBackgroundColor(Color.WHITE);
			panel.setClickable(true);
			if (drawer.accountHeader != null) {
				panel.addView(drawer.accountHeader.getView(), ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			list = new ListView(activity);
			list.setDivider(null);
			list.setAdapter(new ItemAdapter(activity));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					IDrawerItem item = items.get(position);
					if (item instanceof PrimaryDrawerItem && ((PrimaryDrawerItem) item).isCheckable()) {
						select(position);
					}
					if (listener != null) {
						listener.onItemClick(parent, view, position, id, item);
					}
					closeDrawer();
				}
			});
			panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

			int width = Math.min(metrics.widthPixels - (int) (56 * metrics.density), (int) (320 * metrics.density));
			frame.addView(panel, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
					GravityCompat.START));

			frame.toggle = null;
			if (drawer.toolbar != null) {
				frame.toggle = new ActionBarDrawerToggle(activity, frame, drawer.toolbar, 0, 0);
				frame.addDrawerListener(frame.toggle);
				frame.toggle.syncState();
			}
		}

		private void select(int position) {
			selection = position;
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}

		public Bundle saveInstanceState(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				savedInstanceState.putInt(KEY_SELECTION, selection);
			}
			return savedInstanceState;
		}

		public boolean isDrawerOpen() {
			return frame.isDrawerOpen(panel);
		}

		public void closeDrawer() {
			frame.closeDrawer(panel);
		}

		/** Marks the item with this identifier as selected, and reports it as a tap when fireOnClick is set. */
		public void setSelectionByIdentifier(int identifier, boolean fireOnClick) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getIdentifier() == identifier) {
					select(i);
					if (fireOnClick && listener != null) {
						listener.onItemClick(list, list.getChildAt(i - list.getFirstVisiblePosition()), i, i, items.get(i));
					}
					return;
				}
			}
		}

		private class ItemAdapter extends BaseAdapter {

			private final Context context;
			private final float dp;

			ItemAdapter(Context context) {
				this.context = context;
				this.dp = context.getResources().getDisplayMetrics().density;
			}

			private boolean isLine(int position) {
				IDrawerItem item = items.get(position);
				return item instanceof PrimaryDrawerItem && ((PrimaryDrawerItem) item).isLine();
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return !isLine(position);
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return isLine(position) ? 1 : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (isLine(position)) {
					if (convertView == null) {
						FrameLayout box = new FrameLayout(context);
						box.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
						View line = new View(context);
						line.setBackgroundColor(0x1F000000);
						box.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp));
						convertView = box;
					}
					return convertView;
				}
				LinearLayout row = (LinearLayout) convertView;
				if (row == null) {
					row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setMinimumHeight((int) (48 * dp));
					row.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
					StateListDrawable background = new StateListDrawable();
					background.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(0xFFE0E0E0));
					row.setBackground(background);
					row.addView(new ImageView(context), (int) (24 * dp), (int) (24 * dp));
					TextView text = new TextView(context);
					text.setTextColor(0xDE000000);
					text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.leftMargin = (int) (32 * dp);
					row.addView(text, params);
				}
				IDrawerItem item = items.get(position);
				ImageView icon = (ImageView) row.getChildAt(0);
				TextView text = (TextView) row.getChildAt(1);
				if (item instanceof PrimaryDrawerItem) {
					PrimaryDrawerItem primary = (PrimaryDrawerItem) item;
					if (primary.getIcon() != 0) {
						icon.setImageResource(primary.getIcon());
					} else {
						icon.setImageDrawable(null);
					}
					text.setText(primary.getName(context));
				}
				row.setActivated(position == selection);
				return row;
			}
		}
	}
}
