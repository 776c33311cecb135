/*
 * Stand-in for the drawer library vsoft.library3 (not served by any registry), written for the
 * calls in MainActivity: a row of the drawer with a name, an icon and an identifier, or, after
 * setEnabledLine(true), a divider line that cannot be tapped. The getters serve vsoft.library3.Drawer.
 */
package vsoft.library3.model;

import android.content.Context;
import vsoft.library3.model.interfaces.IDrawerItem;

public class PrimaryDrawerItem implements IDrawerItem {

	private String name;
	private int nameRes;
	private int icon;
	private int identifier = -1;
	private boolean checkable = true;
	private boolean line;

	public PrimaryDrawerItem withName(String name) {
		this.name = name;
		return this;
	}

	public PrimaryDrawerItem withName(int nameRes) {
		this.nameRes = nameRes;
		return this;
	}

	public PrimaryDrawerItem withIcon(int icon) {
		this.icon = icon;
		return this;
	}

	public PrimaryDrawerItem withIdentifier(int identifier) {
		this.identifier = identifier;
		return this;
	}

	/** A checkable item stays marked as the selection when it is tapped. */
	public PrimaryDrawerItem withCheckable(boolean checkable) {
		this.checkable = checkable;
		return this;
	}

	public PrimaryDrawerItem setEnabledLine(boolean line) {
		this.line = line;
		return this;
	}

	@Override
	public int getIdentifier() {
		return identifier;
	}

	public String getName(Context context) {
		if (name != null) {
			return name;
		}
		return nameRes != 0 ? context.getString(nameRes) : "";
	}

	public int getIcon() {
		return icon;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public boolean isLine() {
		return line;
	}
}
