/*
 * Opens the reading pager for the publication passed in the "ANPHAM" extra, downloading what it
 * needs first when the local database has no pages for it. XuLyTask runs first: on the UI thread
 * it sets up the database, web services, preferences and picture folder, then checks the database
 * in the background. If pages exist it opens SimpleViewPagerActivity at once; if not and the
 * device is online, it starts TaiThongTinTask. That task fetches the table of contents, the XML
 * file, the page list and the first page's full and thumbnail images, then opens the pager. While
 * it runs, the "LibraryDownloading" preference holds the publication id, and it is reset to 0 when
 * the task ends or is cancelled.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Page;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.xmlpaser.UtilsPaser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TaiThongTinActivity extends Activity {
	private AnPhamSapBao ap;
	/**
	 * Used as the Context in both inner tasks and in the download helpers.
	 */
	private Activity activity = this;
	@SuppressWarnings("unused")
	private Context context = this;

	/**
	 * Filled by khoiTaoArrayPage in TaiThongTinTask; only the first page's images are downloaded.
	 */
	private ArrayList<Page> arrayPage = new ArrayList<Page>();

	private WebServices services;
	private SharedPreferences sp;
	private Database db;
	private TaiThongTinTask thongTinTask = null;
	/**
	 * Set by TaiThongTinTask to <pictures>/<userID>/<maAnPham>; downloadFullBitmap writes into it
	 * and folder_thumb is its "thumb" subfolder, so both must be set before the helpers run.
	 */
	private File folder;
	private File cacheDir;
	public File folder_thumb;
	private XuLyTask xuLyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this extra no task starts and the activity stays open with no content.
		ap = (AnPhamSapBao) this.getIntent().getSerializableExtra("ANPHAM");
		if (ap != null) {
			Log.e("Tai thong tin", "" + ap.getMaAnPham());
			xuLy();
		}
	}

	/**
	 * Starts a new XuLyTask only when none exists or the last one has FINISHED, so a call while
	 * one is running does nothing.
	 */
	public void xuLy() {
		if (xuLyTask == null) {
			xuLyTask = new XuLyTask();
			xuLyTask.execute();
		} else if (xuLyTask.getStatus() == AsyncTask.Status.FINISHED) {
			xuLyTask = new XuLyTask();
			xuLyTask.execute();
		}
	}

	private class TaiThongTinTask extends AsyncTask<Void, Void, Boolean> {
		private MyProgressDialog dialog;
		private AnPhamSapBao ap = null;
		private SharedPreferences.Editor editor;

		private int maAnPham = 0;

		public TaiThongTinTask(AnPhamSapBao anpham) {
			this.ap = anpham;
		}

		@Override
		protected void onPreExecute() {
			this.dialog = MyProgressDialog.show(TaiThongTinActivity.this, "", "");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			if (!isCancelled() && ap != null) {
				maAnPham = ap.getMaAnPham();
				// Only positive ids are stored as downloading; with id 0 the key is left alone but
				// the steps below still run.
				if (maAnPham > 0) {
					setLibraryDownloadingState(maAnPham);
				}
				try {

					if (!MyUtils.checkInternetConnection(activity)) {
						return false;
					}

					services.getListTOC(maAnPham, sp.getInt("userID", 0));

					// Builds the folders one level at a time, e.g. userID 12 and publication 345
					// give <pictures>/12/345/thumb under the app's external files directory.
					folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""
							+ sp.getInt("userID", 0));
					if (!folder.exists()) {
						folder.mkdirs();
					}

					folder = new File(folder, Integer.toString(maAnPham));
					if (!folder.exists()) {
						folder.mkdirs();
					}

					folder_thumb = new File(folder, "thumb");
					if (!folder_thumb.exists()) {
						folder_thumb.mkdirs();
					}
					if (isCancelled()) {
						return false;
					}
					// The XML is cached as <maAnPham>.xml and fetched only when absent; an empty
					// link skips the write without failing.
					File xmlFile = new File(folder, maAnPham + ".xml");
					if (!xmlFile.exists()) {
						if (!MyUtils.checkInternetConnection(activity)) {
							return false;
						}
						String url = services.getXmlLink(maAnPham);
						if (!url.equals("")) {
							UtilsPaser.writeXmlFile(url, xmlFile.getAbsolutePath());
						}
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					// Any exception in the steps above fails the task, so onPostExecute finishes
					// the activity without opening the pager.
					return false;
				}
				try {
					if (isCancelled()) {
						return false;
					}

					if (arrayPage.size() > 0) {
						arrayPage.clear();
					}

					if (!MyUtils.checkInternetConnection(activity)) {
						return false;
					}

					// The returned list replaces the field outright, so the clear above only
					// matters if this call throws.
					arrayPage = services.khoiTaoArrayPage(maAnPham, sp.getInt("userID", 0));
				} catch (Exception e2) {
					e2.printStackTrace();
					return false;
				}

				if (arrayPage.size() > 0) {
					if (!isCancelled()) {
						try {

							Page p = arrayPage.get(0);
							// Only the first page decides whether images are fetched; if it is
							// already marked full, nothing is downloaded and the result is still
							// success.
							boolean isFull = db.isFullDownloaded(p.getMaTrang(), sp.getInt("userID", 0));

							if (!isFull) {
								if (!MyUtils.checkInternetConnection(activity)) {
									return false;
								}
								if (!isCancelled()) {
									// Both helpers catch and log their own errors, so success
									// becomes true even when an image download fails.
									downloadFullBitmap(p);
									downloadThumbBitmap(p);
								}
							}

							success = true;
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					} else {
						success = false;
					}
				} else {
					success = false;
				}
			} else {
				success = false;
			}

			return success;
		}

		private void setLibraryDownloadingState(int maAnPham) {
			editor = sp.edit();
			editor.putInt("LibraryDownloading", maAnPham);
			// commit writes synchronously; this runs on the background thread at start and on the
			// UI thread in onCancelled and onPostExecute.
			editor.commit();
		}

		@Override
		protected void onCancelled() {
			if (this.dialog != null) {
				this.dialog.dismiss();
				this.dialog = null;
			}
			super.onCancelled();

			setLibraryDownloadingState(0);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (this.dialog != null) {
				this.dialog.dismiss();
				this.dialog = null;
			}
			super.onPostExecute(result);

			// Reset happens whatever the result, so a failed download does not leave the id marked
			// as downloading.
			setLibraryDownloadingState(0);

			// The pager opens only after a successful download and while "isShowPagerExist" is
			// false. The activity finishes either way.
			if (result && !isCancelled() && ap != null && !sp.getBoolean("isShowPagerExist", false)) {

				// A null read date means the publication is being opened for the first time, so
				// the database date is set before opening the pager.
				String s = ap.getNgayDoc();
				if (s == null) {
					db.updateNgayDoc_Anpham_Save(maAnPham, sp.getInt("userID", 0));
				}
				Intent intent = new Intent(activity, SimpleViewPagerActivity.class);
				intent.putExtra("MAANPHAM", maAnPham);
				intent.putExtra("maLoaiAnPham", ap.getMaLoaiAnPham());
				intent.putExtra("tenLoaiAnPham", ap.getTenLoaiAnPham());
				intent.putExtra("saleOnline", ap.getSaleOnline());
				intent.putExtra("priceOnline", ap.getPriceOnline());
				activity.startActivity(intent);

				// Broadcasts these two actions so any receivers registered for them can close
				// their screens once the pager is open.
				Intent finishPreviewIntent = new Intent("finish.preview");
				activity.sendBroadcast(finishPreviewIntent);

				Intent finishPaymentIntent = new Intent("ACTION_FINISH_ACTIVITY_THANH_TOAN");
				activity.sendBroadcast(finishPaymentIntent);

				finish();
			}

			// Reached on every path, so the activity closes whether or not the pager was opened.
			finish();
		}
	}

	/* Kiem tra an pham da co trang trong database chua */
	private boolean kiemTraThongTin(AnPhamSapBao ap) {
		// checkPage returns a count for this publication and user; any count above zero means
		// pages are already stored.
		int size = db.checkPage(ap.getMaAnPham(), sp.getInt("userID", 0));
		return size > 0;
	}

	private void downloadThumbBitmap(Page p) {
		// Backslashes become slashes before the name is taken, e.g. "img\\p1.jpg" becomes
		// "img/p1.jpg" and the file name "p1.jpg".
		String urlStr = p.getThumbUrl().replace("\\", "/");
		String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
		File f = new File(folder_thumb, filename);
		// An existing thumbnail is skipped without setting its database flag, unlike
		// downloadFullBitmap which marks an existing full image.
		if (f == null || !f.exists()) {
			if (MyUtils.checkInternetConnection(activity)) {
				try {
					URL url = new URL(urlStr);

					HttpGet httpRequest = null;

					try {

						httpRequest = new HttpGet(url.toURI());

					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					HttpClient httpclient = new DefaultHttpClient();

					HttpResponse response = httpclient.execute(httpRequest);

					HttpEntity entity = response.getEntity();

					// The entity is fully buffered in memory before being copied to the file.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

					InputStream is = bufHttpEntity.getContent();

					OutputStream os = new FileOutputStream(f);

					Utils.copyStream(is, os);
					os.close();
					is.close();
					// The thumbnail flag is set only after the copy completes; errors are logged
					// and swallowed, so the caller cannot tell the download failed.
					db.setThumbDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());

				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same flow as downloadThumbBitmap but saves into folder and sets the full-download flag.
	 */
	private void downloadFullBitmap(Page p) {

		String urlStr = p.getFullUrl().replace("\\", "/");
		String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
		File f = new File(folder, filename);
		if (f == null || !f.exists()) {

			if (MyUtils.checkInternetConnection(activity)) {
				try {
					URL url = new URL(urlStr);

					HttpGet httpRequest = null;

					try {

						httpRequest = new HttpGet(url.toURI());

					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					HttpClient httpclient = new DefaultHttpClient();

					HttpResponse response = httpclient.execute(httpRequest);

					HttpEntity entity = response.getEntity();

					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

					InputStream is = bufHttpEntity.getContent();

					OutputStream os = new FileOutputStream(f);

					Utils.copyStream(is, os);
					os.close();

					db.setFullDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// A full image already on disk is marked downloaded without contacting the server.
			db.setFullDownloaded(sp.getInt("userID", 0), 1, p.getMaTrang());
		}
	}

	private class XuLyTask extends AsyncTask<Void, Void, Boolean> {
		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			this.dialog = MyProgressDialog.show(activity, "", "");
			// These fields are shared with TaiThongTinTask and the helpers, which is why that task
			// is started only from this task's onPostExecute.
			db = Database.getInstance(activity);
			services = new WebServices(activity);
			sp = activity.getSharedPreferences("MyFileRef", Activity.MODE_PRIVATE);
			// Creates <pictures>/<userID>/Images_AnPham one level at a time, the same way as the
			// folders in TaiThongTinTask.
			cacheDir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""
					+ sp.getInt("userID", 0));
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			cacheDir = new File(cacheDir, "Images_AnPham");
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// True when the database already holds pages; in that case only the read date is set,
			// and a failure there is logged without changing the result.
			boolean result = kiemTraThongTin(ap);
			if (result) {
				try {
					String s = ap.getNgayDoc();
					Log.e("getNgayDoc", "" + s);
					if (s == null) {
						db.updateNgayDoc_Anpham_Save(ap.getMaAnPham(), sp.getInt("userID", 0));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			dialog = null;
			if (result) {
				Intent intent = new Intent(activity, SimpleViewPagerActivity.class);
				/* Bo tri intent thong tin trang */
				intent.putExtra("MAANPHAM", ap.getMaAnPham());
				intent.putExtra("maLoaiAnPham", ap.getMaLoaiAnPham());
				intent.putExtra("tenLoaiAnPham", ap.getTenLoaiAnPham());
				intent.putExtra("saleOnline", ap.getSaleOnline());
				intent.putExtra("priceOnline", ap.getPriceOnline());
				activity.startActivity(intent);

				finish();

			} else {// Chua co trong database

				// Not stored locally: online starts TaiThongTinTask with the same one-at-a-time
				// guard as xuLy; offline shows a notice and leaves the activity open.
				boolean isOnline = MyUtils.checkInternetConnection(activity);
				if (isOnline) {
					if (thongTinTask == null) {
						thongTinTask = new TaiThongTinTask(ap);
						thongTinTask.execute();
					} else if (thongTinTask.getStatus() == AsyncTask.Status.FINISHED) {
						thongTinTask = new TaiThongTinTask(ap);
						thongTinTask.execute();
					}
				} else {
					MyUtils.showThongBao(activity, true);
				}
			}
		}
	}

}
