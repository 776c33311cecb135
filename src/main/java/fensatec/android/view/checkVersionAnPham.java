/*
 * Decides whether a publication can be opened in SimpleViewPagerActivity as stored or must be
 * downloaded again first. clickView starts CheckVersionTask, which compares the server version
 * with the one recorded in the database. If they match it opens the viewer. If they differ,
 * DeleteAndDownloadTask clears the local rows and image folders, either at once when no pages are
 * downloaded or after the user agrees in a dialog. It then hands off to TaiThongTinTask, which
 * fetches metadata and the first page's images before opening the viewer. All steps key their data
 * on the "userID" value from the "MyFileRef" preferences, with 0 as the default.
 */
package fensatec.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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

import sapbao.android.forbes.R;

public class checkVersionAnPham {
	private ActionBarActivity context;
	private WebServices services;
	/**
	 * Static, so every instance shares one Database reference, and each constructor call assigns
	 * it again.
	 */
	private static Database db;
	private SharedPreferences sp;
	private ProgressDialog dialog;
	private SharedPreferences.Editor editor;
	/**
	 * Written to "LibraryDownloading" to clear the marker when a download task ends or is
	 * cancelled.
	 */
	private static final int DOWNLOADING_STATE = 0;
	/**
	 * Points to the per-user, per-publication image directory, with folder_thumb inside it. Both
	 * background tasks set these before the download methods read them, so those methods must not
	 * run first.
	 */
	private File folder;
	private File folder_thumb;
	private ArrayList<Page> arrayPage = new ArrayList<Page>();
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	AnPhamSapBao anphamSB = null;
	boolean isFirst = false ;
	public checkVersionAnPham(ActionBarActivity context,AnPhamSapBao anpham) {
		this.context =context;
		this.services= new WebServices(context);
		this.db = Database.getInstance(context);
		this.sp = context.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		this.anphamSB = anpham;
	}
	private CheckVersionTask checkVersionTask = null;
	private TaiThongTinTask thongTinTask = null;
	/**
	 * Starts a new check only when none exists or the last one has finished, so clicks while a
	 * check is running are ignored.
	 */
	public void clickView()
	{
		if(checkVersionTask==null)
		{
			checkVersionTask = new CheckVersionTask(anphamSB);
			checkVersionTask.execute();
		}
		else
		{
			if(checkVersionTask.getStatus()==AsyncTask.Status.FINISHED)
			{
				checkVersionTask=new CheckVersionTask(anphamSB);
				checkVersionTask.execute();
			}
		}
	}
	/**
	 * The positive button clears and re-downloads the publication. The negative button does
	 * nothing, so the current local copy stays as it is.
	 */
	private void thongBaoAnPhamCoThayDoi(Activity activity,String message)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_thongbao,null);
		TextView tv = (TextView)view.findViewById(R.id.textView1);
		tv.setText(message);
		new AlertDialog.Builder(activity)
		.setTitle("Thông báo")
		.setView(view)
		.setPositiveButton("Tải",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								DeleteAndDownloadTask deleteTask = new DeleteAndDownloadTask();
								deleteTask.execute();
							}
						})
		.setNegativeButton("Không",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	private class DeleteAndDownloadTask extends AsyncTask<Void, Void, Void>
	{
		int  maAnPham;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A failure to show the dialog is printed and swallowed, so the task still runs and
			// the shared dialog field keeps whatever it held before.
			try{
				dialog = ProgressDialog.show(context, "Vui lòng đợi!", "Đang lấy dữ liệu...");
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Database rows for pages, TOC and articles are removed first, then the files on disk.
			maAnPham = anphamSB.getMaAnPham();
			db.deleteAllPage(sp.getInt("userID", 0),maAnPham);
			db.deleteAllTOC(maAnPham,sp.getInt("userID", 0));
			db.deleteAllArticle(maAnPham, sp.getInt("userID", 0));
			// Builds the path external pictures dir / userID / maAnPham / thumb. The directories
			// are created here so the checks below find them and list() has a directory to read.
			folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0)+ "");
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
			
			// Files are deleted before their directory because File.delete removes only empty
			// directories. The thumb directory goes before folder so that folder can then be
			// emptied and removed.
			if(folder_thumb.exists())
			{
				String children[] = folder_thumb.list();
				for(int i=0;i<children.length;i++)
				{
					new File(folder_thumb, children[i]).delete();
				}
				folder_thumb.delete();
			}
			if(folder.exists())
			{
				String children[] = folder.list();
				for(int i=0;i<children.length;i++)
				{
					new File(folder, children[i]).delete();
				}
				folder.delete();
			}
			// Resets the downloaded flag to 0 for this publication and user.
			db.updateAnPhamSapbaoSaveDownloaded(maAnPham, sp.getInt("userID", 0), 0);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after cleanup. The progress dialog from onPreExecute stays up
			// until TaiThongTinTask finishes or downloadAnPham finds no connection.
			downloadAnPham();
		}
	}
	/**
	 * When offline it only takes down the progress dialog. A download still running is cancelled
	 * and replaced, so only the newest task can open the viewer.
	 */
	private void downloadAnPham()
	{
		if(checkInternetConnection())
		{
			if(thongTinTask==null)
			{
				thongTinTask = new TaiThongTinTask();
				thongTinTask.execute();
			}
			else
			{
				if(thongTinTask.getStatus()==AsyncTask.Status.FINISHED)
				{
					thongTinTask= new TaiThongTinTask();
					thongTinTask.execute();
				}
				else
				{
					thongTinTask.cancel(true);
					thongTinTask= new TaiThongTinTask();
					thongTinTask.execute();
				}
			}
		}
		else if (dialog != null)
		{
			dialog.dismiss();
		}
	}
	private boolean checkInternetConnection()
	{
		return MyUtils.checkInternetConnection(context);
	}
	/**
	 * commit() writes synchronously, so the marker is stored before the caller goes on.
	 */
	private void setLibraryDownloadingState(int maAnPham) {
		editor = sp.edit();
		editor.putInt("LibraryDownloading", maAnPham);
		editor.commit();
	}
	private void downloadThumbBitmap(Page p) {
		String urlStr = p.getThumbUrl().replace("\\", "/");
		String filename = urlStr.substring(urlStr.lastIndexOf('/') + 1);
		File f = new File(folder_thumb, filename);
		if (!(f != null && f.exists())) {
			if(checkInternetConnection())
			{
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
					// The whole response is buffered in memory before it is copied to the file.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream is = bufHttpEntity.getContent();
					OutputStream os = new FileOutputStream(f);
					Utils.copyStream(is, os);
					os.close();
					is.close();
					// The thumbnail flag is set only after the copy finishes. Any exception before
					// this point is printed and swallowed, so the flag stays as it was.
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
	 * Unlike the thumbnail method, a file already on disk marks the full image as downloaded in
	 * the database without fetching it.
	 */
	private void downloadFullBitmap(Page p) {
		String sourceFileUri = p.getFullUrl().replace("\\", "/");
		String filename = sourceFileUri.substring(sourceFileUri.lastIndexOf('/') + 1);
		File f = new File(folder, filename);
		if (f != null && f.exists()) {
			db.setFullDownloaded(sp.getInt("userID", 0),1, p.getMaTrang());
		} else {
			if(checkInternetConnection())
			{
				try {
					URL url = new URL(sourceFileUri);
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
					// Nếu tất cả đã xong thì bạn hãy ghi cái source đó vào cơ sở
					// dữ
					// liệu để lần sau không tải lại
					os.close();
					db.setFullDownloaded(sp.getInt("userID", 0),1, p.getMaTrang());
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private class TaiThongTinTask extends AsyncTask<Void, Void, Boolean> {
		private int maAnPham = -1;

		/**
		 * Records the publication in "LibraryDownloading" only for a positive code. This runs on
		 * the thread that creates the task, before execute.
		 */
		public TaiThongTinTask() {
			this.maAnPham = anphamSB.getMaAnPham();
			if (maAnPham > 0)
				setLibraryDownloadingState(maAnPham);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays false when the device is offline, an exception occurs, the task is cancelled
			// or the page list is empty.
			Boolean b = false;
			if (!isCancelled()) {
				try {
					if(!checkInternetConnection())
					{
						return false;
					}
					
					// A non-null version is stored before the TOC and files are fetched.
					String version = services.getNewsVersion(maAnPham);
					if(version!=null)
					{
						db.updateVersionAnPham(maAnPham, sp.getInt("userID", 0),version);
					}
					services.getListTOC(maAnPham,
							sp.getInt("userID", 0));
					folder = new File(
							context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
							sp.getInt("userID", 0) + "");
					if (!folder.exists()) {
						folder.mkdirs();
					}
					folder = new File(folder,
							Integer.toString(maAnPham));
					if (!folder.exists()) {
						folder.mkdirs();
					}
					folder_thumb = new File(folder, "thumb");
					if (!folder_thumb.exists()) {
						folder_thumb.mkdirs();
					}

					if (!isCancelled()) {
						// For publication 12 the file is folder/12.xml. It is fetched only when
						// absent, and an empty link skips writing it.
						File xmlFile = new File(folder, maAnPham + ".xml");
						if (!xmlFile.exists()) {
							if(!checkInternetConnection())
							{
								return false;
							}
							String url = services.getXmlLink(maAnPham);
							if (!url.equals(""))
								UtilsPaser.writeXmlFile(url,xmlFile.getAbsolutePath());
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}
				try {
					if (!isCancelled()) {
						if (arrayPage.size() > 0) {
							arrayPage.clear();
						}
						if(!checkInternetConnection())
						{
							return false;
						}
						// Replaces the shared list with the server's page list for this
						// publication and user.
						arrayPage = services.khoiTaoArrayPage(maAnPham,sp.getInt("userID", 0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// Only the first page's images are fetched here, and only when the database says
				// its full image is missing. If it is already downloaded, b still becomes true.
				if (arrayPage.size() > 0) {
					if (!isCancelled()) {
						try {
							Page p  = arrayPage.get(0);
							boolean isDown = db.isFullDownloaded(p.getMaTrang(),sp.getInt("userID", 0));
							if(!isDown)
							{
								if(!checkInternetConnection())
								{
									return false;
								}
								if(!isCancelled())
								{
									downloadThumbBitmap(p);
									downloadFullBitmap(p);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
						b = true;
					}
				}
			}
			return b;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLibraryDownloadingState(DOWNLOADING_STATE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// This dismisses the progress dialog shown by DeleteAndDownloadTask, which
			// downloadAnPham left open.
			if (dialog != null) {
				dialog.dismiss();
			}
			setLibraryDownloadingState(DOWNLOADING_STATE);
			// The viewer opens whenever the task was not cancelled, whatever the result value.
			if (!isCancelled()) {
				// Looks for an entry with the same code. With no match, anphamSB keeps the object
				// given to the constructor.
				for(AnPhamSapBao ap: arrayAnPham)
				{
					if(ap.getMaAnPham()==this.maAnPham)
					{
						anphamSB = ap;
						break;
					}
				}
				if (anphamSB != null) {
					// When "isShowPagerExist" is true, no second viewer is opened.
					if(!sp.getBoolean("isShowPagerExist", false))
					{
						String s = anphamSB.getNgayDoc();
						// The reading date is recorded only the first time, when none is stored
						// yet.
						if(s==null)
						{
							db.updateNgayDoc_Anpham_Save(maAnPham, sp.getInt("userID", 0));
						}
						Intent intent = new Intent(context.getApplicationContext(), SimpleViewPagerActivity.class);
						intent.putExtra("MAANPHAM", this.maAnPham);
						intent.putExtra("maLoaiAnPham", anphamSB.getMaLoaiAnPham());
						intent.putExtra("tenLoaiAnPham", anphamSB.getTenLoaiAnPham());
						context.startActivity(intent);
					}
				}
			}
		}

	}
	public class CheckVersionTask extends AsyncTask<Void, Void, Boolean>{

		/**
		 * Shadows the outer dialog field, so this task shows and dismisses its own
		 * MyProgressDialog.
		 */
		private MyProgressDialog dialog;
		AnPhamSapBao anphamTask = null;
		public CheckVersionTask(AnPhamSapBao anpham) {
			this.anphamTask = anpham;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(context, "", "");
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Becomes true only when online, with a non-empty trimmed server version that differs
			// from the stored one. For example, server "3 " and stored "2" gives "3" against "2",
			// so it is true. An empty server version gives false.
			boolean isUpdate = false;
			if(anphamTask!=null)
			{
				boolean b = MyUtils.checkInternetConnection(context);
				if(b)
				{
					String newVersion = services.getNewsVersion(anphamTask.getMaAnPham()).trim();
					if(!newVersion.equals(""))
					{
						String oldVersion = db.getVersionOfAnPham(anphamTask.getMaAnPham(),sp.getInt("userID",0)).trim();
						if(!newVersion.equals(oldVersion))
						{
							isUpdate = true;
						}
					}
				}
			}
			return isUpdate;
		}
		@Override
		protected void onPostExecute(Boolean isUpdate) {
			super.onPostExecute(isUpdate);
			dialog.dismiss();
			// An unchanged version, or no connection, opens the viewer on the local copy.
			if(!isUpdate)
			{
				String s = anphamTask.getNgayDoc();
				if(s==null)
				{
					db.updateNgayDoc_Anpham_Save(anphamTask.getMaAnPham(), sp.getInt("userID", 0));
				}
				Intent intent = new Intent(context.getApplicationContext(), SimpleViewPagerActivity.class);
				intent.putExtra("MAANPHAM", anphamTask.getMaAnPham());
				intent.putExtra("maLoaiAnPham", anphamTask.getMaLoaiAnPham());
				intent.putExtra("tenLoaiAnPham", anphamTask.getTenLoaiAnPham());
				context.startActivity(intent);
			}
			else
			{
				// With no pages downloaded there is nothing to lose, so the re-download starts
				// without asking. Otherwise the user is asked through the dialog.
				int soPage = db.getNumberPageDownloaded(anphamTask.getMaAnPham(), sp.getInt("userID", 0));
				Log.e("so page",soPage+"");
				if(soPage==0)
				{
					DeleteAndDownloadTask deleteTask = new DeleteAndDownloadTask();
					deleteTask.execute();
				}
				else
				{
					thongBaoAnPhamCoThayDoi(context,"Ấn phẩm có thay đổi, bạn có muốn tải lại không?");
				}
			}
		}
	}
}
