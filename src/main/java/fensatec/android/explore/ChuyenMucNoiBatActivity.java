/*
 * Shows the articles of one category as a swipeable pager of page images, each page with a
 * thumbnail, an issue name and two action buttons. onCreate sizes the images from the screen and
 * stored preferences. KhoiTaoTask then fetches the article list in the background and installs
 * MyPagerAdapter_Vertical, which starts per-page image and issue-info tasks as pages are created.
 * getBitmap downloads and downsamples one image, and combineImage joins two of them side by side
 * for the rotated layout. The current page index viTri is carried through pauses, configuration
 * changes and broadcasts, and onResume registers three receivers that let other screens close,
 * reposition or rebuild this pager.
 */
package fensatec.android.explore;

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
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.explore.viewpagerindicator.CirclePageIndicator;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.SB_ArticleINFO;
import fensatec.android.shop.OrderActivity;
import fensatec.android.show.PreViewActivity;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.xmlpaser.UtilsPaser;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import sapbao.android.forbes.R;

public class ChuyenMucNoiBatActivity extends Activity {
	/**
	 * Replaced wholesale by KhoiTaoTask with the service result. The adapter reads its size and
	 * items from whichever list this field holds, so the list must be filled before the adapter is
	 * set.
	 */
	private ArrayList<SB_ArticleINFO> articlesList = new ArrayList<SB_ArticleINFO>();
	private BroadcastReceiver receiverFinish;
	private BroadcastReceiver receiverResume;
	private BroadcastReceiver receiverRefresh;
	private MyPagerAdapter_Vertical adapter_vertical;
	/**
	 * Zero means no category was passed; KhoiTaoTask then skips the fetch, and the empty list
	 * closes the screen.
	 */
	private int categoryID = 0;
	private CirclePageIndicator mIndicator;

	/**
	 * Hold only the most recently started image tasks, since each page and thumbnail load
	 * overwrites them; onDestroy cancels these if they are still running.
	 */
	private SetImageTask task_vert;
	private SetImageHorizoltalTask task_horizoltal;
	private KhoiTaoTask task;
	private int widthScreen;
	private int heightScreen;
	/**
	 * Shared by KhoiTaoTask and the download step of the read button; whichever finishes dismisses
	 * it and clears the field.
	 */
	private MyProgressDialog dialog;
	private ViewPager myPager;
	/**
	 * widthImageView is the width of one page image: the full screen width when upright, half when
	 * rotated so two pages fit side by side. heightImageView is filled in later from the
	 * placeholder's aspect ratio.
	 */
	private int widthImageView;
	private int heightImageView;
	/**
	 * Index of the current pager page. It is saved in onPause and
	 * onRetainNonConfigurationInstance, changed by the resume broadcast, and applied whenever an
	 * adapter is installed.
	 */
	private int viTri = 0;
	private Database db;
	private SharedPreferences sp;
	/**
	 * Per-user download directory under the app's external pictures folder, named after the stored
	 * user ID (0 when none is stored).
	 */
	private File folder;
	/**
	 * Thumbnail width: a fifth of the screen when the stored typeScreen is 2, otherwise a third;
	 * in rotated layouts it is taken from the height instead.
	 */
	private int widthImageSmall;
	private float density;
	private int orientation;
	private LayoutInflater inflater;
	private ImageView btnThumb;
	private WebServices services;
	/**
	 * Last issue info returned by any page's lookup or buy click; each new result overwrites it.
	 */
	private AnPhamSapBao anpham = null;
	/**
	 * Carries the page index across a configuration change via onRetainNonConfigurationInstance.
	 */
	private class ObjecSave {
		private int viTri;

		public int getViTri() {
			return viTri;
		}

		public void setViTri(int viTri) {
			this.viTri = viTri;
		}
	}

