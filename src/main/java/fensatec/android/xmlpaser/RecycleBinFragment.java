/*
 * Shows the signed-in user's recycle-bin items in a grid and lets them be checked, restored or
 * removed for good. The list comes from the local database, keyed by the "userID" stored in the
 * "MyFileRef" preferences. Most actions arrive as broadcasts handled by the receiver set up in
 * onCreateView. ACTION_CLICK_TUY_CHON turns on selection mode, and taps on the grid then toggle
 * check marks on the items themselves. The restore and delete actions work on checked items,
 * reload the list and broadcast an icon state. The same fields ap, services and sp are also shared
 * with the purchase, add-to-library and download-delete tasks.
 */
package fensatec.android.xmlpaser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import fensatec.android.MyMarketService;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.quick_action.QuickAction;
import fensatec.android.shop.LauchWebPayPalActivity;
import fensatec.android.shop.TaiThongTinActivity;
import fensatec.android.userAdmob.VersionIsUseAdmob;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnline_Offline;
import fensatec.android.view.checkVersionAnPham;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.widgets.ScrollableGridView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import sapbao.android.forbes.R;

public class RecycleBinFragment extends Fragment {
	private static final String TAG = RecycleBinFragment.class.getSimpleName();
	/**
	 * Set true in onStart and false in onDestroy. Being static, it can be read without a reference
	 * to the fragment.
	 */
	public static boolean isExist = false;
	private ImageView imageTienIch;
	private TextView txtCacKyKhac;
	private ImageView imageThuVien;
	private Context context = getActivity();
	private Activity activity = getActivity();
	private SharedPreferences sp;
	private WebServices services;
	/**
	 * Screen size as reported by the default display; the small, large and logo sizes below are
	 * all derived from it and from "typeScreen".
	 */
	private int widthScreen, heightScreen, orientation, widthSmall, heightSmall,
			widthLarge, heightLarge, widthLogo, heightLogo;
	private Database db;
	/**
	 * ap is the item that initUI renders and that PayPalTask orders; anphamAddLibrary is the item
	 * AddToLibraryTask saves; anphamCover is set by initUI for free items.
	 */
	private AnPhamSapBao ap = null, anphamCover = null, anphamAddLibrary = null;
	private SetImageOnline_Offline setImageLarge, setImageSmall;
	private LinearLayout linearMenu, linearMua, linearNoAdmob,
			linearThemVaoTruyenCuaToi, linearMuaTronBo;
	private ScrollView scrollViewMain;
	private ImageView imgCover, imgLogo, imgAbove;
	private TextView txtTen,txtKy,txtMuaTronBo;
	private ImageView  imageQuangCao;
	private LinearLayout layoutQuangCao;
	// grid
	private ScrollableGridView grid;
	private LayoutInflater inflater;
	private CacKyKhacAdapter adapter;
	private AddToLibraryTask addToLibraryTask;
	/**
	 * Values sent as the ACTION_LOGIN extra by requestLogin.
	 */
	public static final int ACTION_GO_TO_LIBRARY = 1;
	public static final int ACTION_BUY = 2;
	// button
	private Button btnAddToLibrary;
	private QuickAction qa = null;
	/**
	 * Selection mode: while true, grid taps toggle check state instead of opening the item, and
	 * every row shows its checkbox icon.
	 */
	private boolean isClickTuyChon = false;
	/**
	 * Becomes true on the first tap in selection mode; only then does the adapter draw each item's
	 * real check state rather than the unchecked icon. Nothing in this class sets it back to
	 * false.
	 */
	private boolean isClickCheckBox = false;
	private ArrayList<Integer> arrCheckBox = new ArrayList<Integer>();
	/**
	 * Backing list of the grid. The checked state is stored on each item, so it is lost whenever
	 * the list is reloaded from the database.
	 */
	private ArrayList<AnPhamSapBao> arrAnPhamSave = new ArrayList<AnPhamSapBao>();
	private MyProgressDialog dialog;
	boolean isExit = false;
	/**
	 * Written by PayPalTask; 0 is treated as a failed order.
	 */
	private int orderID = -1;
	
