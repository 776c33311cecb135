/*
 * Stand-in for the drawer library vsoft.library3 (not served by any registry), written for the
 * calls in MainActivity: an action row listed under the account header (log out, reset password).
 */
package vsoft.library3.model;

import android.graphics.drawable.Drawable;
import vsoft.library3.model.interfaces.IDrawerItem;
import vsoft.library3.model.interfaces.IProfile;

public class ProfileSettingDrawerItem implements IProfile, IDrawerItem {

	private String name;
	private Drawable icon;
	private int identifier = -1;

	public ProfileSettingDrawerItem withName(String name) {
		this.name = name;
		return this;
	}

	public ProfileSettingDrawerItem withIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public ProfileSettingDrawerItem withIdentifier(int identifier) {
		this.identifier = identifier;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIdentifier() {
		return identifier;
	}

	public Drawable getIcon() {
		return icon;
	}
}
