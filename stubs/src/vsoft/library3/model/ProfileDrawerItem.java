/*
 * Stand-in for the drawer library vsoft.library3 (not served by any registry), written for the
 * calls in MainActivity: the account shown at the top of the account header.
 */
package vsoft.library3.model;

import vsoft.library3.model.interfaces.IProfile;

public class ProfileDrawerItem implements IProfile {

	private String name;
	private String email;

	public ProfileDrawerItem withName(String name) {
		this.name = name;
		return this;
	}

	public ProfileDrawerItem withEmail(String email) {
		this.email = email;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
