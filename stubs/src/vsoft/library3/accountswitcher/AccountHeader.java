/*
 * Stand-in for the drawer library vsoft.library3 (not served by any registry), written for the
 * calls in MainActivity: the account header at the top of the drawer. Its views are built in code.
 * It shows the first profile on the header background; a tap on it reports that profile to the
 * listener and opens or closes the list of the other profiles (the setting rows), and a tap on a
 * row reports that row's profile and closes the drawer.
 */
package vsoft.library3.accountswitcher;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vsoft.library3.model.ProfileDrawerItem;
import vsoft.library3.model.ProfileSettingDrawerItem;
import vsoft.library3.model.interfaces.IProfile;

public class AccountHeader {

	private Activity activity;
	private int headerBackground;
	private final ArrayList<IProfile> profiles = new ArrayList<IProfile>();
	private OnAccountHeaderListener listener;

	public AccountHeader withActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public AccountHeader withHeaderBackground(int headerBackground) {
		this.headerBackground = headerBackground;
		return this;
	}

	public AccountHeader addProfiles(IProfile... profiles) {
		this.profiles.addAll(Arrays.asList(profiles));
		return this;
	}

	public AccountHeader withOnAccountHeaderListener(OnAccountHeaderListener listener) {
		this.listener = listener;
		return this;
	}

	public Result build() {
		return new Result(this);
	}

	public interface OnAccountHeaderListener {
		void onProfileChanged(View view, IProfile profile);
	}

	public static class Result {

		private static final String KEY_LIST_SHOWN = "account_header_list_shown";

		private final List<IProfile> profiles;
		private final OnAccountHeaderListener listener;
		private final LinearLayout view;
		private final LinearLayout others;

		Result(AccountHeader header) {
			Activity activity = header.activity;
			float dp = activity.getResources().getDisplayMetrics().density;
			profiles = header.profiles;
			listener = header.listener;

			view = new LinearLayout(activity);
			view.setOrientation(LinearLayout.VERTICAL);

			TextView current = new TextView(activity);
			if (header.headerBackground != 0) {
				current.setBackgroundResource(header.headerBackground);
			} else {
				current.setBackgroundColor(Color.DKGRAY);
			}
			current.setGravity(Gravity.BOTTOM | Gravity.START);
			int pad = (int) (16 * dp);
			current.setPadding(pad, pad, pad, pad);
			current.setTextColor(Color.WHITE);
			current.setShadowLayer(3 * dp, 0, dp, Color.BLACK);
			current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			if (!profiles.isEmpty()) {
				current.setText(label(profiles.get(0)));
			}
			view.addView(current, ViewGroup.LayoutParams.MATCH_PARENT, (int) (148 * dp));

			others = new LinearLayout(activity);
			others.setOrientation(LinearLayout.VERTICAL);
			others.setVisibility(View.GONE);
			for (int i = 1; i < profiles.size(); i++) {
				final IProfile profile = profiles.get(i);
				TextView row = new TextView(activity);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(pad, 0, pad, 0);
				row.setTextColor(0xDE000000);
				row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				row.setText(profile.getName());
				if (profile instanceof ProfileSettingDrawerItem && ((ProfileSettingDrawerItem) profile).getIcon() != null) {
					Drawable icon = ((ProfileSettingDrawerItem) profile).getIcon();
					icon.setBounds(0, 0, (int) (24 * dp), (int) (24 * dp));
					row.setCompoundDrawables(icon, null, null, null);
					row.setCompoundDrawablePadding((int) (32 * dp));
				}
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						others.setVisibility(View.GONE);
						closeDrawer(v);
						if (listener != null) {
							listener.onProfileChanged(v, profile);
						}
					}
				});
				others.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * dp));
			}
			view.addView(others, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			current.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (others.getChildCount() > 0) {
						others.setVisibility(others.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					} else {
						closeDrawer(v);
					}
					if (listener != null && !profiles.isEmpty()) {
						listener.onProfileChanged(v, profiles.get(0));
					}
				}
			});
		}

		private static String label(IProfile profile) {
			String name = profile.getName() != null ? profile.getName() : "";
			if (profile instanceof ProfileDrawerItem && ((ProfileDrawerItem) profile).getEmail() != null) {
				String email = ((ProfileDrawerItem) profile).getEmail();
				return name.length() > 0 ? name + "\n" + email : email;
			}
			return name;
		}

		private static void closeDrawer(View v) {
			for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
				if (p instanceof DrawerLayout) {
					((DrawerLayout) p).closeDrawers();
					return;
				}
			}
		}

		public Bundle saveInstanceState(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				savedInstanceState.putBoolean(KEY_LIST_SHOWN, others.getVisibility() == View.VISIBLE);
			}
			return savedInstanceState;
		}

		public List<IProfile> getProfiles() {
			return profiles;
		}

		/** The header's view, placed by vsoft.library3.Drawer at the top of the drawer. */
		public View getView() {
			return view;
		}
	}
}
