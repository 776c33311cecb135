package fensatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import fensatec.android.webservice.WebServices;

import sapbao.android.forbes.R;

/**
 * The version check: asks the server for the app's current version (WebServices.getAppVersion)
 * and, when it is newer than the installed versionCode by more than the level, offers the update
 * in the Play Store with the same dialog as the main screen.
 */
public class MyMarketService {

	private Activity act;
	private int level = 0;

	public MyMarketService(Activity act) {
		this.act = act;
	}

	/** How many versions the installed app may be behind before the dialog shows; 0 = any. */
	public MyMarketService level(int level) {
		this.level = level;
		return this;
	}

	public void checkVersion() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return new WebServices(act).getAppVersion();
			}

			@Override
			protected void onPostExecute(Integer version) {
				if (act.isFinishing())
					return;
				try {
					int versionCode = act.getPackageManager().getPackageInfo(
							act.getPackageName(), 0).versionCode;
					if (version - versionCode > level)
						showUpdateDialog();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	private void showUpdateDialog() {
		new AlertDialog.Builder(act)
			.setTitle("Thông báo cập nhật")
			.setMessage("Đã có phiên bản mới. Bạn có thể vào Google play để cập nhật phiên bản mới.")
			.setPositiveButton("Có", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + act.getPackageName()));
					intent.setPackage("com.android.vending");
					act.startActivity(intent);
				} catch (Exception e) { }
			}
		})
		.setNegativeButton("Không", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setIcon(R.drawable.ic_update).show();
	}
}
