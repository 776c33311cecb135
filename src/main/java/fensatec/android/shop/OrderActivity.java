/*
 * Shows a store page for one issue of a publication: its cover, title, price buttons and a grid of
 * other issues. onCreateView reads preferences, sizes the grid and registers a broadcast receiver,
 * then starts LoadingTask. LoadingTask restores the last shown issue from a cache file and starts
 * InitTask, which checks the local database, builds the image loaders, starts LoadCacKyKhacTask to
 * fill the grid, and calls initUI. The fields ap, arrayAnPham and isExit are shared by the click
 * handlers, the background tasks and the receiver, and are reassigned as the user moves between
 * issues. The static IS_VERSION_NOT_PAID flag, copied from preferences, switches most paths
 * between a free-reading mode and a paid-store mode.
 */
package fensatec.android.shop;

import static fensatec.android.ads.AppConfig.IS_VERSION_NOT_PAID;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.analytics.GoogleAnalytics;

import fensatec.android.MainActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.quick_action.ActionItem;
import fensatec.android.quick_action.QuickAction;
import fensatec.android.show.PreViewActivity;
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
import java.util.concurrent.RejectedExecutionException;

import sapbao.android.forbes.R;

/**
 * Several AsyncTasks below write fields such as ap, arrayAnPham, isExit and url in doInBackground
 * and read them in onPostExecute. Which issue is on screen therefore depends on which task
 * finished last.
 */
public class OrderActivity extends Fragment {

	private static final String TAG = OrderActivity.class.getSimpleName();

	private Database db;

	/**
	 * Receiver actions: registerReceiver subscribes the one receiver to these four actions, and
	 * onReceive branches on each one.
	 */
	public static final String ACTION_AN_PHAM_MOI_ORDER = "ACTION_AN_PHAM_MOI_ORDER";
	public static final String ACTION_FINISH_ACTIVITY = "FINISH_ORDER_ACTIVITY";
	public static final String ACTION_REFRESH_UI = "ACTION_REFRESH_UI";
	public static final String ACTION_LOGIN = "ACTION_LOGIN";
	/**
	 * When this action arrives, the PayPal order held in orderID is checked; the action string
	 * itself is not derived from the constant's name.
	 */
	public static final String ACTION_PAYPAL_CASH_SUCCESS = "finish.thanhtoan";
	
	/**
	 * Request codes sent to LoginActivity under the ACTION_LOGIN extra; every requestLogin call in
	 * this fragment passes ACTION_BUY.
	 */
	public static final int ACTION_GO_TO_LIBRARY = 1;
	public static final int ACTION_BUY = 2;

	public static boolean isShowThongBaoOrder = false;
	/**
	 * Static flag set true in onStart and false in onDestroy; ClickTask also sets it in
	 * free-reading mode.
	 */
	public static boolean isExist = false;
	
	/**
	 * Logo size computed by setupImageLogo from the drawable's aspect ratio.
	 */
	private int widthLogo = 0;
	private int heightLogo = 0;

	private LinearLayout linearMenu;
	private LinearLayout linearMua;
	private LinearLayout linearMuaTronBo;
	private LinearLayout linearThemVaoTruyenCuaToi;
	private LinearLayout linearNoAdmob;

	private LinearLayout layoutQuangCao;
	private ImageView imageQuangCao;
	private ImageView imageThuVien;
	private ImageView imageTienIch;
	private ImageView imgLogo;

	private LayoutInflater inflater;

	private ImageView imgCover;
	private ImageView imgAbove;
	private ScrollView scrollViewMain;
	private Button btnAddToLibrary;
	private Button btnGia_VND_1;
	private Button btnGia_USD_1;
	private Button btnGia_VND_2;
	private Button btnGia_USD_2;

	private WebServices services;
	private Context context = getActivity();
	private Activity activity = getActivity();

	private TextView txtTen, txtKy, txtMuaTronBo, txtCacKyKhac;

	private ScrollableGridView grid;

	/**
	 * The issue currently displayed; initUI renders it and it is persisted under "CACHE_AN_PHAM".
	 */
	private AnPhamSapBao ap = null;
	/**
	 * Holds the issue that was on screen before a grid selection replaced ap, or the current one
	 * in the saved/free branch of initUI.
	 */
	private AnPhamSapBao anphamCover = null;
	/**
	 * Target of AddToLibraryTask; it must be assigned before the task is executed, because
	 * doInBackground dereferences it.
	 */
	private AnPhamSapBao anphamAddLibrary = null;
	private SharedPreferences sp;

	private File folder;
	private File folder_thumb;
	private File cacheDir;

	private SetImageOnline_Offline setImageSmall;
	private SetImageOnline_Offline setImageLarge;
	private SetImageOnline_Offline setImageSmallGrid;
	private int orientation;
	private int widthScreen;
	private int heightScreen;
	private int widthSmall;
	private int heightSmall;
	private int widthLarge;
	private int heightLarge;
	/**
	 * Starts as the MAANPHAM intent extra, then LoadingTask overwrites it with the cached issue's
	 * id. requestLogin and the ACTION_REFRESH_UI branch use it.
	 */
	private int maAnPham;

	private CacKyKhacAdapter adapter;

	/**
	 * Progress dialog shared across tasks: LoadingTask shows it, and
	 * LoadCacKyKhacTask.onPostExecute or LoadingTask's empty-cache branch dismisses it.
	 */
	private MyProgressDialog dialog;
	private QuickAction qa = null;

	/**
	 * True when the displayed issue is already saved in the local database for this user. It
	 * decides whether initUI shows price buttons or the add/view row, and whether a gallery click
	 * opens details directly.
	 */
	boolean isExit = false;

