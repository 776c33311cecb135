package fensatec.android.widgets;

import android.app.ProgressDialog;
import android.content.Context;

/** The app's wait dialog: a spinner with an optional title and message, not cancelable. */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
		setIndeterminate(true);
		setCancelable(false);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();
		return dialog;
	}
}
