package fensatec.android.utils;

import android.content.Context;

/**
 * The cover loader of the screens that mix bought and shop issues (library, archive, order). It
 * does what SetImageOffline does: the saved cover first, else the server, saving what it fetched.
 */
public class SetImageOnline_Offline extends SetImageOffline {

	public SetImageOnline_Offline(Context context, int width) {
		super(context, width);
	}
}