	private ObjecSave obj;
	private ImageView btnIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_chuyenmuc_noibat);
		myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		density = getResources().getDisplayMetrics().density;
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// The raw display rotation is replaced by the value Cache.changeOrientation derives from
		// width and height; all later branches compare it with the Surface rotation constants.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);

		btnThumb = (ImageView) findViewById(R.id.chuyenMucNoiBatThumb);
		btnIcon = (ImageView) findViewById(R.id.imgExplore);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		checkActivities();
		services = new WebServices(this);
		db = Database.getInstance(this);
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0) + "");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Example: a 720-wide upright screen with typeScreen 1 gives widthImageView 720 and
		// widthImageSmall 240. A rotated 1280x720 screen with typeScreen 2 gives 640 and 144.
		if (orientation != Surface.ROTATION_90 && orientation != Surface.ROTATION_270) {
			widthImageView = (widthScreen / 1);
			if (sp.getInt("typeScreen", 0) == 2) {
				widthImageSmall = (widthScreen / 5);
			} else {
				widthImageSmall = (widthScreen / 3);
			}
		} else {
			widthImageView = widthScreen / 2;
			if (sp.getInt("typeScreen", 0) == 2) {
				widthImageSmall = (heightScreen / 5);
			} else {
				widthImageSmall = (heightScreen / 3);
			}
		}

		// Without a categoryID extra the ID stays 0.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			categoryID = b.getInt("categoryID");
		}
		if (btnThumb != null) {
			btnThumb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the thumbnail list at the current page for the same category, but only
					// when a connection is available; otherwise it shows the notice dialog.
					if (checkInternetConnection()) {
						Intent intent = new Intent(ChuyenMucNoiBatActivity.this, ThumbArticleListActivity.class);
						intent.putExtra("viTri", myPager.getCurrentItem());
						intent.putExtra("categoryID", categoryID);
						startActivity(intent);
					} else {
						showThongBao();
					}

				}
			});
		}

		if (btnIcon != null) {
			btnIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// Non-null only when the activity is recreated after a configuration change; restoring
		// viTri here lets KhoiTaoTask reopen the same page.
		obj = (ObjecSave) getLastNonConfigurationInstance();
		if (obj != null) {
			viTri = obj.getViTri();
		}
		// Started last so that categoryID, viTri and the image sizes are already set when the task
		// and adapter read them.
		task = new KhoiTaoTask();
		task.execute();
	}

	private void showThongBao() {
		// The OK button only closes the dialog.
		View view = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(this).setTitle("Thông báo").setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	private void checkActivities() {
	}

	/**
	 * Returns null when the URL is null, the device is offline, or any error or out-of-memory
	 * occurs while fetching or decoding. Backslashes in the URL are turned into slashes first.
	 */
	private Bitmap getBitmap(String imageUrl, int width) {
		Bitmap bit = null;
		if (imageUrl == null || !checkInternetConnection()) {
			return bit;
		}

		InputStream is = null;
		URL imageurl;
		try {
			imageUrl = imageUrl.replace("\\", "/");
			imageurl = new URL(imageUrl);
			HttpGet httpRequest = null;
			try {
				httpRequest = new HttpGet(imageurl.toURI());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// Buffering the entity lets its content be read twice: once for the bounds and once
			// for the pixels.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			is = bufHttpEntity.getContent();
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only the size and allocates no pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o);
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;

			// The target height keeps the source aspect ratio. Example: a 1200x1600 source at
			// width 400 gives reqHeight 533 and scale round(1200/400)=3. That leaves 1,920,000/9,
			// about 213,333 pixels, which is under the cap of 400*533*2=426,400, so scale stays 3.
			float r = height_tmp / (float) width_tmp;
			int reqWidth = width;
			int reqHeight = (int) (reqWidth * r);

			// A source no larger than the target keeps scale 1. For landscape sources the scale
			// comes from the heights; for example, 1600x1200 at width 400 gives reqHeight 300 and
			// scale 4.
			if ((height_tmp > reqHeight) || (width_tmp > reqWidth)) {
				if (width_tmp > height_tmp) {
					scale = Math.round((float) height_tmp / (float) reqHeight);
				} else {
					scale = Math.round((float) width_tmp / (float) reqWidth);
				}
				float totalPixels = width_tmp * height_tmp;
				// The loop raises the scale until the decoded pixel count is at most twice the
				// requested area.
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
			// RGB_565 uses two bytes per pixel and drops alpha.
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			is.close();
			is = bufHttpEntity.getContent();
			bit = BitmapFactory.decodeStream(is, null, o2);
			is.close();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bit;
	}

	/**
	 * Builds one bitmap twice as wide as the first page and draws the second page at its midpoint.
	 * Returns null if either page fails to load, so SetImageHorizoltalTask retries the pair. Each
	 * source bitmap is recycled right after it is drawn.
	 */
	private Bitmap combineImage(String url1, String url2) {
		Bitmap c = null;
		try {

			Bitmap b1 = getBitmap(url1, widthImageView);
			Bitmap b2;
			if (b1 != null) {
				// The height comes from the first page only, so a taller second page is cropped at
				// the bottom.
				int w = b1.getWidth() * 2;
				int h = b1.getHeight();
				c = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				Canvas comboImage = new Canvas(c);

				comboImage.drawBitmap(b1, 0.0f, 0.0f, null);
				b1.recycle();
				b2 = getBitmap(url2, widthImageView);
				if (b2 != null) {
					comboImage.drawBitmap(b2, w / 2, 0.0f, null);
					b2.recycle();
				} else {
					c = null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(getApplicationContext());
	}

	@Override
	public ObjecSave onRetainNonConfigurationInstance() {
		obj = new ObjecSave();
		obj.setViTri(myPager.getCurrentItem());
		return obj;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Receivers from an earlier resume are dropped before new ones are made, so each action
		// has only one live receiver.
		if (receiverFinish != null) unregisterReceiver(receiverFinish);
		if (receiverResume != null) unregisterReceiver(receiverResume);
		if (receiverRefresh != null) unregisterReceiver(receiverRefresh);

		// Lets another screen close this one by broadcasting finish.chuyenmuc_noibat.
		receiverFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("finish.chuyenmuc_noibat")) {
					finish();
				}
			}
		};
		// We also similarly define the broadcast receiver
		receiverResume = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("resume.chuyenmuc_noibat")) {
					// Jumps to the page index carried in the viTri extra; without extras nothing
					// changes.
					Bundle b = intent.getExtras();
					if (b != null) {
						viTri = b.getInt("viTri");
						myPager.setCurrentItem(viTri);
					}
				}
			}
		};
		receiverRefresh = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("refresh.chuyenmuc_noibat")) {
					// Builds a fresh adapter so every page is re-instantiated, then returns to the
					// last known page.
					adapter_vertical = new MyPagerAdapter_Vertical();
					myPager.setAdapter(adapter_vertical);
					mIndicator.setViewPager(myPager);
					myPager.setCurrentItem(viTri);
				}
			}
		};
		registerReceiver(receiverFinish, new IntentFilter("finish.chuyenmuc_noibat"));
		registerReceiver(receiverResume, new IntentFilter("resume.chuyenmuc_noibat"));
		registerReceiver(receiverRefresh, new IntentFilter("refresh.chuyenmuc_noibat"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Kept so that a later refresh broadcast or recreation can return to this page.
		if (myPager != null) viTri = myPager.getCurrentItem();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a shown progress dialog from outliving the activity.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (receiverResume != null) unregisterReceiver(receiverResume);
		if (receiverFinish != null) unregisterReceiver(receiverFinish);
		if (receiverRefresh != null) unregisterReceiver(receiverRefresh);
		if (adapter_vertical != null) adapter_vertical = null;
		if (myPager != null) {
			myPager.destroyDrawingCache();
			myPager = null;
		}

		// Cancelled tasks skip their view updates, and KhoiTaoTask dismisses its dialog in
		// onCancelled.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}

		if (task_vert != null && task_vert.getStatus() != AsyncTask.Status.FINISHED) {
			task_vert.cancel(true);
		}

		if (task_horizoltal != null && task_horizoltal.getStatus() != AsyncTask.Status.FINISHED) {
			task_horizoltal.cancel(true);
		}
	}

	/**
	 * Creates one full page view per article. The view itself is the key object, so
	 * isViewFromObject compares by identity. The view fields below are overwritten on each
	 * instantiateItem, so the callbacks capture final copies instead of reading the fields.
	 */
	public class MyPagerAdapter_Vertical extends PagerAdapter {

		private ImageView imageChuyenMucNoiBatItem;
		private Button btnThanhToan;
		private Button btnXemThu;
		private TextView tenAnPhamText;
		private LinearLayout linearChuyenMucNoiBatItem;
		private TextView kyPhatHanhText;
		private ImageView imageMain;
		/**
		 * Zero until the first page computes it; the heights are then reused for all later pages
		 * of this adapter.
		 */
		private int heightImageSmall = 0;

		@Override
		public int getCount() {
			return articlesList.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View view = collection;
			try {

				view = inflater.inflate(R.layout.layout_chuyenmuc_noibat_item, null);
				imageMain = (ImageView) view.findViewById(R.id.imageMain);

				imageChuyenMucNoiBatItem = (ImageView) view.findViewById(R.id.imageChuyenMucNoiBatItem);
				linearChuyenMucNoiBatItem = (LinearLayout) view.findViewById(R.id.linearChuyenMucNoiBatItem);
				tenAnPhamText = (TextView) view.findViewById(R.id.tenAnPhamText);
				kyPhatHanhText = (TextView) view.findViewById(R.id.kyPhatHanhText);
				btnXemThu = (Button) view.findViewById(R.id.btnXemThu);
				btnThanhToan = (Button) view.findViewById(R.id.btnThanhToan);

				if (heightImageSmall == 0) {
					// Read only the placeholder's size to derive the image aspect ratio
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(ChuyenMucNoiBatActivity.this.getResources(), R.drawable.thumbnail_placeholder_small, opts);
					int w = opts.outWidth;
					int h = opts.outHeight;
					// Example: a 150x200 placeholder gives r 1.333, so a thumbnail 240 wide gets
					// height 320 and a 720-wide main image gets height 960.
					float r = h / (float) w;
					heightImageSmall = (int) (widthImageSmall * r);
					heightImageView = (int) (widthImageView * r);
				}
				if (heightImageSmall > 0) {
					imageChuyenMucNoiBatItem.setLayoutParams(new RelativeLayout.LayoutParams(widthImageSmall, heightImageSmall));
				}
				// In rotated layouts the main image keeps its layout size until
				// SetImageHorizoltalTask resizes it.
				if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
					if (heightImageView > 0) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthImageView, heightImageView);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						imageMain.setLayoutParams(params);
					}
				}
				// Upright layouts show page one alone; rotated layouts show pages one and two
				// joined.
				final SB_ArticleINFO art = articlesList.get(position);
				if (art != null) {
					if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
						task_vert = new SetImageTask(imageMain, widthImageView);
						task_vert.execute(art.getPageUrl1());
					} else {
						task_horizoltal = new SetImageHorizoltalTask(imageMain, widthImageView);
						task_horizoltal.execute(art);
					}
					// Issue info is fetched in the background for each page as it is instantiated.
					// When it is null, both buttons keep their layout defaults.
					final ImageView imageItem = imageChuyenMucNoiBatItem;
					final Button xemThu = btnXemThu, thanhToan = btnThanhToan;
					new AsyncTask<Void, Void, AnPhamSapBao>() {
						@Override
						protected AnPhamSapBao doInBackground(Void... params) {
							// Passes the constant 1 as the second argument, while the read
							// button's unsaved branch passes the stored user ID.
							return services.layThongTinAnPham(art.getNewsID(),1);
						}

						@Override
						protected void onPostExecute(AnPhamSapBao result) {
							anpham = result;
							if(anpham!=null){
								task_vert = new SetImageTask(imageItem, widthImageSmall);
								task_vert.execute(anpham.getHinhDaiDien());
							    // An issue already saved for this user gets a "Xem" label and a
							    // hidden buy button. Otherwise the buy button reads "Mua ngay"
							    // when both online sale and price are nonzero, and "Miễn phí" when
							    // either is zero.
							    boolean isExists = db.isExistAnPhamSapbao_Save(anpham.getMaAnPham(), sp.getInt("userID", 0));
							    if (isExists) {
							    	xemThu.setText("Xem");
							    	thanhToan.setVisibility(View.GONE);
							    } else{
							    	 if (anpham.getSaleOnline() != 0 && anpham.getPriceOnline() != 0) {
							    		 thanhToan.setText("Mua ngay");
							    	} else {
										thanhToan.setText("Miễn phí");
									}
							    }
							}
						}
					}.execute();
				}
				// An alpha of 150 out of 255 makes the info strip's background partly transparent.
				linearChuyenMucNoiBatItem.getBackground().setAlpha(150);
				tenAnPhamText.setText(art.getEditionName());
				kyPhatHanhText.setText(art.getPublishNumber());
				// For a saved issue with no downloaded pages, the TOC and the issue XML are
				// fetched before the reader opens. With pages already downloaded, the reader opens
				// at once. An unsaved issue opens the preview with freshly fetched info.
				btnXemThu.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (art != null) {
							boolean isExists = db.isExistAnPhamSapbao_Save(art.getNewsID(), sp.getInt("userID", 0));
							if (isExists) {
								int numberDownloaded = db.getNumberPageDownloaded(art.getNewsID(), sp.getInt("userID", 0));
								if (numberDownloaded == 0) {
									new AsyncTask<Void, Void, Void>() {
										@Override
										protected void onPreExecute() {
											super.onPreExecute();
											dialog = MyProgressDialog.show(ChuyenMucNoiBatActivity.this, "", "");
										}

										@Override
										protected Void doInBackground(Void... params) {
											// The XML is saved as folder/newsID/newsID.xml. It is
											// fetched only when that file is absent and the
											// service returns a non-empty link.
											services.getListTOC(art.getNewsID(), sp.getInt("userID", 0));
											File folderAnPham = new File(folder, "" + art.getNewsID());
											if (!folderAnPham.exists()) {
												folderAnPham.mkdirs();
											}
											File file = new File(folderAnPham, art.getNewsID() + ".xml");
											if (!file.exists()) {
												String url = services.getXmlLink(art.getNewsID());
												if (!url.equals("")) {
													UtilsPaser.writeXmlFile(url, file.getAbsolutePath());
												}
											}
											return null;
										}

										@Override
										protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											// The reader is started even if the fetch wrote
											// nothing.
											Intent intent = new Intent(ChuyenMucNoiBatActivity.this, SimpleViewPagerActivity.class);
											intent.putExtra("MAANPHAM", art.getNewsID());
											intent.putExtra("maLoaiAnPham", art.getEditionID());
											intent.putExtra("tenLoaiAnPham", art.getEditionName());
											startActivity(intent);

											if (dialog != null) {
												dialog.dismiss();
												dialog = null;
											}
										}
									}.execute();
								} else {
									Intent intent = new Intent(ChuyenMucNoiBatActivity.this, SimpleViewPagerActivity.class);
									intent.putExtra("MAANPHAM", art.getNewsID());
									intent.putExtra("maLoaiAnPham", art.getEditionID());
									intent.putExtra("tenLoaiAnPham", art.getEditionName());
									startActivity(intent);
								}

							} else {
								new AsyncTask<Void, Void, AnPhamSapBao>() {
									@Override
									protected AnPhamSapBao doInBackground(Void... params) {
										return services.layThongTinAnPham(art.getNewsID(), sp.getInt("userID", 0));
									}

									@Override
									protected void onPostExecute(AnPhamSapBao result) {
										// The preview is started even when the lookup returns
										// null.
										Intent intent = new Intent(ChuyenMucNoiBatActivity.this, PreViewActivity.class);
										intent.putExtra("ANPHAM", result);
										intent.putExtra("fromActivity", ChuyenMucNoiBatActivity.class.getSimpleName());
										startActivity(intent);
									}
								}.execute();
							}

						}
					}
				});
				btnThanhToan.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Fetches the issue info again on each click and opens the order screen
						// only when it is found.
						new AsyncTask<Void, Void, AnPhamSapBao>() {
							@Override
							protected AnPhamSapBao doInBackground(Void... params) {
								return services.layThongTinAnPham(art.getNewsID(),1);
							}

							@Override
							protected void onPostExecute(AnPhamSapBao result) {
								anpham = result;
								if (anpham != null) {
									Intent intentOrder = new Intent(ChuyenMucNoiBatActivity.this, OrderActivity.class);
									intentOrder.putExtra("MAANPHAM", anpham.getMaAnPham());
									startActivity(intentOrder);
								}
							}
						}.execute();
					}
				});
				((ViewPager) collection).addView(view, 0);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If inflation throws, this returns the container itself; a later error returns a view
			// that may not have been added to the pager.
			return view;
		}

		/**
		 * Removes the page view that instantiateItem returned for this position.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No adapter state is saved; the page position is restored through viTri instead.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Loads one image URL into an ImageView at the given width, trying up to ten times with a
	 * garbage collection between failures. The view is held weakly so that a pending load does not
	 * keep a discarded page alive.
	 */
	private class SetImageTask extends AsyncTask<String, Void, Bitmap> {
		private SB_ArticleINFO art;
		private int width = 0;
		private final WeakReference<ImageView> reference;

		public SetImageTask(ImageView image, int widthImageView) {
			reference = new WeakReference<ImageView>(image);
			width = widthImageView;
		}

		@Override
		protected Bitmap doInBackground(String... url) {
			Bitmap b = null;
			if (b == null) {
				try {
					for (int i = 0; i < 10; i++) {
						if (isCancelled()) {
							break;
						}
						b = getBitmap(url[0], width);
						if (b != null) {
							break;
						}
						Runtime.getRuntime().gc();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (!isCancelled() && reference != null) {
				ImageView image = reference.get();
				if (image != null) {
					if (result != null) {
						// The new height keeps the view's current aspect ratio at the requested
						// width; for example, a view laid out at 400x300 with width 720 becomes
						// 720x540.
						float r = image.getHeight() / (float) image.getWidth();
						int height = (int) (width * r);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						image.setLayoutParams(params);
						image.setImageBitmap(result);
					}
				}
			}
		}
	}

	/**
	 * Uses the same retry scheme as SetImageTask but loads two pages through combineImage. The
	 * width is doubled because the joined bitmap holds two page widths, and the result is not
	 * centered.
	 */
	private class SetImageHorizoltalTask extends AsyncTask<SB_ArticleINFO, Void, Bitmap> {
		private SB_ArticleINFO art;
		private int width = 0;
		private final WeakReference<ImageView> reference;

		public SetImageHorizoltalTask(ImageView image, int widthImageView) {
			reference = new WeakReference<ImageView>(image);
			width = widthImageView * 2;
		}

		@Override
		protected Bitmap doInBackground(SB_ArticleINFO... art) {
			Bitmap b = null;
			if (b == null) {
				try {
					for (int i = 0; i < 10; i++) {
						if (isCancelled()) {
							break;
						}
						b = combineImage(art[0].getPageUrl1(), art[0].getPageUrl2());
						if (b != null) {
							break;
						}
						Runtime.getRuntime().gc();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (!isCancelled() && reference != null) {
				ImageView image = reference.get();
				if (image != null) {
					if (result != null) {
						float r = image.getHeight() / (float) image.getWidth();
						int height = (int) (width * r);
						image.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
						image.setImageBitmap(result);
					}
				}
			}
		}

	}

	/**
	 * Fetches the article list for categoryID behind a progress dialog. Afterwards it either
	 * closes the screen when the list is empty or installs the pager adapter at page viTri.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(ChuyenMucNoiBatActivity.this, "", "");
		}

		@Override
		protected Void doInBackground(Void... params) {

			// When the ID is 0, the device is offline or the task is cancelled, the list stays
			// empty and onPostExecute closes the screen.
			if (categoryID != 0 && checkInternetConnection() && !isCancelled()) {
				articlesList = services.getArticleList(11, categoryID, 1);

			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				// finish() does not end this method, so the dialog is still dismissed below.
				if (articlesList.size() <= 0) {
					Toast.makeText(ChuyenMucNoiBatActivity.this, "Chuyên mục này chưa có bài viết!", Toast.LENGTH_SHORT).show();
					finish();
				}
				if (articlesList.size() > 0) {
					adapter_vertical = new MyPagerAdapter_Vertical();
					myPager.setAdapter(adapter_vertical);
					mIndicator.setViewPager(myPager);
					myPager.setCurrentItem(viTri);
				}

			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}
}