	/**
	 * Builds the web-service client before any view or task uses it; the tracker call only obtains
	 * the shared analytics tracker from the Application.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		services = new WebServices(getActivity());

		// Obtain the shared Tracker instance to measure app usage
		((Cache) getActivity().getApplication())
				.getTracker(Cache.TrackerName.APP_TRACKER);
	}

	/**
	 * The order of steps matters: views and sizes are set up first, then LoadingTask starts the
	 * chain that fills ap and the grid.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_order, container,
				false);
		// Preloads an interstitial so that a later grid tap can show it before opening an issue.
		MainActivity.requestNewInterstitial();

		// This preferences file provides userID (0 means not logged in), typeScreen and
		// isCheckAnPham to the rest of the fragment.
		sp = getActivity().getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);

		widthScreen = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		heightScreen = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		// The display rotation read here is overwritten at once; later checks use the value
		// Cache.changeOrientation computes from width and height, compared with Surface.ROTATION_*
		// constants.
		orientation = getActivity().getWindowManager().getDefaultDisplay()
				.getOrientation();
		orientation = Cache.changeOrientation(widthScreen, heightScreen);

		registerReceiver();
		db = Database.getInstance(getActivity());
		// Per-user image folder, for example userID 42 gives Pictures/42/Images_AnPham under the
		// app's external files directory; a user who is not logged in uses folder 0.
		cacheDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""+sp.getInt("userID", 0));
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		cacheDir = new File (cacheDir, "Images_AnPham");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// --------------------------------------------------------
		scrollViewMain = (ScrollView)rootView.findViewById(R.id.scrollViewMain);
		txtCacKyKhac = (TextView) rootView.findViewById(R.id.txtCacKyKhac);
		// --------------------------------------------------------
		layoutQuangCao = (LinearLayout) rootView
				.findViewById(R.id.layoutQuangCao);
		imageQuangCao = (ImageView) rootView.findViewById(R.id.imageQuangCao);
		// The banner starts hidden; showQuangCao and hideQuangCao change it later.
		layoutQuangCao.setVisibility(View.GONE);

		// --------------------------------------------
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
		linearThemVaoTruyenCuaToi = (LinearLayout) rootView.findViewById(R.id.linearThemVaoTruyenCuaToi);
		btnAddToLibrary = (Button) rootView.findViewById(R.id.btnXem);

		btnGia_USD_1 = (Button) rootView.findViewById(R.id.btnGia_USD_1);
		btnGia_VND_1 = (Button) rootView.findViewById(R.id.btnGia_VND_1);
		btnGia_USD_2 = (Button) rootView.findViewById(R.id.btnGia_USD_2);
		btnGia_VND_2 = (Button) rootView.findViewById(R.id.btnGia_VND_2);

		// The preference is copied into the static flag shared through AppConfig; the grid
		// handlers, initUI, the adapter, the tasks and onStop all branch on it.
		if (sp.getBoolean("isCheckAnPham", false)) {
			IS_VERSION_NOT_PAID = true;
		} else {
			IS_VERSION_NOT_PAID = false;
		}

		if (IS_VERSION_NOT_PAID)
			linearNoAdmob.setVisibility(View.GONE);
		else
			linearNoAdmob.setVisibility(View.VISIBLE);

		// The action depends on the mode, the login state and whether the issue is already in the
		// user's library. In free-reading mode it shows an interstitial first; in store mode free
		// issues are added to the library and priced ones are shown by ClickTask.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// quảng cáo
				if (IS_VERSION_NOT_PAID) {
					// A userID above 0 means logged in; otherwise the user is sent to login with
					// ACTION_BUY.
					if (sp.getInt("userID", 0) > 0) {
						boolean b = db.isExistAnPhamSapbao_Save(arrayAnPham.get(position).getMaAnPham(), sp.getInt("userID", 0));
						if (b) {
							// If an ad is loaded, it is shown and the issue opens from onAdClosed.
							// If no ad is loaded, the issue opens at once, and the listener is
							// still attached for the next ad.
							if (MainActivity.mInterstitialAd != null) {
								if (MainActivity.mInterstitialAd.isLoaded()) {
									MainActivity.mInterstitialAd.show();
								} else
									new checkVersionAnPham((ActionBarActivity) getActivity(),
											arrayAnPham.get(position)).clickView();
								MainActivity.mInterstitialAd
										.setAdListener(new AdListener() {
											@Override
											public void onAdClosed() {
												MainActivity.requestNewInterstitial();
												new checkVersionAnPham((ActionBarActivity) getActivity(),
														arrayAnPham.get(position)).clickView();
											}
										});
							} else {
								new checkVersionAnPham(
										(ActionBarActivity) getActivity(), arrayAnPham.get(position)).clickView();
							}
						} else {
							// An issue not yet in the library needs the network, because
							// AddToLibraryTask calls the server.
							if (MyUtils.checkInternetConnection(getActivity())) {
								if (MainActivity.mInterstitialAd != null) {
									if (MainActivity.mInterstitialAd.isLoaded()) {
										MainActivity.mInterstitialAd.show();
									} else {
										anphamAddLibrary = arrayAnPham.get(position);
										// A new task starts only if none exists or the previous
										// one has finished, so a tap while one is running is
										// ignored.
										if (addToLibraryTask == null) {
											addToLibraryTask = new AddToLibraryTask();
											addToLibraryTask.execute();
										} else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
											addToLibraryTask = new AddToLibraryTask();
											addToLibraryTask.execute();
										}
										// Re-renders the current issue and refreshes the grid
										// badges; the library insert itself finishes later in the
										// task.
										initUI();

										if (adapter != null)
											adapter.notifyDataSetChanged();
									}

									MainActivity.mInterstitialAd
											.setAdListener(new AdListener() {
												@Override
												public void onAdClosed() {
													MainActivity.requestNewInterstitial();

													anphamAddLibrary = arrayAnPham.get(position);
													if (addToLibraryTask == null) {
														addToLibraryTask = new AddToLibraryTask();
														addToLibraryTask.execute();
													} else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
														addToLibraryTask = new AddToLibraryTask();
														addToLibraryTask.execute();
													}
													initUI();

													if (adapter != null)
														adapter.notifyDataSetChanged();
												}
											});
								} else {
									anphamAddLibrary = arrayAnPham.get(position);
									if (addToLibraryTask == null) {
										addToLibraryTask = new AddToLibraryTask();
										addToLibraryTask.execute();
									} else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
										addToLibraryTask = new AddToLibraryTask();
										addToLibraryTask.execute();
									}
									initUI();

									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							} else {
								MyUtils.showThongBao(getActivity());
							}
						}
					} else {
						requestLogin(ACTION_BUY);
					}
				} else {
					// quầy sách
					if (sp.getInt("userID", 0) > 0) {
						// A sale or price of 0 means a free issue: it is opened if already saved,
						// otherwise added to the library. A priced issue becomes the displayed
						// issue through ClickTask.
						if (arrayAnPham.get(position).getSaleOnline() == 0
								|| arrayAnPham.get(position).getPriceOnline() == 0) {
							// A local variable; the isExit field is not updated on this path.
							boolean isExit = db.isExistAnPhamSapbao_Save(arrayAnPham.get(position).getMaAnPham(),
									sp.getInt("userID", 0));
							if (isExit) {
								new checkVersionAnPham(
										(ActionBarActivity) getActivity(), arrayAnPham.get(position)).clickView();
							} else {
								if (MyUtils.checkInternetConnection(getActivity())) {
									anphamAddLibrary = arrayAnPham.get(position);
									if (addToLibraryTask == null) {
										addToLibraryTask = new AddToLibraryTask();
										addToLibraryTask.execute();
									} else if (addToLibraryTask.getStatus() == AsyncTask.Status.FINISHED) {
										addToLibraryTask = new AddToLibraryTask();
										addToLibraryTask.execute();
									}
								} else {
									MyUtils.showThongBao(getActivity());
								}
							}
						} else {
							// ap is set before ClickTask runs because its onPostExecute passes ap
							// to onItemGalleryClick.
							ap = arrayAnPham.get(position);
							Log.e("ap grid Click", "" + ap.getMaAnPham());
							if (click == null) {
								click = new ClickTask();
								click.execute(arrayAnPham.get(position).getMaAnPham());
							} else if (click.getStatus() == AsyncTask.Status.FINISHED) {
								click = new ClickTask();
								click.execute(arrayAnPham.get(position).getMaAnPham());
							}
						}
					} else {
						requestLogin(ACTION_BUY);
					}
				}
			}
		});

		// The delete menu appears only for issues whose content is marked as downloaded; other
		// long presses do nothing visible.
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final AnPhamSapBao ap = arrayAnPham.get(position);
				boolean b = db.isAnPhamSapBaoSaveDownloaded(ap.getMaAnPham(), 
						sp.getInt("userID", 0));

				if (b) {
					ActionItem deleteItem = new ActionItem();
					deleteItem.setTitle("Xóa dữ liệu");
					deleteItem.setIcon(
							getActivity().getResources().getDrawable(R.drawable.ic_delete));
					deleteItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							xoa(ap);
							if (qa != null) {
								qa.dismiss();
								qa = null;
							}
						}
					});

					// Exceptions while building or showing the popup are only printed, so a long
					// press can silently do nothing.
					try {
						qa = new QuickAction(view);
						qa.addActionItem(deleteItem);
						qa.setAnimStyle(QuickAction.ANIM_FROM_CENTER);
						qa.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returning true marks the long press as handled, so the item click listener does
				// not also fire.
				return true;
			}
		});

		// Grid columns: typeScreen 1 or 2 gives 3 columns in portrait and 5 in landscape; any
		// other value gives 2 and 3.
		if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
			if (orientation == Surface.ROTATION_0
					|| orientation == Surface.ROTATION_180) {
				grid.setNumColumns(3);
			} else {
				grid.setNumColumns(5);
			}
		} else {
			if (orientation == Surface.ROTATION_0
					|| orientation == Surface.ROTATION_180) {
				grid.setNumColumns(2);
			} else {
				grid.setNumColumns(3);
			}
		}

		// Thumbnail width is the shorter screen side divided by 3.5 or 2.5, e.g. width 1080 in
		// portrait gives 308 for typeScreen 1 and 432 for typeScreen 0.
		if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
			if (orientation != Surface.ROTATION_90
					&& orientation != Surface.ROTATION_270)
				widthSmall = (int) (widthScreen / 3.5);
			else
				widthSmall = (int) (heightScreen / 3.5);
		} else {
			if (orientation != Surface.ROTATION_90
					&& orientation != Surface.ROTATION_270)
				widthSmall = (int) (widthScreen / 2.5);
			else
				widthSmall = (int) (heightScreen / 2.5);
		}
		double r = 1.299758259468171;
		// Height is width times a fixed ratio, e.g. 308 gives 400 and 432 gives 561 after
		// truncation.
		heightSmall = (int) (widthSmall * r);

		// Reads the issue id from the hosting activity's intent; it stays 0 when the extra is
		// absent.
		Bundle b = getActivity().getIntent().getExtras();
		if (b != null)
			maAnPham = b.getInt("MAANPHAM");
		// The store shows the cached issues however MainActivity was started, MAANPHAM or not.
		new LoadingTask().execute(maAnPham);
		// --------------------------------------------
		if (orientation == Surface.ROTATION_0
				|| orientation == Surface.ROTATION_180) {
			// The ad image is scaled to a third of the shorter screen side.
			setupImageQuangCao(imageQuangCao, widthScreen / 3);
		} else {
			setupImageQuangCao(imageQuangCao, heightScreen / 3);
		}
		// Opens the store listing; without an app that handles market URIs the exception is caught
		// and only printed.
		imageQuangCao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=sapbao.android"));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		setTimeOutQuangCao();

		return rootView;
	}

	/**
	 * The grid list is persisted under the key that matches the mode, the same key
	 * LoadCacKyKhacTask reads back. An empty list is not written, so the previous file stays.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (IS_VERSION_NOT_PAID) {
			if (arrayAnPham.size() > 0)
				MyUtils.writeListToFile(getActivity(), arrayAnPham,
						"CACHE_AN_PHAM_LIST");
		} else {
			if (arrayAnPham.size() > 0)
				MyUtils.writeListToFile(getActivity(), arrayAnPham,
						"CAC_AN_PHAM_KY_KHAC");
		}
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	/**
	 * Asks for confirmation; only the positive button starts DeleteTask, and the negative button
	 * just closes the dialog.
	 */
	private void xoa(final AnPhamSapBao ap) {
		TextView tv = new TextView(getActivity());
		tv.setPadding(10, 10, 10, 10);
		tv.setText(" Bạn muốn xóa nội dung đã download của "
				+ "ấn phẩm này? ");
		new AlertDialog.Builder(getActivity()).setTitle("Thông báo").setView(tv)
				.setPositiveButton("Xóa", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new DeleteTask().execute(ap);
					}
				}).setNegativeButton("Không", null).show();
	}
	
	/**
	 * The first decode reads only the bounds to get the ratio, then the target width is two thirds
	 * of the shorter side. E.g. a 900x300 drawable on a 1080-wide portrait screen gives r 3,
	 * widthLogo 720, heightLogo 240. Since 900 > 720 the view is resized; a drawable no wider than
	 * the target is left unchanged.
	 */
	private void setupImageLogo (ImageView image) {
		int ow = 0;
		int oh = 0;
		float r = 0;

		// w, h
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.x_startscreen_black, o);
		ow = o.outWidth;
		oh = o.outHeight;
		r = (float) ow / oh;
		if (orientation == Surface.ROTATION_0
				|| orientation == Surface.ROTATION_180) {
			widthLogo = widthScreen * 2 / 3;
			heightLogo = (int) (widthLogo / r);
		} else {
			widthLogo = heightScreen * 2 / 3;
			heightLogo = (int) (widthLogo / r);
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inJustDecodeBounds = false;
		o2.inSampleSize = 1;
		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.x_startscreen_black, o2);

		// with image size larger than limit
		if (ow > widthLogo) {
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					widthLogo, heightLogo);
			image.setLayoutParams(params);
			image.setImageBitmap(logoBitmap);
		}
	}
	
	/**
	 * The same Options object is reused: bounds first, then a pixel decode with the sample size
	 * from MyUtils.getScale. Because r is ow/oh, h works out to the drawable's own height, apart
	 * from rounding.
	 */
	private void setupImageQuangCao(ImageView image, int width) {
		image.setImageBitmap(null);
		int ow = 0; // size thực của ảnh
		int oh = 0;
		float r = 0; // ratio
		int w = 0;
		int h = 0;
		// w, h

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.sapbao, o);

		ow = o.outWidth;
		oh = o.outHeight;
		r = (float) ow / oh;
		w = width;
		h = (int) (ow / r);
		
		o.inJustDecodeBounds = false;
		o.inSampleSize = MyUtils.getScale(ow, oh, w, h);
		final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sapbao, o);

		image.setImageBitmap(b);
	}

	/**
	 * Does nothing while ap is null. It calls setImageLarge.download, so it depends on
	 * InitTask.onPostExecute having created the loaders.
	 */
	private void initUI() {

		if (ap != null) {

			txtTen.setText(ap.getTenLoaiAnPham().toUpperCase());
			txtKy.setText(ap.getTenAnPham());

			// Zeroing the prices forces the saved/free branch below in free-reading mode.
			if (IS_VERSION_NOT_PAID) {
				ap.setPriceOnline(0);
				ap.setSaleOnline(0);
			}
			
			// Price buttons are shown only for an issue that is not saved and has both a nonzero
			// sale flag and a nonzero price; every other case shows the add/view row.
			if (!isExit && (ap.getSaleOnline() != 0 && ap.getPriceOnline() != 0)) {
				linearThemVaoTruyenCuaToi.setVisibility(View.GONE);
				
				final int gia = ap.getPriceOnline();
				// Uses the default locale's grouping, e.g. 25000 becomes "25,000 Đ" under an
				// English locale.
				btnGia_VND_1.setText(String.format("%,d", gia).toString() + " Đ");

				// Currency conversion runs off the main thread. When online, the result is stored
				// on ap; when offline, the value stored earlier is reused.
				new AsyncTask<Void, Void, Void>() {
					double usd = 0;
					double usdNhieuKy = 0;
					int soky;
					int tongTien;
					@Override
					protected Void doInBackground(Void... params) {
						if (MyUtils.checkInternetConnection(getActivity())) {
							usd = services.convertVND2USD(gia);
							ap.setUsd(usd);
						} else {
							usd = ap.getUsd();
						}

						soky = ap.getSoKy();
						int giamGia = ap.getGiamGia();

						// Bundle price for soky > 1: e.g. 4 issues at 25,000 give 100,000, and a
						// giamGia of 20 subtracts 100,000*20/100 = 20,000, leaving 80,000.
						if (soky != 0 && soky > 1) {
							tongTien = soky * gia;
							if (giamGia != 0) {
								tongTien -= (tongTien * giamGia / 100);
							}
							if (MyUtils.checkInternetConnection(getActivity())) {
								usdNhieuKy = services.convertVND2USD(tongTien);

								ap.setUsdNhieuKy(usdNhieuKy);
							} else {
								usdNhieuKy = ap.getUsdNhieuKy();
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// US currency format, e.g. 3.5 becomes "$3.50".
						NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
						btnGia_USD_1.setText(fmt.format(usd));
						
						// soky 0 hides the bundle row, soky above 1 fills it, and soky 1 leaves it
						// as it was.
						if (soky == 0) {
							linearMuaTronBo.setVisibility(View.GONE);
						} else if (soky > 1) {
							linearMuaTronBo.setVisibility(View.VISIBLE);

							String muaTronBo = "MUA " + soky + " KỲ";
							txtMuaTronBo.setText(muaTronBo.toUpperCase());
							btnGia_VND_2.setText(String.format("%,d", tongTien)
									.toString() + " Đ");

							btnGia_USD_2.setText(fmt.format(usdNhieuKy));
						}
						linearMua.setVisibility(View.VISIBLE);
						linearThemVaoTruyenCuaToi.setVisibility(View.GONE);
					}
				}.execute();

				if (ap.getAllowPreview() == 0) {
				}
				// -----------------------------------------------------------------------------
				btnGia_VND_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (sp.getInt("userID", 0) > 0) {
							if (ap != null) {
								Intent intent = new Intent(getActivity(), ThanhToanVNDActivity.class);
								intent.putExtra("ANPHAM", ap);
								intent.putExtra("isOne", true);
								startActivity(intent);
							}
						} else {
							requestLogin(ACTION_BUY);
						}
					}
				});
				btnGia_VND_2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (sp.getInt("userID", 0) > 0) {
							if (ap != null) {
								Intent intent = new Intent(getActivity(), ThanhToanVNDActivity.class);
								intent.putExtra("ANPHAM", ap);
								intent.putExtra("isOne", false);
								startActivity(intent);
							}
						} else {
							requestLogin(ACTION_BUY);
						}
					}
				});

				// The USD buttons go through PayPal; payPalCash checks network and login itself.
				btnGia_USD_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						payPalCash(true);
					}
				});

				btnGia_USD_2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						payPalCash(false);
					}
				});

				imgCover.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preview();
					}
				});

			} else {
				// These listeners read the ap field when clicked, not when set, so they open
				// whichever issue is current at that moment.
				linearMua.setVisibility(View.GONE);
				linearThemVaoTruyenCuaToi.setVisibility(View.VISIBLE);

				anphamCover = ap;
				imgCover.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								TaiThongTinActivity.class);
						intent.putExtra("ANPHAM", ap);
						getActivity().startActivity(intent);
					}
				});
				btnAddToLibrary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								TaiThongTinActivity.class);
						intent.putExtra("ANPHAM", ap);
						getActivity().startActivity(intent);
					}
				});
			}
			
			setImageLarge.download(ap, imgCover);

			// Saving the shown issue lets LoadingTask and the new-issue dialog restore it later.
			if (ap != null)
				MyUtils.writeListToFile(getActivity(), ap, "CACHE_AN_PHAM");
		}
	}

	/**
	 * A saved issue opens its details screen directly. An unsaved one replaces ap, re-renders and
	 * reloads the grid, which needs the network. A null argument only shows the notice.
	 */
	private void onItemGalleryClick(AnPhamSapBao anpham) {
		if (anpham != null) {
			if (isExit) {
				Intent intent = new Intent(getActivity(), TaiThongTinActivity.class);
				intent.putExtra("ANPHAM", anpham);
				startActivity(intent);
			} else {
				if (MyUtils.checkInternetConnection(getActivity())) {
					anphamCover = ap;
					ap = anpham;
					initUI();
					if (loadCacKyKhac == null) {
						loadCacKyKhac = new LoadCacKyKhacTask();
						loadCacKyKhac.execute();
					} else if (loadCacKyKhac.getStatus() == AsyncTask.Status.FINISHED) {
						loadCacKyKhac = new LoadCacKyKhacTask();
						loadCacKyKhac.execute();
					}
				} else {
					MyUtils.showThongBao(getActivity());
				}
			}
			
			scrollViewMain.smoothScrollTo(0, 0);
		} else {
			MyUtils.showThongBao(getActivity());
		}
	}

	/**
	 * Passes this fragment's name and the current issue id so the login screen knows where the
	 * request came from.
	 */
	private void requestLogin(int actionLogin) {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("fromActivity", OrderActivity.class.getSimpleName());
		intent.putExtra("MAANPHAM", maAnPham);
		intent.putExtra(ACTION_LOGIN, actionLogin);
		startActivity(intent);
	}

	/**
	 * Preview requires allowPreview 1 and a connection. The view report runs on its own thread and
	 * nothing waits for its result.
	 */
	private void preview() {
		if (ap != null) {
			if (ap.getAllowPreview() == 1) {
				if (MyUtils.checkInternetConnection(getActivity())) {
					final int maAnPhamXem = ap.getMaAnPham();
					new Thread(new Runnable() {
						@Override
						public void run() {
							services.updateUserView(sp.getInt("userID", 0), maAnPhamXem, 3, 2, Cache.getLocalIpAddress());	
						}
					}).start();

					Intent intent = new Intent(getActivity(), PreViewActivity.class);
					intent.putExtra("ANPHAM", ap);
					intent.putExtra("fromActivity", OrderActivity.class.getSimpleName());
					startActivity(intent);
					
				} else {
					MyUtils.showThongBao(getActivity());
				}
				
			} else {
				Toast.makeText(getActivity(), "Không được phép xem preview", Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	/**
	 * Checks only the local database for this user, not the server.
	 */
	private boolean isInMyLIB(int maAnPham) {
		return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
	}

	/**
	 * The fixed voucher value "noValue" is sent as the voucher code. The task-status guard blocks
	 * a second order while one is being created.
	 */
	private void payPalCash(boolean isOne) {
		if (MyUtils.checkInternetConnection(getActivity())) {

			String maPhieuGiamGia = "noValue";
			if (sp.getInt("userID", 0) > 0) {
				if (task == null) {
					task = new PayPalTask(isOne);
					task.execute(maPhieuGiamGia);
				} else if (task.getStatus() == AsyncTask.Status.FINISHED) {
					task = new PayPalTask(isOne);
					task.execute(maPhieuGiamGia);
				}
			} else {
				requestLogin(ACTION_BUY);
			}
		} else {
			MyUtils.showThongBao(getActivity());
		}
	}

	/**
	 * Opens a blocking URL connection, so it must not run on the main thread. It returns null on
	 * an IOException.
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
	 * In portrait the large width is 6/10 of the screen width for either typeScreen; in landscape
	 * it is a third (typeScreen 1 or 2) or a half of the height. E.g. width 1080 gives 648, and
	 * heightLarge becomes 842.
	 */
	private void initSizeImage() {
		if (orientation != Surface.ROTATION_90
				&& orientation != Surface.ROTATION_270) {
			if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
				widthLarge = widthScreen * 6 / 10;
			} else {
				widthLarge = widthScreen * 6 / 10;
			}

		} else {
			if (sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1) {
				widthLarge = heightScreen / 3;
			} else {
				widthLarge = heightScreen / 2;
			}
		}
		double r = 1.299758259468171;
		heightLarge = (int) (widthLarge * r);
		heightSmall = (int) (widthSmall * r);
	}
	
	// paypal
	private int orderID = -1;
	
	/**
	 * Called from onReceive, so the status query runs on the main thread; nothing happens unless
	 * an order was created.
	 */
	private void proccessResultPayPalWebView() {
		if (orderID != -1) {
			boolean status = services.getOrderPayStatus(orderID);
			if (status) {
				xuLySauKhiThanhToanThanhCong();
			}
		}
	}

	/**
	 * Uses the current ap, so it assumes the paid issue is still the one on screen.
	 */
	private void xuLySauKhiThanhToanThanhCong() {
		ap.setUserID(sp.getInt("userID", 0));
		db.insertAnPhamSapBao_Save(ap);
		Log.i(TAG, "insert anpham");
		
		Intent intent = new Intent(getActivity(), TaiThongTinActivity.class);
		intent.putExtra("ANPHAM", ap);
		startActivity(intent);
	}
	
	private BroadcastReceiver receiver = null;

	/**
	 * One receiver object is registered with four filters; the single unregisterReceiver call in
	 * onDestroy removes all of them.
	 */
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each action is tested separately, although an intent carries only one action.
				if (intent.getAction().equals(ACTION_PAYPAL_CASH_SUCCESS)) {
					proccessResultPayPalWebView();
				}
				if (intent.getAction().equals(ACTION_FINISH_ACTIVITY)) {
					getActivity().finish();
				}
				// Rechecks the saved state by maAnPham, which LoadingTask set, rather than by ap,
				// then re-renders.
				if (intent.getAction().equals(ACTION_REFRESH_UI)) {
					//////////////////////////////////////////////////
					AnPhamSapBao anpham = db.getAnPham_Sapbao_Save(maAnPham, sp.getInt("userID", 0));
					if (anpham == null)
						isExit = false;
					else
						isExit = true;
					initUI();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				if (intent.getAction().equals(ACTION_AN_PHAM_MOI_ORDER)) {
					DialogThongBao();
				}
			}
		};
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_PAYPAL_CASH_SUCCESS));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_FINISH_ACTIVITY));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_UI));
		getActivity().registerReceiver(receiver, new IntentFilter(ACTION_AN_PHAM_MOI_ORDER));
	}

	/**
	 * Resets the static flag and unregisters the receiver before the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		isExist = false;

		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		
		super.onDestroy();
	}

	/**
	 * The dialog cannot be dismissed by back. Yes reloads the cached issue and list from files; no
	 * only closes the dialog.
	 */
	private void DialogThongBao() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setTitle("Thông báo");

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_dialog, null);
		
		TextView tv = (TextView) view.findViewById(R.id.txt_custom_dialog);
		tv.setText("Thông báo");
		alertDialogBuilder.setCustomTitle(view);

		alertDialogBuilder
				.setMessage("Có ấn phẩm mới phát hành. Bạn có muốn cập nhật?")
				.setCancelable(false)
				.setPositiveButton("có", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ap = (AnPhamSapBao) MyUtils.loadListFromFile(
								getActivity(), "CACHE_AN_PHAM");
						initUI();
						setImageLarge.download(ap, imgCover);

						Object o = MyUtils.loadListFromFile(getActivity(),
								"CAC_AN_PHAM_KY_KHAC");
						// The list is replaced only when the file loads; otherwise the current
						// list is kept and just redrawn.
						if (o != null)
							arrayAnPham = (ArrayList<AnPhamSapBao>) o;
						adapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton("không", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * getItem and getItemId return placeholders, so the grid listeners index arrayAnPham by
	 * position directly. getCount reads the field on each call, so a replaced list shows after
	 * notifyDataSetChanged.
	 */
	private class CacKyKhacAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arrayAnPham.size();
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
			Holder holder = null;
			View v = convertView;
			// Cells are inflated only when none is recycled, and the holder is kept in the view's
			// tag so reused cells skip the lookups.
			if (v == null) {
				inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(R.layout.layout_shop_item, null);
				
				holder = new Holder();
				holder.imageView = (ImageView) v
						.findViewById(R.id.imageLibraryItem);
				holder.logo = (ImageView) v.findViewById(R.id.logoFree);
				holder.relaTuyChon = (RelativeLayout) v.findViewById(R.id.relaLogoXoa);
				holder.relaTuyChon.setVisibility(View.GONE);
				holder.text = (TextView) v.findViewById(R.id.textTitle);

				// Thumbnails get a fixed size only once heightSmall has been computed.
				if (heightSmall > 0) {
					holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(widthSmall, heightSmall));
				}

				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}

			final AnPhamSapBao apAdapter = arrayAnPham.get(position);

			if (IS_VERSION_NOT_PAID) {
				holder.text.setText(apAdapter.getTenAnPham());

				// update
				boolean b = db.isExistAnPhamSapbao_Save(apAdapter.getMaAnPham(),
						sp.getInt("userID", 0));
				// The read badge needs both a login and a saved entry; otherwise the badge is
				// hidden.
				if (b && sp.getInt("userID", 0) > 0) {
					holder.logo.setVisibility(View.VISIBLE);
					holder.logo.setImageResource(R.drawable.ic_read);
				} else {
					holder.logo.setVisibility(View.GONE);
				}

				// Glide sets the cell's own image when it has loaded, and drops the earlier request
				// of a reused cell.
				Glide.with(holder.imageView.getContext())
						.load(apAdapter.getHinhDaiDien())
						.asBitmap()
						.error(R.drawable.ic_image_error)
						.into(holder.imageView);
			} else {
				// The badge is hidden first so a recycled cell does not keep an earlier badge.
				// Saved issues get the read icon and unsaved free ones the free icon. typeScreen 0
				// uses the small loader and any other value the large one.
				if (apAdapter != null) {
					try {
						holder.logo.setVisibility(View.GONE);
						boolean b = db.isExistAnPhamSapbao_Save(apAdapter.getMaAnPham(),
								sp.getInt("userID", 0));
						if (b) {
							Log.e("co trong thu vien",
									"" + apAdapter.getMaAnPham());
							holder.logo.setVisibility(View.VISIBLE);
							holder.logo.setImageResource(R.drawable.ic_read);
						} else {
							if (apAdapter.getSaleOnline() == 0) {
								Log.e("ko co trong thu vien",
										"" + apAdapter.getMaAnPham());
								holder.logo.setVisibility(View.VISIBLE);
								holder.logo.setImageResource(R.drawable.ic_free);
							}
						}

						holder.text.setText(apAdapter.getTenAnPham());

						if (sp.getInt("typeScreen", 0) == 0) {
							setImageSmall.download(apAdapter, holder.imageView);
						} else {
							setImageLarge.download(apAdapter, holder.imageView);
						}
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return v;
		}

		final class Holder {
			ImageView imageView;
			RelativeLayout relaTuyChon;
			ImageView logo;
			TextView text;
		}
	}

	/**
	 * Grid data; it is replaced wholesale by LoadCacKyKhacTask and the new-issue dialog, and
	 * appended to by LoadingTask.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	private ArrayList<AnPhamSapBao> arrayAnPhamCacKyKhac = new ArrayList<AnPhamSapBao>();
	private LoadCacKyKhacTask loadCacKyKhac;

	/**
	 * Loads the grid list from the file that matches the mode, and only when an issue is
	 * displayed. onPostExecute dismisses the outer shared dialog and builds a fresh adapter each
	 * time.
	 */
	private class LoadCacKyKhacTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (ap != null) {
				if (IS_VERSION_NOT_PAID) {
					Object o = MyUtils.loadListFromFile(getActivity(),
							"CACHE_AN_PHAM_LIST");
					if (o != null)
						arrayAnPham = (ArrayList<AnPhamSapBao>) o;
				} else {
					Object o = MyUtils.loadListFromFile(getActivity(),
							"CAC_AN_PHAM_KY_KHAC");
					if (o != null)
						arrayAnPham = (ArrayList<AnPhamSapBao>) o;

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			scrollViewMain.smoothScrollTo(0 , 0);

			// The label is shown only in store mode with a non-empty list; an empty list leaves
			// its visibility unchanged.
			if (arrayAnPham.size() > 0) {
				if (IS_VERSION_NOT_PAID) {
					txtCacKyKhac.setVisibility(View.GONE);
				} else {
					txtCacKyKhac.setVisibility(View.VISIBLE);
				}
			}

			// Prices are zeroed in free-reading mode so later clicks and badges treat every issue
			// as free.
			if (IS_VERSION_NOT_PAID) {
				for (int i = 0; i < arrayAnPham.size(); i++) {
					arrayAnPham.get(i).setPriceOnline(0);
					arrayAnPham.get(i).setSaleOnline(0);
				}
			}

			adapter = new CacKyKhacAdapter();
			grid.setAdapter(adapter);
		}
	}

	private InitTask initTask = null;
	
	/**
	 * Has its own dialog, separate from the shared one. ClickTask may cancel this task, and then
	 * onPostExecute does not run, so none of its steps happen.
	 */
	private class InitTask extends AsyncTask<Integer, Void, Void> {
		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(getActivity(), "", "");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			int maAnPham = params[0];
			
			// Checks the saved state and computes the image sizes off the main thread; both steps
			// are skipped for an id of 0 or less.
			if (maAnPham > 0) {
				AnPhamSapBao anpham = db.getAnPham_Sapbao_Save(maAnPham,
						sp.getInt("userID", 0));
				if (anpham == null)
					isExit = false;
				else
					isExit = true;

				initSizeImage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The cover is sized and the loaders built before initUI, which calls setImageLarge.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					widthLarge, heightLarge);
			imgCover.setLayoutParams(params);

			setImageLarge = new SetImageOnline_Offline(getActivity(), widthLarge);
			setImageSmall = new SetImageOnline_Offline(getActivity(), widthSmall);

			if (loadCacKyKhac == null) {
				loadCacKyKhac = new LoadCacKyKhacTask();
				loadCacKyKhac.execute();
			} else if (loadCacKyKhac.getStatus() == AsyncTask.Status.FINISHED) {
				loadCacKyKhac = new LoadCacKyKhacTask();
				loadCacKyKhac.execute();
			}

			initUI();
			dialog.dismiss();
		}
	}

	/**
	 * Restores the last displayed issue from "CACHE_AN_PHAM" in the background, then replaces
	 * maAnPham with its id before starting InitTask. An empty cache dismisses the shared dialog
	 * and shows a toast.
	 */
	private class LoadingTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(getActivity(), "", "");
		}

		@Override
		protected Void doInBackground(Integer... params) {
			ap = (AnPhamSapBao) MyUtils.loadListFromFile(getActivity(),
					"CACHE_AN_PHAM");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (ap != null) {
				try {
					maAnPham = ap.getMaAnPham();
					
					if (maAnPham > 0) {
						if (initTask == null) {
							initTask = new InitTask();
							initTask.execute(maAnPham);
						} else if (initTask.getStatus() == AsyncTask.Status.FINISHED) {
							initTask = new InitTask();
							initTask.execute(maAnPham);
						}
					}
					
					// In free-reading mode the issue is added to the grid, but LoadCacKyKhacTask
					// later replaces the list whenever its file loads.
					if (IS_VERSION_NOT_PAID)
						arrayAnPham.add(ap);

				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				dialog.dismiss();
				Toast.makeText(getActivity(), "Vui lòng thử lại",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	private PayPalTask task = null;

	/**
	 * Written in doInBackground and read in onPostExecute; empty means no payment page should
	 * open.
	 */
	private String url = "";

	/**
	 * Creates a single-issue or bundle order on the server and asks for a PayPal token for it,
	 * storing the order id in orderID. An exception is only printed, leaving url empty and the
	 * message possibly empty.
	 */
	private class PayPalTask extends AsyncTask<String, Void, Void> {
		private boolean isOne;
		private MyProgressDialog dialog;
		String thongBaoString = "";

		public PayPalTask(boolean isOne) {
			this.isOne = isOne;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = MyProgressDialog
					.show(getActivity(), "", "Đang xử lý...");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String maPhieuGiamGia = params[0];
				url = "";

				if (ap != null) {
					if (isOne) {
						orderID = services.getOrderSingleIssue(ap.getMaAnPham(), 7, sp.getInt("userID", 0), maPhieuGiamGia);
					} else {
						orderID = services.getOrderMultiIssue(ap.getMaLoaiAnPham(), ap.getSoKy(), ap.getGiamGia(), 7, sp.getInt("userID", 0), maPhieuGiamGia);
					}

					// An order id of 0 gives the failure message; a non-empty id with an empty
					// token gives the token message.
					if (orderID != 0) {
						url = services.getPayPalUrl(orderID);
						if (url.equals("")) {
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

			// The value fetched in the background is passed on as the PayPal token.
			if (!url.equals("")) {
				launchMyWeb(url);
			} else {
				Toast.makeText(getActivity(), thongBaoString, Toast.LENGTH_SHORT).show();
			}

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		/**
		 * Builds the express-checkout address from the token and opens it in the in-app web
		 * activity. The result is handled when ACTION_PAYPAL_CASH_SUCCESS is received.
		 */
		private void launchMyWeb(String token) {
			String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&" + "token=" + token;

			Intent intent = new Intent(getActivity(), LauchWebPayPalActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	private ClickTask click = null;

	/**
	 * Cancels a running InitTask so it cannot render over the new selection, updates the
	 * saved-state flags, then shows ap through onItemGalleryClick.
	 */
	private class ClickTask extends AsyncTask<Integer, Void, Void> {
		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(getActivity(), "", "");

			if (initTask != null
					&& initTask.getStatus() != AsyncTask.Status.FINISHED) {
				initTask.cancel(true);
			}

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			
			// In free-reading mode only the static flag changes, and isExit keeps its previous
			// value.
			if (IS_VERSION_NOT_PAID) {
				isExist = true;
			} else {
				AnPhamSapBao anpham = db.getAnPham_Sapbao_Save(params[0],
						sp.getInt("userID", 0));
				Log.e("anpham", ""+anpham);
				if (anpham == null)
					isExit = false;
				else
					isExit = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			super.onPostExecute(result);
			onItemGalleryClick(ap);
		}
	}

	private AddToLibraryTask addToLibraryTask = null;

	/**
	 * Adds anphamAddLibrary on the server and then in the local database. An issue that is already
	 * local returns false and shows the not-added toast. On success it opens the details screen
	 * and broadcasts "update.list".
	 */
	private class AddToLibraryTask extends AsyncTask<Void, Void, Boolean> {
		private MyProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = MyProgressDialog.show(getActivity(), "", "");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean kq = false;

			if (!isInMyLIB(anphamAddLibrary.getMaAnPham())) {
				boolean isSuccess = services.addToLibrary(
						sp.getInt("userID", 0), anphamAddLibrary.getMaAnPham());
				if (isSuccess) {
					kq = true;
					anphamAddLibrary.setUserID(sp.getInt("userID", 0));
					db.insertAnPhamSapBao_Save(anphamAddLibrary);
				}
			}

			return kq;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(getActivity(), "Đã thêm thành công!",
						Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(getActivity(), TaiThongTinActivity.class);
				intent.putExtra("ANPHAM", anphamAddLibrary);
				startActivity(intent);

				Intent intent2 = new Intent("update.list");
				getActivity().sendBroadcast(intent2);
			} else {
				Toast.makeText(getActivity(), "Ấn phẩm chưa được thêm!", Toast.LENGTH_SHORT).show();
			}

			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Removes the issue's page, TOC and article rows, then its files in
	 * Pictures/<userID>/<maAnPham>, and finally marks it as not downloaded.
	 */
	private class DeleteTask extends AsyncTask<AnPhamSapBao, Void, Void> {
		private ProgressDialog dialog;
		private int maAnPham;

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
		protected Void doInBackground(final AnPhamSapBao... params) {
			maAnPham = params[0].getMaAnPham();

			db.deleteAllPage(sp.getInt("userID", 0), maAnPham);
			db.deleteAllTOC(maAnPham, sp.getInt("userID", 0));
			db.deleteAllArticle(maAnPham, sp.getInt("userID", 0));

			// folder chứa files
			folder = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""+sp.getInt("userID", 0));
			if (!folder.exists())
				folder.mkdirs();
			folder = new File(folder, Integer.toString(maAnPham));
			if (!folder.exists())
				folder.mkdirs();
			// folder chứa thumbs
			folder_thumb = new File(folder, "thumb");
			if (!folder_thumb.exists())
				folder_thumb.mkdirs();

			// a) Delete thumb
			if (folder_thumb.exists()) {
				String[] children = folder_thumb.list();
				for (int i = 0; i < children.length; i++) {
					new File(folder_thumb, children[i]).delete();
				}
				folder_thumb.delete();
			}

			// b) Delete image
			if (folder.exists()) {
				String[] childrenBefore = folder.list();
				for (int i = 0; i < childrenBefore.length; i++) {
					new File(folder, childrenBefore[i]).delete();
				}
				folder.delete();
			}

			// update downloaded
			db.updateAnPhamSapbaoSaveDownloaded(maAnPham, sp.getInt("userID", 0), 0);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null)
				dialog.dismiss();
			Toast.makeText(getActivity(), "Xóa thành công", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Broadcasts a finish action to each listed screen, then finishes the host activity.
	 */
	private void thoat() {
		TextView tv = new TextView(getActivity());
		tv.setText(" Bạn muốn thoát ứng dụng? ");
		new AlertDialog.Builder(getActivity()).setTitle("Thông báo").setView(tv)
				.setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
					private Intent intent;

					public void onClick(DialogInterface dialog, int whichButton) {
						intent = new Intent("finish.viewpager");
						getActivity().sendBroadcast(intent);

						intent = new Intent("finish.danhsachanpham");
						getActivity().sendBroadcast(intent);

						intent = new Intent("finish.recyclebin");
						getActivity().sendBroadcast(intent);
						
						intent = new Intent("finish.search");
						getActivity().sendBroadcast(intent);
						
						intent = new Intent("finish.notdownloaded");
						getActivity().sendBroadcast(intent);
						
						intent = new Intent("finish.explore");
						getActivity().sendBroadcast(intent);
						
						intent = new Intent("finish.chuyenmuc_noibat");
						getActivity().sendBroadcast(intent);
						
						intent = new Intent("finish.shop");
						getActivity().sendBroadcast(intent);

						getActivity().finish();
					}
				}).setNegativeButton("Không", null).show();
	}
	
	private Handler handlerQuangCao = new Handler();
	private Runnable runnableQuangCao = new Runnable() {
		public void run() {
			
		}
	};

	private void setTimeOutQuangCao() {
	}

	private void showQuangCao() {
		if (layoutQuangCao != null) {
			layoutQuangCao.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_toolbar));
			layoutQuangCao.setVisibility(View.VISIBLE);

			setTimeOutQuangCao();
		}
	}

	/**
	 * Pending ad callbacks are removed first. INVISIBLE keeps the banner's layout space, unlike
	 * the GONE used in onCreateView.
	 */
	private void hideQuangCao() {
		handlerQuangCao.removeCallbacks(runnableQuangCao);

		if (layoutQuangCao != null) {
			layoutQuangCao.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_toolbar));
			layoutQuangCao.setVisibility(View.INVISIBLE);

			setTimeOutQuangCao();
		}
	}

	private void setTimeOutMenu() {
	}

	/**
	 * The runnable hides the footer menu; hideMenu removes any pending post of it.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		public void run() {
			hideMenu();
		}
	};

	private void showMenu() {
		if (linearMenu != null) {
			linearMenu.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);

			setTimeOutMenu();
		}
	}

	private void hideMenu() {
		handler.removeCallbacks(runnable);

		if (linearMenu != null) {
			linearMenu.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hide_toolbar));
			linearMenu.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only INVISIBLE counts as hidden, so a VISIBLE or GONE menu is hidden.
	 */
	private void dieuKhienMenu() {
		if (linearMenu != null) {
			if (linearMenu.getVisibility() == View.INVISIBLE) {
				showMenu();
			} else {
				hideMenu();
			}
		}
	}

	private boolean isShow = false;
	
	/**
	 * Marks the screen as present in the static flag and starts analytics reporting, paired with
	 * the stop report in onStop.
	 */
	@Override
	public void onStart() {
		isExist = true;
		
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}
	
}
