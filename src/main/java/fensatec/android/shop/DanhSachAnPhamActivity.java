/*
 * Shows a grid of publications for one category or for the other issues of one publication, and
 * opens the reading or ordering screen for the chosen item. onCreate sizes the cells from the
 * screen and a placeholder image, then starts TaoArrayAnPhamTask. That task either takes the list
 * and adapter kept across a configuration change or fetches them through WebServices or the SOAP
 * call in KhoiTaoArrayAnPham. GridViewAdapter binds each item and hands its cover to the
 * SetImageOnline downloader. A receiver registered in onResume lets other screens close this one,
 * and the footer menu hides itself on a timer when typeScreen is 0.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.explore.ExploreActivity;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnline;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import sapbao.android.forbes.R;

public class DanhSachAnPhamActivity extends Activity {

	private ImageView btnBack;
	private TextView txtHeader;
	private GridViewAdapter gvAdapter;
	private TaoArrayAnPhamTask task;
	private Database db;
	/**
	 * Object handed over from the previous instance and read in onCreate; TaoArrayAnPhamTask reads
	 * its contents only when isOnRetainNonConfigurationInstance is true.
	 */
	private ObjectSave obj;
	/**
	 * True when this instance reuses retained state or has handed its own state on. It skips the
	 * progress dialog and the fetch, and it keeps onDestroy from cancelling tasks and clearing the
	 * image cache.
	 */
	private boolean isOnRetainNonConfigurationInstance = false;
	/**
	 * Chooses the loading mode from the launch extras: true loads the other issues of maAnPham
	 * through WebServices, false loads the list selected by CategoryID and type.
	 */
	private boolean haveCacKyKhac = false;
	private SharedPreferences sp;
	private int maAnPham;
	private int maLoaiAnPham;
	private String tenLoaiAnPham;
	private int soluong;
	private int orientation;
	private HttpURLConnection conn;

	private Button btnSapBao, btnThuVien, btnTienIch, btnKhamPha;
	private LinearLayout linearMenu;
	private MyProgressDialog dialog;

	private static final String SOAP_ACTION1 = "http://tempuri.org/getHotListByCategory";
	private static final String METHOD_NAME1 = "getHotListByCategory";
	private static final String SOAP_ACTION2 = "http://tempuri.org/getBestSellerListByCategory";
	private static final String METHOD_NAME2 = "getBestSellerListByCategory";
	private static final String SOAP_ACTION3 = "http://tempuri.org/getNewListByCategory";
	private static final String METHOD_NAME3 = "getNewListByCategory";
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String URL = Cache.URL;
	private WebServices services;

	/**
	 * Category-mode inputs. Type 1 picks the new list, 2 the hot list and 3 the best-seller list;
	 * any other value falls back to the hot list.
	 */
	int CategoryID = 0;
	int type = 0;
	private String text = "";

	private LayoutInflater inflater;
	private GridView gvList;
	/**
	 * Items shown by the grid, replaced or refilled on the background thread before the adapter is
	 * attached in onPostExecute.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	/**
	 * Cell size in pixels, computed in onCreate; getBitmap also uses widthImage as its target
	 * width when down-sampling.
	 */
	private int widthImage;
	private int heightImage;
	private PropertyInfo para;

	private int widthScreen;
	private int heightScreen;
	private SetImageOnline downloader;

	private AdapterView.OnItemClickListener gridviewOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A saved entry for the current user opens the reading screen with the category data;
			// any other item opens the order screen with only its id.
			int maAnPhamDangChon = arrayAnPham.get(position).getMaAnPham();
			// mo trang an pham de doc
			if (isMyLIB(maAnPhamDangChon)) {
				Intent intent = new Intent(DanhSachAnPhamActivity.this,
						NotDownloadedActivity.class);
				intent.putExtra("MAANPHAM", maAnPhamDangChon);
				intent.putExtra("maLoaiAnPham",
						arrayAnPham.get(position).getMaLoaiAnPham());
				intent.putExtra("tenLoaiAnPham",
						arrayAnPham.get(position).getTenLoaiAnPham());
				startActivity(intent);
			}
			// hien thi cua hang
			else {
				Intent intent = new Intent(DanhSachAnPhamActivity.this,
						OrderActivity.class);
				intent.putExtra("MAANPHAM", arrayAnPham.get(position)
						.getMaAnPham());
				startActivity(intent);
			}
		}
	};

	/**
	 * Listens for the finish.danhsachanpham broadcast; it is recreated in each onResume and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver receiverFinish = null;

	/**
	 * Passes the list, adapter, downloader and image height to the instance rebuilt after a
	 * configuration change. Setting the flag here makes onDestroy keep the downloader cache and
	 * leave the tasks running, since the next instance reuses them. While the list is still
	 * loading there is nothing to pass: onDestroy then stops the load, and the next instance
	 * loads the list itself.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (gvAdapter == null)
			return null;
		isOnRetainNonConfigurationInstance = true;
		ObjectSave obj = new ObjectSave();
		obj.setArrayAnPham(arrayAnPham);
		obj.setDownloader(downloader);
		obj.setGvAdapter(gvAdapter);
		obj.setHeightImage(heightImage);
		return obj;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_danhsachanpham);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		db = Database.getInstance(this);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		services = new WebServices(this);
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// The value compared against the Surface rotation constants below comes from
		// Cache.changeOrientation, which works from the screen size.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		btnBack = (ImageView) findViewById(R.id.btnShopBack);
		txtHeader = (TextView) findViewById(R.id.txtShopHeader);
		gvList = (GridView) findViewById(R.id.gvList2);

		linearMenu = (LinearLayout) findViewById(R.id.linear_footer);
		btnSapBao = (Button) findViewById(R.id.btnSapBao);
		btnThuVien = (Button) findViewById(R.id.btnThuVien);
		btnTienIch = (Button) findViewById(R.id.btnTienIch);
		btnKhamPha = (Button) findViewById(R.id.btnKhamPha);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (btnSapBao != null) {
			btnSapBao.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// THU VIEN
		if (btnThuVien != null) {
			btnThuVien.setVisibility(View.GONE);
			btnThuVien.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only a logged-in user gets through. The broadcasts ask the screens listening
					// for finish.shop, finish.explore and finish.chuyenmuc_noibat to close, then
					// this one closes too; otherwise the login screen opens.
					if (sp.getBoolean("isLogin", false)) {
						Intent intent;
						intent = new Intent("finish.shop");
						sendBroadcast(intent);
						intent = new Intent("finish.explore");
						sendBroadcast(intent);
						intent = new Intent("finish.chuyenmuc_noibat");
						sendBroadcast(intent);
						finish();
					} else {
						requestLogin();
					}
				}
			});
		}

		if (btnTienIch != null) {
			btnTienIch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (sp.getBoolean("isLogin", false)) {
						Intent intent = new Intent(
								DanhSachAnPhamActivity.this,
								TienIchActivity.class);
						startActivity(intent);
					} else {
						requestLogin();
					}
				}
			});
		}

		if (btnKhamPha != null) {
			btnKhamPha.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After the explore screen starts, the finish.danhsachanpham broadcast also
					// reaches this activity's own receiver, so this screen closes as well.
					if (checkInternetConnection()) {
						Intent intent = new Intent(
								DanhSachAnPhamActivity.this,
								ExploreActivity.class);
						startActivity(intent);
						intent = new Intent("finish.notdownloaded");
						sendBroadcast(intent);
						intent = new Intent("finish.danhsachanpham");
						sendBroadcast(intent);
					} else {
						showThongBao();
					}
				}
			});
		}

		// typeScreen 1 or 2 gives each cell a third of the reference side, and other values give
		// half. In rotation 90 or 270 the height is the reference side. For example, a
		// 720-pixel-wide portrait screen with typeScreen 0 gives widthImage 360.
		if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)
				widthImage = heightScreen / 3;
			else
				widthImage = widthScreen / 3;
		} else {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)
				widthImage = heightScreen / 2;
			else
				widthImage = widthScreen / 2;
		}

		// Reads only the placeholder's bounds, without decoding pixels, so cells keep its aspect
		// ratio. A 100 by 140 placeholder gives r 1.4, so widthImage 360 gives heightImage 504.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(),
				R.drawable.thumbnail_placeholder_small, o);
		int w = o.outWidth;
		int h = o.outHeight;
		float r = (float) h / w;
		heightImage = (int) (widthImage * r);

		// The column count follows rotation alone: two in rotation 0 or 180 and three otherwise,
		// whatever typeScreen chose above.
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
			gvList.setNumColumns(2);
		else
			gvList.setNumColumns(3);

		// Without extras neither mode's inputs are set, so the task runs the category branch with
		// CategoryID 0 and type 0.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			haveCacKyKhac = b.getBoolean("haveCacKyKhac");
			if (haveCacKyKhac) {
				maAnPham = b.getInt("MAANPHAM");
				maLoaiAnPham = b.getInt("maLoaiAnPham");
				tenLoaiAnPham = b.getString("tenLoaiAnPham");
				if (!tenLoaiAnPham.trim().equals(""))
					txtHeader.setText(tenLoaiAnPham);
			} else {
				CategoryID = b.getInt("CategoryID");
				type = b.getInt("type");
				text = b.getString("CategoryName");
				if (text != "")
					txtHeader.setText(text.trim());
			}
		}
		// A retained object means the list and adapter come from the previous instance. The
		// downloader is reused as well, so the images it already holds are kept.
		obj = (ObjectSave) getLastNonConfigurationInstance();
		if (obj != null) {
			isOnRetainNonConfigurationInstance = true;
			downloader = obj.getDownloader();
		} else {
			downloader = new SetImageOnline(DanhSachAnPhamActivity.this,
					widthImage);
		}
		task = new TaoArrayAnPhamTask();
		task.execute();
	}

	/**
	 * Looks up the saved-item table in Database for this publication and the userID stored in
	 * preferences, using 0 when no user is stored.
	 */
	private boolean isMyLIB(int maAnPham) {
		boolean ret = db.isExistAnPhamSapbao_Save(maAnPham,
				sp.getInt("userID", 0));
		return ret;
	}

	@SuppressWarnings("unused")
	private boolean isDownloaded(int maAnPham) {
		return db.isAnPhamSapBaoSaveDownloaded(maAnPham,
				sp.getInt("userID", 0));
	}

	/**
	 * Loads one cover off the UI thread through getBitmap. The ImageView is held by a
	 * SoftReference, and the bitmap is set only if decoding succeeded and the view is still
	 * reachable.
	 */
	private class SetImageTask extends AsyncTask<AnPhamSapBao, Void, Bitmap> {

		SoftReference<ImageView> image = null;
		String s = "";

		public SetImageTask(ImageView img) {
			if (img != null) {
				s = "";
				image = new SoftReference<ImageView>(img);
			}
		}

		@Override
		protected Bitmap doInBackground(AnPhamSapBao... params) {

			s = params[0].getHinhDaiDien();
			Bitmap b = getBitmap(params[0]);
			if (b == null) {
				Log.i("error", s);
				b = null;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			if (image != null && result != null) {
				if (image.get() != null)
					image.get().setImageBitmap(result);
			}
		}
	}

	/**
	 * Downloads the cover at the item's HinhDaiDien path, with backslashes turned into slashes,
	 * and decodes it down-sampled to about widthImage wide. Any failure is printed and yields
	 * null.
	 */
	private Bitmap getBitmap(AnPhamSapBao ap) {

		Bitmap bitmap = null;
		String urlStr = ap.getHinhDaiDien();
		try {
			URL url = new URL(urlStr.replace("\\", "/"));
			HttpGet httpRequest = null;
			try {
				httpRequest = new HttpGet(url.toURI());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient
					.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// Buffering the entity lets getContent be called twice: once to read the bounds and
			// once to decode the pixels.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream is = bufHttpEntity.getContent();

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o);
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			float r = (float) height_tmp / (float) width_tmp;
			int reqWidth = widthImage;
			int reqHeight = (int) (reqWidth * r);
			// The sample size starts from the ratio of the shorter side to its target, then grows
			// until the pixel count is at most twice the requested area. For a 1000 by 1500 image
			// with widthImage 360, reqHeight is 540 and the scale starts at round(1000/360) = 3.
			// Since 1,500,000 / 9 = 166,666 is below the cap of 388,800, the scale stays 3.
			if (height_tmp > reqHeight || width_tmp > reqWidth) {
				if (width_tmp > height_tmp)
					scale = Math.round((float) height_tmp / (float) reqHeight);
				else
					scale = Math.round((float) width_tmp / (float) reqWidth);
				float totalPixels = width_tmp * height_tmp;
				float totalReqPixelsCap = reqWidth * reqHeight * 2;
				while (totalPixels / (scale * scale) > totalReqPixelsCap) {
					scale++;
				}
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inJustDecodeBounds = false;
			o2.inDither = false;
			o2.inSampleSize = scale;
			o2.inScaled = false;
			// RGB_565 stores two bytes per pixel instead of four, halving the memory of each
			// decoded cover.
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			is.close();
			InputStream is2 = bufHttpEntity.getContent();
			bitmap = BitmapFactory.decodeStream(is2, null, o2);
			is2.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Views of one grid cell, stored as the cell's tag so that recycled cells skip findViewById.
	 */
	private static class Holder {
		public ImageView image;
		ImageView logoFree;
		public TextView text;
	}

	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrayAnPham.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the item; the click listener reads arrayAnPham
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			Holder holder;
			// Only a newly inflated cell gets the fixed widthImage by heightImage size, and
			// recycled cells keep theirs. A heightImage of 0 leaves the layout's own size.
			if (v == null) {
				v = inflater.inflate(R.layout.layout_shop_item, null);
				holder = new Holder();
				holder.image = (ImageView) v.findViewById(R.id.imageLibraryItem);
				holder.logoFree = (ImageView) v.findViewById(R.id.logoFree);
				holder.text = (TextView) v.findViewById(R.id.textTitle);
				if (heightImage > 0) {
					holder.image.setLayoutParams(new RelativeLayout.LayoutParams(
							widthImage, heightImage));
				}
				holder.image.setAdjustViewBounds(true);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}

			AnPhamSapBao ap = arrayAnPham.get(position);
			if (ap != null) {
				try {

					// Reset first because the cell may be recycled from a free item. The free
					// badge shows when the item is not in the library, is either not sold online
					// or priced 0 online, and allows full access.
					holder.logoFree.setVisibility(View.GONE);
					if (ap.getInLibrary() == 0 && (ap.getSaleOnline() == 0 || ap.getPriceOnline() == 0)&&ap.getAllowFull()==1) {
						holder.logoFree.setVisibility(View.VISIBLE);
					}
					holder.text.setText(ap.getTenLoaiAnPham());

					// Without a connection the cover is not requested, so the cell keeps whatever
					// image it already shows.
					if(checkInternetConnection()){
						downloader.download(ap, holder.image);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return v;
		}
	}

	// save object
	private class ObjectSave {
		/**
		 * Carries state from onRetainNonConfigurationInstance to the next instance's onCreate and
		 * TaoArrayAnPhamTask.
		 */
		private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		private GridViewAdapter gvAdapter;
		private SetImageOnline downloader;
		private int heightImage;

		public GridViewAdapter getGvAdapter() {
			return gvAdapter;
		}

		public void setGvAdapter(GridViewAdapter gvAdapter) {
			this.gvAdapter = gvAdapter;
		}

		public int getHeightImage() {
			return heightImage;
		}

		public void setHeightImage(int heightImage) {
			this.heightImage = heightImage;
		}

		public ArrayList<AnPhamSapBao> getArrayAnPham() {
			return arrayAnPham;
		}

		public void setArrayAnPham(ArrayList<AnPhamSapBao> arrayAnPham) {
			this.arrayAnPham = arrayAnPham;
		}

		public SetImageOnline getDownloader() {
			return downloader;
		}

		public void setDownloader(SetImageOnline downloader) {
			this.downloader = downloader;
		}

	}

	private class TaoArrayAnPhamTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// No dialog is shown while reusing retained state, since that path does no network
			// work.
			if (!isOnRetainNonConfigurationInstance)
				dialog = MyProgressDialog.show(DanhSachAnPhamActivity.this, "",
						"");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and only assigns the fields; onPostExecute then attaches the
			// adapter, so the grid never sees the adapter before the list is filled.
			if (isOnRetainNonConfigurationInstance) {
				arrayAnPham = obj.getArrayAnPham();
				heightImage = obj.getHeightImage();
				gvAdapter = obj.getGvAdapter();
			} else {
				// call webservice
				if (haveCacKyKhac) {
					arrayAnPham = services.getCacKyKhac(maAnPham,
							maLoaiAnPham, sp.getInt("userID", 0));
				} else {
					if (type == 1) {
						// TopN -1 is sent for every category call; the type value only chooses
						// which service method is called.
						KhoiTaoArrayAnPham(CategoryID, -1,
								sp.getInt("userID", 0), METHOD_NAME3,
								SOAP_ACTION3);
					} else {
						if (type == 2) {
							KhoiTaoArrayAnPham(CategoryID, -1,
									sp.getInt("userID", 0), METHOD_NAME1,
									SOAP_ACTION1);
						} else {
							if (type == 3) {
								KhoiTaoArrayAnPham(CategoryID, -1,
										sp.getInt("userID", 0), METHOD_NAME2,
										SOAP_ACTION2);
							} else {
								KhoiTaoArrayAnPham(CategoryID, -1,
										sp.getInt("userID", 0), METHOD_NAME1,
										SOAP_ACTION1);
							}
						}
					}
				}
				gvAdapter = new GridViewAdapter();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// Attaching the adapter here, on the UI thread, is what makes the loaded list appear;
			// the dialog is closed afterwards.
			gvList.setAdapter(gvAdapter);
			gvList.setOnItemClickListener(gridviewOnItemClickListener);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			// When typeScreen is 0, the footer menu starts its auto-hide timer once the list is
			// shown.
			if (sp.getInt("typeScreen", 0) == 0) {
				setTimeOutMenu();
			}
		}
	}

	// Khoi tao lai mang
	private void KhoiTaoArrayAnPham(int CategoryID, int TopN, int UserID,
			String MethodName, String SoapAction) {
		// Rebuilds arrayAnPham from a SOAP 1.1 call in .NET style to the given method. The call
		// sends CategoryID, TopN, UserID and the system credentials from WebServices.
		arrayAnPham.clear();
		// webservices
		SoapObject request = new SoapObject(NAMESPACE, MethodName);

		para = new PropertyInfo();
		para.setName("CategoryID");
		para.setValue(CategoryID);
		para.setType(int.class);
		request.addProperty(para);

		para = new PropertyInfo();
		para.setName("TopN");
		para.setValue(TopN);
		para.setType(int.class);
		request.addProperty(para);

		para = new PropertyInfo();
		para.setName("UserID");
		para.setValue(UserID);
		para.setType(int.class);
		request.addProperty(para);

		request.addProperty("SystemID", WebServices.systemID);
		request.addProperty("SPassword", WebServices.sPassword);

		// Make an HTTP Request to the web service
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, WebServices.TIMEOUT);
		androidHttpTransport.debug = true;

		try {
			// Transport and parse errors are only printed, so the method goes on to read whatever
			// response the envelope holds.
			androidHttpTransport.call(SoapAction, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		SoapObject respone;

		try {
			respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
					SoapObject obj = (SoapObject) respone.getProperty(i);
					AnPhamSapBao ap = new AnPhamSapBao();
					// ksoap renders an empty element as anyType{}, so each guarded field keeps its
					// default when the service sends nothing for it.
					if (!obj.getProperty("MaAnPham").toString()
							.equals("anyType{}"))
						ap.setMaAnPham(Integer.parseInt(obj
								.getProperty("MaAnPham").toString()));
					if (!obj.getProperty("TenAnPham").toString()
							.equals("anyType{}"))
						ap.setTenAnPham(obj.getProperty("TenAnPham")
								.toString());

					if (!obj.getProperty("NgayPhatHanh").toString()
							.equals("anyType{}")) {
						String date = obj.getProperty("NgayPhatHanh")
								.toString();
						// The release date arrives as day/month/year and is stored as
						// year/month/day. A date that does not parse throws, which ends the loop
						// through the outer catch.
						SimpleDateFormat oldFormat = new SimpleDateFormat(
								"dd/MM/yyyy");
						SimpleDateFormat newFormat = new SimpleDateFormat(
								"yyyy/MM/dd");
						ap.setNgayPhatHanh(newFormat
								.format(oldFormat.parse(date)));
					}

					if (!obj.getProperty("SoTrang").toString()
							.equals("anyType{}"))
						ap.setSoTrang(Integer.parseInt(obj
								.getProperty("SoTrang").toString()));
					if (!obj.getProperty("MaLoaiAnPham").toString()
							.equals("anyType{}"))
						ap.setMaLoaiAnPham(Integer.parseInt(obj
								.getProperty("MaLoaiAnPham").toString()));
					if (!obj.getProperty("LoaiAnPham").toString()
							.equals("anyType{}"))
						ap.setTenLoaiAnPham(obj.getProperty("LoaiAnPham")
								.toString());

					if (!obj.getProperty("HinhDaiDien").toString()
							.equals("anyType{}")) {
						String url = obj.getProperty("HinhDaiDien").toString();
						ap.setHinhDaiDien(url);
						url = url.replace("\\", "/");
						// The image name is ap, then the id, an underscore and the last path
						// segment: id 12 with the path images\cover.jpg gives ap12_cover.jpg.
						String name = url.substring(url.lastIndexOf("/") + 1);
						ap.setTenHinh("ap"
								+ Integer.parseInt(obj.getProperty("MaAnPham")
										.toString()) + "_" + name);
					}
					ap.setIsDownloaded(0);

					// These flags and prices are parsed without the anyType{} guard. A missing or
					// non-numeric value throws, the outer catch stops the loop, and only the items
					// added before it remain.
					ap.setAllowFull(Integer.parseInt(obj.getProperty(
							"AllowFull").toString()));
					ap.setNeedLogin(Integer.parseInt(obj.getProperty(
							"NeedLogin").toString()));
					ap.setAllowPreview(Integer.parseInt(obj.getProperty(
							"AllowPreview").toString()));
					ap.setPreviewPageCount(Integer.parseInt(obj.getProperty(
							"PreviewPageCount").toString()));
					ap.setSaleOnline(Integer.parseInt(obj.getProperty(
							"SaleOnline").toString()));
					ap.setPriceOnline(Integer.parseInt(obj.getProperty(
							"PriceOnline").toString()));
					ap.setSalePrint(Integer.parseInt(obj
							.getProperty("SalePrint").toString()));
					ap.setPricePrint(Integer.parseInt(obj.getProperty(
							"PricePrint").toString()));
					ap.setSaleSMS(Integer.parseInt(obj.getProperty("SaleSMS")
							.toString()));
					ap.setPriceSMS(Integer.parseInt(obj.getProperty("PriceSMS")
							.toString()));
					ap.setInLibrary(Integer.parseInt(obj
							.getProperty("InLibrary").toString()));
					ap.setIsRemove(Integer.parseInt(obj.getProperty("IsRemove")
							.toString()));
					ap.setUnRead(Integer.parseInt(obj.getProperty("UnRead")
							.toString()));
					ap.setSoKy(Integer.parseInt(obj.getProperty("SoKy")
							.toString()));
					ap.setGiamGia(Integer.parseInt(obj.getProperty(
							"GiamGia").toString()));

					arrayAnPham.add(ap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Removing the receiver from an earlier resume before registering a new one keeps a single
		// registration, however often the activity resumes.
		if (receiverFinish != null) {
			unregisterReceiver(receiverFinish);
		}
		receiverFinish = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("finish.danhsachanpham")) {
					finish();
					Log.i("FINISH", "finish.danhsachanpham");
				}
			}
		};
		registerReceiver(receiverFinish, new IntentFilter(
				"finish.danhsachanpham"));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (receiverFinish != null) {
			unregisterReceiver(receiverFinish);
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// When the state was handed on, the tasks and the downloader cache are left for the new
		// instance. Otherwise pending loads are cancelled and the cached images are released.
		if (!isOnRetainNonConfigurationInstance) {
			if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
			if (imageTask != null
					&& imageTask.getStatus() != AsyncTask.Status.FINISHED) {
				imageTask.cancel(true);
			}
			gvAdapter = null;
			downloader.clearCache();
			downloader = null;
		}
		System.gc();
	}

	SetImageTask imageTask = null;

	private void requestLogin() {
		Intent intent = new Intent(DanhSachAnPhamActivity.this,
				LoginActivity.class);
		intent.putExtra("fromActivity", DanhSachAnPhamActivity.class
				.getSimpleName());
		startActivity(intent);
	}

	private Handler handler = new Handler();
	/**
	 * Hides the footer when the delay set by setTimeOutMenu expires.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			hideMenu();
		}
	};

	private void setTimeOutMenu() {

		handler.postDelayed(runnable, Cache.timeout);
	}

	private void showMenu() {
		if (linearMenu != null) {

			linearMenu.setAnimation(AnimationUtils.loadAnimation(DanhSachAnPhamActivity.this, R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			// Each show restarts the auto-hide delay, so the footer stays up for a full
			// Cache.timeout after it appears.
			setTimeOutMenu();
		}
	}

	private void hideMenu() {
		// Removing the pending callback keeps a timer from an earlier show from firing after the
		// footer is hidden by hand.
		handler.removeCallbacks(runnable);
		if (linearMenu != null) {
			linearMenu.setAnimation(AnimationUtils.loadAnimation(DanhSachAnPhamActivity.this, R.anim.hide_toolbar));
			linearMenu.setVisibility(View.GONE);
		}
	}

	private void dieuKhienMenu() {
		if (linearMenu != null) {
			if (linearMenu.getVisibility() == View.GONE) {
				showMenu();
			} else {
				hideMenu();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the footer only for typeScreen 0, and the key is still passed on to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& sp.getInt("typeScreen", 0) == 0) {
			dieuKhienMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showThongBao() {
		View view = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(this)
		.setTitle("Thông báo")
		.setView(view)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}
	
	/**
	 * Used before opening the explore screen and before each cover download in getView.
	 */
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
}