	private PayPalTask task = null;
	private File folder, folder_thumb,cacheDir;
	/**
	 * Written on the PayPalTask background thread and read in its onPostExecute; an empty value
	 * means no checkout page is opened.
	 */
	private String url = "";
	private BroadcastReceiver receiver = null;
	private boolean isShow = false;
	/**
	 * Taken from the host activity's intent extra "MAANPHAM"; passed on to the login screen and
	 * used by the ACTION_REFRESH_UI lookup.
	 */
	private int maAnPham;
	/**
	 * Action names this fragment's receiver listens for; each arrives from elsewhere in the app as
	 * a plain broadcast.
	 */
	public static final String ACTION_REFRESH_UI = "ACTION_REFRESH_UI";
	public static final String ACTION_CLICK_RESTORE = "ACTION_CLICK_RESTORE";
	public static final String ACTION_CLICK_TUY_CHON = "ACTION_CLICK_TUY_CHON";
	public static final String ACTION_CLICK_XOA_AN_PHAM_REC = "ACTION_CLICK_XOA_AN_PHAM_REC";
	public static final String ACTION_CLICK_XOA_CHECK = "ACTION_CLICK_XOA_CHECK";
	public static final String ACTION_LOGIN = "ACTION_LOGIN";
	private int isPosition;
	// Timeout
	private Handler handlerQuangCao = new Handler();
	private Runnable runnableQuangCao = new Runnable() {

		@Override
		public void run() {

		}
	};
	private Handler handler = new Handler();
	/**
	 * Posted work that hides the footer menu; hideMenu also removes any pending post of it.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			hideMenu();
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracker returned here is not kept; screen reporting is done in onStart and onStop.
		services = new WebServices(getActivity());
		((Cache) getActivity().getApplication()).getTracker(
				Cache.TrackerName.APP_TRACKER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_order, container,
				false);
		sp = getActivity().getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		widthScreen = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		heightScreen = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		orientation = getActivity().getWindowManager().getDefaultDisplay()
				.getOrientation();
		// The display's own rotation is overwritten, so every later ROTATION_ comparison uses what
		// Cache.changeOrientation derives from width and height.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		// Runs on every view creation; the receiver it registers is only unregistered in onDestroy
		// or by the next call.
		registerReceiver();
		db = Database.getInstance(getActivity());

		// Per-user folder Pictures/<userID>/Images_AnPham under app-specific external storage;
		// with no user signed in the folder is named "0". Each level is created if absent.
		cacheDir = new File(getActivity().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0) + "");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cacheDir = new File(cacheDir, "Images_AnPham");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		scrollViewMain = (ScrollView) rootView.findViewById(R.id.scrollViewMain);
		txtCacKyKhac = (TextView) rootView.findViewById(R.id.txtCacKyKhac);
		layoutQuangCao = (LinearLayout) rootView
				.findViewById(R.id.layoutQuangCao);
		imageQuangCao = (ImageView) rootView.findViewById(R.id.imageQuangCao);
		layoutQuangCao.setVisibility(View.GONE);
		linearMenu = (LinearLayout) rootView.findViewById(R.id.linear_footer);
		linearNoAdmob = (LinearLayout) rootView.findViewById(R.id.linNoAdmob);
		linearMuaTronBo = (LinearLayout) rootView
				.findViewById(R.id.linearMuaTronBo);
		linearMuaTronBo.setVisibility(View.GONE);
		imgCover = (ImageView) rootView.findViewById(R.id.imgCover);
		imgAbove = (ImageView) rootView.findViewById(R.id.imgAbove);
		txtTen = (TextView) rootView.findViewById(R.id.txtTen);
		txtKy = (TextView) rootView.findViewById(R.id.txtKy);
		txtMuaTronBo = (TextView) rootView.findViewById(R.id.txtMuaTronBo);
		grid = (ScrollableGridView) rootView.findViewById(R.id.grid);
		linearMua = (LinearLayout) rootView.findViewById(R.id.linearMua);
		linearMua.setVisibility(View.GONE);
		linearThemVaoTruyenCuaToi = (LinearLayout) rootView
				.findViewById(R.id.linearThemVaoTruyenCuaToi);
		btnAddToLibrary = (Button) rootView.findViewById(R.id.btnXem);

		// Versions that use ads hide the linNoAdmob block; other versions show it.
		if (VersionIsUseAdmob.IS_VERSION_USE_ADMOD) {
			linearNoAdmob.setVisibility(View.GONE);
		} else {
			linearNoAdmob.setVisibility(View.VISIBLE);
		}

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Users without a positive ID are sent to log in, whatever the mode.
				if (sp.getInt("userID", 0) > 0) {
					if (isClickTuyChon) {
						isClickCheckBox = true;
						// Flips only the tapped item's flag; initUI and notifyDataSetChanged then
						// redraw, and ACTION_ICON_RESTORE tells the host that the selection
						// changed.
						if (arrAnPhamSave.get(position).isCheckBox()) {
							arrAnPhamSave.get(position).setCheckBox(false);
						} else {
							arrAnPhamSave.get(position).setCheckBox(true);
						}
						initUI();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						Intent intent = new Intent("ACTION_ICON_RESTORE");
						getActivity().sendBroadcast(intent);
					} else {
						// Outside selection mode the tapped item is handed to checkVersionAnPham
						// to open.
						new checkVersionAnPham( (ActionBarActivity)getActivity(),
								arrAnPhamSave.get(position)).clickView();
					}
				} else {
					requestLogin(ACTION_BUY);
				}
			}
		});

		// Column count: typeScreen other than 1 or 2 gives 2 columns at rotation 0 or 180 and 3
		// otherwise; typeScreen 1 or 2 gives 5 and 3.
		if (sp.getInt("typeScreen", 0) != 2
				&& sp.getInt("typeScreen", 0) != 1) {
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
				grid.setNumColumns(2);
			} else
				grid.setNumColumns(3);
		} else {
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
				grid.setNumColumns(5);
			} else
				grid.setNumColumns(3);
		}
		// init width and height images
		if (sp.getInt("typeScreen", 0) != 2
				&& sp.getInt("typeScreen", 0) != 1) {
			// Thumbnail width is a fraction of one screen side. At rotation 0 with widthScreen
			// 1080, typeScreen 0 gives 1080 / 2.5 = 432 and typeScreen 1 gives 1080 / 3.5 = 308.
			// At rotation 90 or 270 heightScreen is divided instead.
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthSmall = (int) (heightScreen / 2.5);
			} else
				widthSmall = (int) (widthScreen / 2.5);
		} else {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthSmall = (int) (heightScreen / 3.5);
			} else
				widthSmall = (int) (widthScreen / 3.5);
		}


		Bundle b = getActivity().getIntent().getExtras();
		if (b != null) {
			maAnPham = b.getInt("MAANPHAM");
		}


		// Must follow the widthSmall calculation, since heightSmall is derived from it, and
		// precede the adapter, whose rows use heightSmall.
		initSizeImage();

		// Created before the adapter is attached, because getView calls it for every row.
		setImageSmall = new SetImageOnline_Offline(getActivity(),
				widthSmall);
		arrAnPhamSave = db.getAll_AnPham_Sapbao_RecycleBin(sp.getInt(
				"userID", 0));
		adapter = new CacKyKhacAdapter();
		grid.setAdapter(adapter);
		// An empty bin broadcasts ACTION_ICON_CHECK, a non-empty one ACTION_MY_LIBRARY, so the
		// host can set its icons.
		if (arrAnPhamSave.size() == 0) {
			Intent intent = new Intent("ACTION_ICON_CHECK");
			getActivity().sendBroadcast(intent);
		} else {
			Intent intent = new Intent("ACTION_MY_LIBRARY");
			getActivity().sendBroadcast(intent);
		}
		// The banner's target width is one third of the width at rotation 0 or 180, else one third
		// of the height.
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			setupImageQuangCao(imageQuangCao, widthScreen / 3);
		} else
			setupImageQuangCao(imageQuangCao, heightScreen / 3);
		imageQuangCao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A missing store app is caught and only logged.
					intent.setData(Uri.parse("market://details?id=com.example.reader"));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		checkVersion();
		return rootView;
	}

	private void checkVersion() {
		new MyMarketService(getActivity()).level(0).checkVersion();
	}

	/**
	 * Asks for confirmation; only the positive button starts DeleteTask for the item, and "Không"
	 * just closes the dialog.
	 */
	private void xoa(final AnPhamSapBao ap) {
		TextView tv = new TextView(getActivity());
		tv.setPadding(10, 10, 10, 10);
		tv.setText(" Bạn muốn xóa nội dung đã download của ấn phẩm này? ");
		new AlertDialog.Builder(getActivity())
				.setTitle("Thông báo")

				.setView(tv)
				.setPositiveButton("Xóa",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new DeleteTask().execute(ap);

							}
						}).setNegativeButton("Không", null).show();
	}

	/**
	 * First pass reads only the image bounds to get its aspect ratio. Width is two thirds of the
	 * side, height follows the ratio: a 600x300 image on a 1080 wide screen gives r = 2, widthLogo
	 * 720, heightLogo 360. The view is resized and filled only when the natural width exceeds
	 * widthLogo.
	 */
	private void setupImageLogo(ImageView image) {
		// Measure the logo without decoding it
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(),
				R.drawable.x_startscreen_black, o);
		int ow = o.outWidth;
		int oh = o.outHeight;
		float r = ((float) ow) / ((float) oh);
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			widthLogo = widthScreen * 2 / 3;
			heightLogo = (int) (widthLogo / r);
		} else {
			widthLogo = heightScreen * 2 / 3;
			heightLogo = (int) (widthLogo / r);
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inJustDecodeBounds = false;
		o2.inSampleSize = 1;
		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.x_startscreen_black, o2);
		if (ow > widthLogo) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					widthLogo, heightLogo);
			image.setLayoutParams(params);
			image.setImageBitmap(logoBitmap);
		}
	}

	private void setupImageQuangCao(ImageView image, int width) {

		// Clears the earlier bitmap before decoding a new one.
		image.setImageBitmap(null);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.sapbao, o);
		int w = o.outWidth;
		int h = o.outHeight;
		// set image quang cao
		float r = ((float) w) / ((float) h);
		// Since r is w / h, this works back to the natural height: 300x100 gives r = 3 and height
		// 100.
		int height = (int) (w / r);
		// The same Options object is reused, so inJustDecodeBounds must be turned off before the
		// real decode.
		o.inJustDecodeBounds = false;
		o.inSampleSize = MyUtils.getScale(w, h, width, height);
		Bitmap b = BitmapFactory.decodeResource(getResources(),
				R.drawable.sapbao, o);
		image.setImageBitmap(b);

	}

	/**
	 * Refreshes the header from ap and does nothing when ap is null. Free items, or every item in
	 * ad versions where both prices are forced to 0, show the add-to-library row. Priced items
	 * compute prices in the background and show the buy rows afterwards.
	 */
	private void initUI() {
		if (ap != null) {
			txtTen.setText(ap.getTenLoaiAnPham().toUpperCase());
			txtKy.setText(ap.getTenAnPham());
			
			if (VersionIsUseAdmob.IS_VERSION_USE_ADMOD) {
				ap.setPriceOnline(0);
				ap.setSaleOnline(0);
			}

			// Either price being 0 is enough to treat the item as free.
			if (ap.getSaleOnline() == 0 || ap.getPriceOnline() == 0) {
				linearMua.setVisibility(View.GONE);
				linearThemVaoTruyenCuaToi.setVisibility(View.VISIBLE);
				anphamCover = ap;
			} else {
				linearThemVaoTruyenCuaToi.setVisibility(View.GONE);
				final int gia = ap.getPriceOnline();
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					int soky, tongTien;
					double usd = 0, usdNhieuKy = 0;

					@Override
					protected Void doInBackground(Void... params) {
						// With a connection the VND price is converted by the web service and
						// cached on the item; offline the cached USD value is used.
						if (MyUtils.checkInternetConnection(getActivity())) {
							usd = services.convertVND2USD(gia);
							ap.setUsd(usd);
						} else {
							usd = ap.getUsd();
						}
						soky = ap.getSoKy();
						int giamGia = ap.getGiamGia();
						// Multi-issue total with a percentage discount in integer arithmetic: 3
						// issues at 20000 with giamGia 10 gives 60000 - 600000 / 100 = 54000.
						if (soky != 0 && soky > 1) {
							tongTien = soky * gia;
							if (giamGia != 0) {
								tongTien = tongTien - (tongTien * giamGia)
										/ 100;
							}
							if (MyUtils.checkInternetConnection(getActivity())) {
								usdNhieuKy = services
										.convertVND2USD(tongTien);
								ap.setUsdNhieuKy(usdNhieuKy);
							} else {
								usdNhieuKy = ap.getUsdNhieuKy();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {

						NumberFormat format = NumberFormat
								.getCurrencyInstance(Locale.US);
						// The buy-all row is hidden for 0 issues, shown with the issue count when
						// above 1, and left as it was for exactly 1.
						if (soky == 0) {
							linearMuaTronBo.setVisibility(View.GONE);
						} else if ((soky > 1)) {
							linearMuaTronBo.setVisibility(View.VISIBLE);

							String muaTronBo = "MUA " + soky + " KỲ";

							txtMuaTronBo.setText(muaTronBo.toUpperCase());
						}
						linearMua.setVisibility(View.VISIBLE);
						linearThemVaoTruyenCuaToi.setVisibility(View.GONE);
					}
				};
				task.execute();
				if(ap.getAllowPreview() == 0){
					
				}
			}
		setImageLarge.download(ap, imgCover);
		}
	}

	/**
	 * Passes this fragment's class name, the current item ID and the requested action to
	 * LoginActivity.
	 */
	private void requestLogin(int actionLogin) {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("fromActivity", RecycleBinFragment.class.getSimpleName());
		intent.putExtra("MAANPHAM",maAnPham);
		intent.putExtra(ACTION_LOGIN, actionLogin);
		startActivity(intent);
	}

	/**
	 * Checks the saved-items table for this item under the current user.
	 */
	private boolean isInMyLIB(int maAnPham) {
		return db.isExistAnPhamSapbao_Save(maAnPham,
				sp.getInt("userID", 0));
	}

	/**
	 * Needs a connection (else a notice is shown) and a signed-in user (else login). Only one
	 * PayPalTask runs at a time: a new one starts only when none exists or the previous one is
	 * FINISHED, so repeated taps while it runs are ignored. isOne picks a single-issue order over
	 * a multi-issue one.
	 */
	private void payPalCash(boolean isOne) {
		if (MyUtils.checkInternetConnection(getActivity())) {

			// No coupon code is sent; "noValue" is passed in its place.
			String maPhieuGiamGia = "noValue";
			
			if (sp.getInt("userID", 0) > 0) {
				if (task == null) {
					task = new PayPalTask(isOne);
					task.execute(maPhieuGiamGia);
				} else {
					if (task.getStatus() == AsyncTask.Status.FINISHED) {
						task = new PayPalTask(isOne);
						task.execute(maPhieuGiamGia);
					}
				}
			} else {
				requestLogin(ACTION_BUY);
			}
		} else {
			MyUtils.showThongBao(getActivity());
		}
	}

	/**
	 * Blocking network fetch; Android throws if this runs on the main thread. Returns null on an
	 * IOException or when the data cannot be decoded.
	 */
	private Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e("TAG", "Error getting bitmap", e);
		}
		return bm;
	}

	/**
	 * widthLarge is half or a third of the height at rotation 90 or 270, else six tenths of the
	 * width. Heights scale widths by a fixed ratio: widthSmall 432 gives heightSmall 561.
	 */
	private void initSizeImage() {
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
			if (sp.getInt("typeScreen", 0) != 2
					&& sp.getInt("typeScreen", 0) != 1) {
				widthLarge = heightScreen / 2;
			} else
				widthLarge = heightScreen / 3;
		} else {
			if (sp.getInt("typeScreen", 0) != 2
					&& sp.getInt("typeScreen", 0) != 1) {
				widthLarge = widthScreen * 6 / 10;
			} else
				widthLarge = widthScreen * 6 / 10;
		}
		double r = 1.299758259468171;
		heightLarge = (int) (widthLarge * r);
		heightSmall = (int) (widthSmall * r);
	}

	/**
	 * Creates an order on the server for ap and opens the checkout page for it, showing a progress
	 * dialog meanwhile.
	 */
	private class PayPalTask extends AsyncTask<String, Void, Void> {
		private MyProgressDialog dialog;
		private boolean isOne;
		String thongBaoString = "";

		public PayPalTask(boolean isOne) {
			this.isOne = isOne;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(getActivity(), "", "Đang xử lý...");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String maPhieuGiamGia = params[0];
				// Reset first so a URL left by an earlier run cannot be launched again.
				url = "";
				if (ap != null) {
					if (isOne) {
						// Single-issue orders use the item ID; multi-issue orders use the category
						// ID, issue count and discount.
						orderID = services.getOrderSingleIssue(
								ap.getMaAnPham(), 7,
								sp.getInt("userID", 0), maPhieuGiamGia);
					} else {
						orderID = services.getOrderMultiIssue(
								ap.getMaLoaiAnPham(), ap.getSoKy(), ap.getGiamGia(),
								7, sp.getInt("userID", 0),
								maPhieuGiamGia);
					}
					if (orderID != 0) {
						url = services.getPayPalUrl(orderID);
						if (url.equals("")) {
							// thongBaoString holds the message shown when no URL is produced.
							thongBaoString = "Token can't create";
						}
					} else {
						thongBaoString = "Không tạo được đơn hàng.";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!url.equals("")) {
				launchMyWeb(url);
			} else {
				Toast.makeText(getActivity(), thongBaoString,
						Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed after the launch or toast, in both outcomes.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		/**
		 * @param token
		 */
		private void launchMyWeb(String token) {
			// The value from getPayPalUrl goes in as the token parameter of the express-checkout
			// URL, which LauchWebPayPalActivity opens. This local url hides the field of the same
			// name.
			String url = "https://www.paypal.com/cgi-bin/webscr?"
					+ "cmd=_express-checkout&token=" + token;
			Intent intent = new Intent(getActivity(),
					LauchWebPayPalActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);

		}

	}

	/**
	 * Adds anphamAddLibrary to the user's library on the server and, only if that succeeds, to the
	 * local saved table.
	 */
	private class AddToLibraryTask extends
			AsyncTask<Void, Void, Boolean> {
		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(getActivity(), "", "");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean kq = false;
			// An item already saved locally makes the server call skip, so the result is false and
			// the "not added" toast is shown.
			if (!isInMyLIB(anphamAddLibrary.getMaAnPham())) {
				if (services.addToLibrary(sp.getInt("userID", 0),
						anphamAddLibrary.getMaAnPham())) {
					kq = true;
					db.insertAnPhamSapBao_Save(anphamAddLibrary);
				}
			}
			return kq;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success it opens TaiThongTinActivity for the item and broadcasts "update.list"
			// for other screens.
			if (result) {
				Toast.makeText(getActivity(), "Đã thêm thành công!",
						Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(getActivity(),
						TaiThongTinActivity.class);
				intent.putExtra("ANPHAM", anphamAddLibrary);
				startActivity(intent);

				Intent intent2 = new Intent("update.list");
				getActivity().sendBroadcast(intent2);
			} else {
				Toast.makeText(getActivity(), "Ấn phẩm chưa được thêm!",
						Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
			dialog = null;

		}

	}

	/**
	 * Stamps ap with the current user ID, saves it locally and opens TaiThongTinActivity for it;
	 * ap must not be null.
	 */
	private void xuLySauKhiThanhToanThanhCong() {
		ap.setUserID(sp.getInt("userID", 0));
		db.insertAnPhamSapBao_Save(ap);
		Log.i(TAG, "insert anpham");
		Intent intent = new Intent(getActivity(), TaiThongTinActivity.class);
		intent.putExtra("ANPHAM", ap);
		startActivity(intent);
	}

	/**
	 * Registers the receiver for the recycle bin actions.
	 */
	private void registerReceiver() {
		// A view made again registers anew, so the receiver of the earlier view goes first.
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
		// Each action is tested by its own if, so one broadcast runs only the branch for its
		// action. After any change the UI is redrawn through initUI and the adapter.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// isExit records whether the item from the host intent is still saved for this
				// user.
				if (intent.getAction().equals(ACTION_REFRESH_UI)) {
					AnPhamSapBao anpham = db.getAnPham_Sapbao_Save(maAnPham,
							sp.getInt("userID", 0));
					if (anpham == null) {
						isExit = false;
					} else {
						isExit = true;
					}
					initUI();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				if (intent.getAction().equals(ACTION_CLICK_TUY_CHON)) {
					isClickTuyChon = true;
					initUI();
					if (adapter != null) {

						adapter.notifyDataSetChanged();
					}
				}
				// Leaves selection mode and unchecks every item before redrawing.
				if (intent.getAction().equals(ACTION_CLICK_XOA_CHECK)) {
					isClickTuyChon = false;
					for (int i = 0; i < arrAnPhamSave.size(); i++) {
						arrAnPhamSave.get(i).setCheckBox(false);
					}
					initUI();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				// For each checked item: removes its page, TOC and article rows, deletes its
				// files, then removes the item row. The folder is Pictures/<userID>/<item ID> with
				// a "thumb" subfolder. Both folders are created if absent, so list() returns an
				// array rather than null. Only top-level files are deleted before each folder.
				if (intent.getAction().equals(ACTION_CLICK_XOA_AN_PHAM_REC)) {
					for (int i = 0; i < arrAnPhamSave.size(); i++) {
						if (arrAnPhamSave.get(i).isCheckBox()) {
							db.deleteAllPage(
									sp.getInt("userID", 0),
									arrAnPhamSave.get(i).getMaAnPham());
							db.deleteAllTOC(
									arrAnPhamSave.get(i).getMaAnPham(),
									sp.getInt("userID", 0));
							db.deleteAllArticle(
									arrAnPhamSave.get(i).getMaAnPham(),
									sp.getInt("userID", 0));

							folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
									"" + sp.getInt("userID", 0));
							if (!folder.exists()) {
								folder.mkdirs();
							}

							folder = new File(folder, Integer.toString(arrAnPhamSave.get(i).getMaAnPham()));
							if (!folder.exists()) {
								folder.mkdirs();
							}

							folder_thumb = new File(folder, "thumb");
							if (!folder_thumb.exists()) {
								folder_thumb.mkdirs();
							}

							if (folder_thumb.exists()) {
								String[] children = folder_thumb.list();
								for (int ii = 0; ii < children.length; ii++) {
									new File(folder_thumb, children[ii]).delete();
								}
								folder_thumb.delete();
							}
							if (folder.exists()) {
								String[] children = folder.list();
								for (int iii = 0; iii < children.length; iii++) {
									new File(folder, children[iii]).delete();
								}
								folder.delete();
							}
							db.delete_AnPham(arrAnPhamSave.get(i).getMaAnPham(), sp.getInt("userID", 0));
						}
					}
					// Reloads from the database so the grid drops removed items; the bin's icon
					// state is then broadcast.
					arrAnPhamSave = db.getAll_AnPham_Sapbao_RecycleBin(sp.getInt("userID", 0));
					initUI();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					if (arrAnPhamSave.size() == 0) {
						Intent intent1 = new Intent("ACTION_ICON_CHECK");
						getActivity().sendBroadcast(intent1);
					} else {
						Intent intent1 = new Intent("ACTION_ICON_CHECK_RECY");
						getActivity().sendBroadcast(intent1);
					}
				}
				// Sets isRemove to 0 on checked items and saves them, then reloads so the grid
				// shows what the database now returns.
				if (intent.getAction().equals(ACTION_CLICK_RESTORE)) {
					for (int i = 0; i < arrAnPhamSave.size(); i++) {
						if (arrAnPhamSave.get(i).isCheckBox()) {
							arrAnPhamSave.get(i).setIsRemove(0);
							db.updateAnPham_Sapbao_Save(arrAnPhamSave.get(i));
						}
					}
					arrAnPhamSave = db.getAll_AnPham_Sapbao_RecycleBin(sp.getInt("userID", 0));
					initUI();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					if (arrAnPhamSave.size() == 0) {
						Intent intent1 = new Intent("ACTION_ICON_CHECK");
						getActivity().sendBroadcast(intent1);
					} else {
						Intent intent1 = new Intent("ACTION_ICON_CHECK_RECY");
						getActivity().sendBroadcast(intent1);
					}
				}
			}
		};
		// One receiver registered under five single-action filters; unregisterReceiver removes all
		// five registrations at once.
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_UI));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_TUY_CHON));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_XOA_AN_PHAM_REC));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_XOA_CHECK));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CLICK_RESTORE));
	}

	@Override
	public void onDestroy() {
		// The receiver is nulled after unregistering so registerReceiver will not unregister it a
		// second time.
		isExist = false;
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	private void setTimeOutQuangCao() {
	}

	@Override
	public void onStart() {
		// Reports this screen's start to Google Analytics; onStop reports the stop.
		isExist = true;
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(
				getActivity());
	}

	private void setTimeOutMenu() {
	}

	/**
	 * Slides the footer menu in if the view has been created.
	 */
	private void showMenu() {
		if (linearMenu != null) {
			linearMenu.setAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}

	private void hideMenu() {
		// Removes any queued hide first so it does not run again after this one.
		handler.removeCallbacks(runnable);
		if (linearMenu != null) {
			linearMenu.setAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.hide_toolbar));
			linearMenu.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(
				getActivity());
	}

	/**
	 * Rows read arrAnPhamSave by position; getItem and getItemId return placeholders, which the
	 * click listener does not use.
	 */
	private class CacKyKhacAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrAnPhamSave.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Holder holder;
			// Rows are inflated only when no recycled view is given; the Holder in the tag saves
			// repeated lookups. Thumbnail size is forced only once heightSmall is known.
			if (v == null) {
				inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.layout_shop_item, null);
				holder = new Holder();
				holder.imageViewG = (ImageView) v
						.findViewById(R.id.imageLibraryItem);
				holder.logo = (ImageView) v.findViewById(R.id.logoFree);
				holder.logo.setVisibility(View.GONE);
				holder.imageTuyChon = (ImageView) v.findViewById(R.id.logoXoa);
				holder.imageTuyChon.setVisibility(View.GONE);
				holder.text = (TextView) v.findViewById(R.id.textTitle);
				if (heightSmall > 0)
					holder.imageViewG.setLayoutParams(new RelativeLayout.LayoutParams(
							widthSmall, heightSmall));
				v.setTag(holder);
			} else
				holder = (Holder) v.getTag();

			AnPhamSapBao bao = arrAnPhamSave.get(position);
			// The checkbox icon is visible only in selection mode, and shows the selected state
			// only after isClickCheckBox is set.
			if (isClickTuyChon) {
				holder.imageTuyChon.setVisibility(View.VISIBLE);
			} else {
				holder.imageTuyChon.setVisibility(View.GONE);
			}

			if (isClickCheckBox) {
				
				Log.e("arrAnPhamSave position isCheckBox",position+" + "+arrAnPhamSave.get(position).isCheckBox());
				if (arrAnPhamSave.get(position).isCheckBox()) {
					
					holder.imageTuyChon
							.setImageResource(R.drawable.checkbox_selected1);
				} else {
					holder.imageTuyChon
							.setImageResource(R.drawable.checkbox_up);
				}
			} else {
				holder.imageTuyChon.setImageResource(R.drawable.checkbox_up);
			}

			// The thumbnail is requested again on every bind, because a recycled row may still
			// show another item's image.
			setImageSmall.download(arrAnPhamSave.get(position), holder.imageViewG);
			return v;
		}

		final class Holder {
			ImageView logo, imageViewG, imageTuyChon;
			TextView text;
		}

	}

	/**
	 * Removes one item's downloaded content, meaning its page, TOC and article rows and its image
	 * folders, then marks it not downloaded. The saved item itself stays.
	 */
	private class DeleteTask extends AsyncTask<AnPhamSapBao, Void, Void> {
		/**
		 * Stays null when the dialog cannot be shown; onPostExecute checks for that.
		 */
		private ProgressDialog dialog;
		// Taken when the task is made, since the fragment may leave its activity before the task ends.
		private Context context = getActivity().getApplicationContext();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				dialog = ProgressDialog.show(getActivity(),
						"Vui lòng đợi!", "Đang xóa dữ liệu...");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(AnPhamSapBao... params) {
			int maAnPham = params[0].getMaAnPham();
			db.deleteAllPage(sp.getInt("userID", 0), maAnPham);
			db.deleteAllTOC(maAnPham, sp.getInt("userID", 0));
			db.deleteAllArticle(maAnPham, sp.getInt("userID", 0));

			// Same folder layout and delete order as the receiver's delete branch: the thumb files
			// and folder first, then the item folder.
			folder = new File(context.getExternalFilesDir(
					Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0)
					+ "");
			if (!folder.exists()) {
				folder.mkdirs();
			}

			folder = new File(folder, maAnPham + "");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			folder_thumb = new File(folder, "thumb");
			if (!folder_thumb.exists()) {
				folder_thumb.mkdirs();
			}
			if (folder_thumb.exists()) {
				String[] children = folder_thumb.list();
				for (int i = 0; i < children.length; i++) {
					new File(folder_thumb, children[i]).delete();
				}
				folder_thumb.delete();
			}
			if (folder.exists()) {
				String[] children = folder.list();
				for (int i = 0; i < children.length; i++) {
					new File(folder, children[i]).delete();
				}
				folder.delete();
			}

			// Download flag set to 0 for this user and item.
			db.updateAnPhamSapbaoSaveDownloaded(maAnPham,
					sp.getInt("userID", 0), 0);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
			}
			Toast.makeText(context, "Xóa thành công", Toast.LENGTH_SHORT)
					.show();
		}

	}
	
}
