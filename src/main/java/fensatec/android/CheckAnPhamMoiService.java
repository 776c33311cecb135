/*
 * Background service that checks whether a newer issue exists than the one cached locally.
 * onCreate loads the cached issue and either starts RequestListAnPhamMoiTask or stops at once. The
 * task fetches the newest issue for the stored user, and if its title differs it caches that issue
 * together with the other issues. The task's result then decides whether two broadcasts go out
 * before the service stops itself.
 */
package fensatec.android;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;

import java.util.ArrayList;

public class CheckAnPhamMoiService extends Service {
	private SharedPreferences sp;
	private WebServices services;
	private AnPhamSapBao anPhamMoi;
	private ArrayList<AnPhamSapBao> arrayAnPhamKyKHac;
	private ArrayList<AnPhamSapBao> arrayAnPham;
	Activity acti;
	AnPhamSapBao apFile;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only when started and ends through stopSelf.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		services = new WebServices(getApplicationContext());
		sp = getApplicationContext().getSharedPreferences("MyFileRef",
				Context.MODE_PRIVATE);
		arrayAnPham = new ArrayList<AnPhamSapBao>();
		arrayAnPhamKyKHac = new ArrayList<AnPhamSapBao>();
		apFile = (AnPhamSapBao) MyUtils.loadListFromFile(
				this.getApplicationContext(), "CACHE_AN_PHAM");
		// The cached issue is the reference for the comparison, so with no cache there is nothing
		// to compare and the service stops immediately.
		if (apFile != null) {
			new RequestListAnPhamMoiTask().execute();
		} else {
			stopSelf();
		}

	}

	private class RequestListAnPhamMoiTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The userID preference falls back to 0 when it is not stored.
			anPhamMoi = services.layKyMoiNhat(102, sp.getInt("userID", 0));
			if (anPhamMoi != null) {
				// Titles are compared, not codes; any difference in title counts as a new issue.
				if (!anPhamMoi.getTenAnPham().equals(apFile.getTenAnPham())) {
					arrayAnPham.add(anPhamMoi);
					// lay cac ki khac
					arrayAnPhamKyKHac = services.getCacKyKhac(
							anPhamMoi.getMaAnPham(),
							anPhamMoi.getMaLoaiAnPham(),
							sp.getInt("userID", 0));
					for (int j = 0; j < arrayAnPhamKyKHac.size(); j++)
						arrayAnPham.add(arrayAnPhamKyKHac.get(j));

					
					if (arrayAnPham.size() > 0) {
						MyUtils.writeListToFile(getApplicationContext(),
								arrayAnPham, "CACHE_AN_PHAM_LIST");
						MyUtils.writeListToFile(getApplicationContext(),
								arrayAnPhamKyKHac, "CAC_AN_PHAM_KY_KHAC");
						// Overwriting CACHE_AN_PHAM with the newest issue makes the next run
						// compare against it, so the same issue is not reported twice.
						MyUtils.writeListToFile(getApplicationContext(),
								anPhamMoi, "CACHE_AN_PHAM");
						
					}
				}
			}
			// The result is 0 when nothing was fetched or the title matched the cache, and 0
			// suppresses the broadcasts in onPostExecute.
			return arrayAnPham.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result > 0) {
				Intent intent = new Intent();
				intent.setAction("ACTION_AN_PHAM_MOI_LAYOUT");
				sendBroadcast(intent);

				Intent intent1 = new Intent();
				intent1.setAction("ACTION_AN_PHAM_MOI_ORDER");
				sendBroadcast(intent1);
			}
			// Reached in both branches, so the service ends after every check.
			stopSelf();

		}
	}

}
