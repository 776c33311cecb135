package fensatec.android.shop;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import fensatec.android.LoadingActivity;
import fensatec.android.MainActivity;
import fensatec.android.TestServer;
import fensatec.android.database.Database;

/** Shared steps of the store tests: the app started from its launcher against the stand-in server. */
final class Store {
	private Store() {
	}

	/** LoadingActivity, then the MainActivity it opens, set up. */
	static MainActivity start() {
		TestServer.start();
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent next = TestServer.waitFor(() -> shadowOf(splash).getNextStartedActivity());
		return TestServer.mainScreen(next);
	}

	static Database db() {
		return Database.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The next activity that this one started, of that class (others are skipped). */
	static Intent started(Activity from, Class<?> type) {
		return TestServer.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					return i;
			return null;
		});
	}

	/** Waits for the dialog showing this message and presses its button (DialogInterface.BUTTON_*). */
	static void answer(String message, int button) {
		AlertDialog dialog = TestServer.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					return (AlertDialog) d;
			return null;
		});
		dialog.getButton(button).performClick();
	}

}
