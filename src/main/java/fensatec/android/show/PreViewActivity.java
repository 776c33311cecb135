/*
 * Shows a paged preview of one publication and asks the reader to buy it or add it to a library
 * when the last item is reached. onCreate reads the publication from the intent, sizes images from
 * the screen and the stored "typeScreen" value, and then starts KhoiTaoTask. That task loads the
 * page list and installs the pager adapter and the thumbnail gallery. Portrait shows one page per
 * pager item and landscape shows two-page spreads. Background tasks decode the bitmaps and hold
 * their target views only weakly. arrayPage feeds both adapters, the page label and the text
 * buttons, and the spread index rule matches in combineImages and showButtonText_Horizoltal.
 */
package fensatec.android.show;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.adapter.MyGalleryAdapter_Online;
import fensatec.android.adapter.MyGalleryHorizontalAdapter_Online;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import fensatec.android.mylibrary.PagerAdapter;
import fensatec.android.mylibrary.ViewPager;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.shop.OrderActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.widgets.ScaleImageViewPreview;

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

public class PreViewActivity extends Activity {
	private int maAnPham,maLoaiAnPham;
	private String tenLoaiAnPham,tenAnPham;
	private TextView txtKyPhatHanh,txtThongBao,txtPageNo;
	private Paint paint;
	/**
	 * Cached inSampleSize for page decoding in getBitmap. While it is 1, each call measures the
	 * image again; once a call raises it above 1, every later page is decoded with that same
	 * factor.
	 */
	private int scale = 1;
	private Page p,p1,p2;
	private WebServices services;
	private LinearLayout linearTB;
	/**
	 * Number of preview pages loaded, set in KhoiTaoTask; it stays 0 when there is no connection.
	 * It is the denominator of every page label.
	 */
	private int size = 0;
	private Button btnPrevious,btnNext;
	/**
	 * Static handle to the running activity, read by checkInternetConnection and by
	 * ShowThongBaoTask's connectivity check.
	 */
	public static Context context;
	/**
	 * Delay in milliseconds before the thumbnail strip auto-hides, used by hideToolBar.
	 */
	private static final int TIMEOUT = 6000;
	private ScaleImageViewPreview image = null;
	private LayoutInflater inflater;
	private float density;
	/**
	 * widthImage is the target display width of one page (full screen width in portrait, half in
	 * landscape) and drives getBitmap's sample size; widthImageThongBao is the width the prompt's
	 * cover image is decoded for.
	 */
	private int widthImage,widthImageThongBao;
	private ArrayList<Page> arrayPage = new ArrayList<Page>();
	public static ViewPager myPager;
	public  static int orientation;
	public static LinearLayout bottom_Thumb;
	public static Gallery myThumbGallery;
	private ObjectSave obj;
	private Database db;
	private TextView txtTenAnPham,txtBookName;
	/**
	 * Preview page count from the publication extras; KhoiTaoTask overwrites it with 5 before
	 * requesting pages.
	 */
	private int pagePreview;
	private SharedPreferences sp;
	private MyProgressDialog dialog;
	private ImageView back,imageTB;
	private Button btnShowText;
	public static boolean isShowHeaderFooter = false;
	public static LinearLayout header,footer;
	private Button btnFooterShare,btnFooterText;
	private Dialog alert;
	private Bitmap bitmapTB;
	private KhoiTaoTask task;
	/**
	 * Pager item index to open at, or the item that the previous/next buttons last targeted.
	 * onCreate converts it when the saved state comes back after a rotation.
	 */
	private int vitri = 0;
	private SetImageTask_Ngang task_horizoltal;
	private MyPagerAdapter_Horizoltal adapter_horizoltal;
	private MyPagerAdapter_Vertical adapter_vertical;
	private Button btnCancel,btnMuaNgay,btnThemVaoThuVien;
	private int widthScreen;
	private int heightScreen;
	private AnPhamSapBao anpham;
	private int isSaleOnline = 0;
	private ShowThongBaoTask thongBaoTask;
	private String fromActivity = null;
	/**
	 * Accent-stripping table for LocDauVaKTDacBiet. Every character in row i (from 1) is replaced
	 * by character i-1 of row 0, so the last row of punctuation and the space all become '-'.
	 */
	private static String[] VietNamChar = { "aAeEoOuUiIdDyY-",
		"áàạảãâấầậẩẫăắằặẳẵ",
		"ÁÀẠẢÃÂẤẦẬẨẪĂẮẰẶẲẴ",
		"éèẹẻẽêếềệểễ",
		"ÉÈẸẺẼÊẾỀỆỂỄ",
		"óòọỏõôốồộổỗơớờợởỡ",
		"ÓÒỌỎÕÔỐỒỘỔỖƠỚỜỢỞỠ",
		"úùụủũưứừựửữ", "ÚÙỤỦŨƯỨỪỰỬỮ", "íìịỉĩ",
		"ÍÌỊỈĨ", "đ", "Đ", "ýỳỵỷỹ", "ÝỲỴỶỸ",
		"*<>?!%$#^&(){}[]`+_=;,.':|/\\\" " };
	private MyGalleryHorizontalAdapter_Online gallery_horizoltal;
	private MyGalleryAdapter_Online gallery_vertical;
	
	/**
	 * Keeps the thumbnail strip up while it is touched. A press cancels any pending auto-hide, and
	 * lifting the finger schedules a new one TIMEOUT ms later. It returns false so the gallery
	 * still gets the event for scrolling and item clicks.
	 */
	View.OnTouchListener touchCancel = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 switch (event.getAction()) {
	           case MotionEvent.ACTION_DOWN:
	               try {
						handler.removeCallbacks(runnable);
					} catch (Exception e) {
						e.printStackTrace();
					}
	               Log.d("TOUCH", "DOWN...");
	               break;
	           case MotionEvent.ACTION_UP:
	               Log.d("TOUCH", "UP...");
	               hideToolBar();
	               break;
	           case MotionEvent.ACTION_MOVE:
	               Log.d("TOUCH", "MOVE...");
	               break;
	           case MotionEvent.ACTION_CANCEL:
	               Log.d("TOUCH", "CANCEL...");
	               break;
	           case MotionEvent.ACTION_OUTSIDE:
	               Log.d("TOUCH", "OUTSIDE...");
	               break;
	           default:
	               break;
	       }
			return false;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The setup order matters. Views and screen metrics come first, then the pager limits, the
		// intent extras, the saved position and the image widths. The adapters come last, from
		// KhoiTaoTask, after the pages have arrived.
		setContentView(R.layout.layout_show_preview);
		myPager = (ViewPager) findViewById(R.id.myfivepanelpager);
		txtBookName = (TextView)findViewById(R.id.txtBookName);
		
		back = (ImageView)findViewById(R.id.btnShowClose);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		
		density = getResources().getDisplayMetrics().density;
		
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// Orientation is recomputed from the width and height through Cache, replacing the display
		// rotation read just above. ROTATION_0 and ROTATION_180 are then treated as portrait and
		// anything else as landscape.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		
		bottom_Thumb = (LinearLayout)findViewById(R.id.bottom_Thumb);
		myThumbGallery = (Gallery)findViewById(R.id.myThumbGalleryPreview);
		
		context = this;
		paint = new Paint();
		db = Database.getInstance(this);
		services = new WebServices(this);
		// This local shadows the int field scale; it only sets the maximum zoom of
		// ScaleImageViewPreview. Landscape keeps 1 offscreen item, and portrait keeps 3 for screen
		// type 2 or 2 otherwise. Zoom is 1.2 for types 1 and 2 and 1.4 otherwise.
		float scale;
		if(orientation == Surface.ROTATION_90  || orientation == Surface.ROTATION_270){
			if(sp.getInt("typeScreen", 0) == 2){
				myPager.setOffscreenPageLimit(1);
				scale = 1.2F;
			}else if(sp.getInt("typeScreen", 0) == 1){
				myPager.setOffscreenPageLimit(1);
				scale = 1.2F;
			}else {
				myPager.setOffscreenPageLimit(1);
				scale = 1.4F;
			}
		}else {
			if(sp.getInt("typeScreen", 0) == 2){
				myPager.setOffscreenPageLimit(3);
				scale = 1.2F;
			}else if(sp.getInt("typeScreen", 0) == 1){
				myPager.setOffscreenPageLimit(2);
				scale = 1.2F;
			}else {
				myPager.setOffscreenPageLimit(2);
				scale = 1.4F;
			}
		}
		ScaleImageViewPreview.setmMaxScale(scale);
		
		// With no "ANPHAM" extra, the ids stay 0 and the names stay null. The title then reads
		// "null | null", and the prompt and cover image are skipped later.
		Bundle b = getIntent().getExtras();
		if(b != null){
			fromActivity = b.getString("fromActivity");
			anpham = (AnPhamSapBao)b.getSerializable("ANPHAM");
			if(anpham != null){
				maAnPham = anpham.getMaAnPham();
				maLoaiAnPham = anpham.getMaLoaiAnPham();
				tenLoaiAnPham = anpham.getTenLoaiAnPham();
				tenAnPham = anpham.getTenAnPham();
				pagePreview = anpham.getPreviewPageCount();
				isSaleOnline = anpham.getSaleOnline();
			}
			txtBookName.setText(tenLoaiAnPham + " | " + tenAnPham);
		}
		
		// The saved index belongs to the layout before the rotation, so it is translated to the
		// new one. For portrait, spread n becomes page 2n-1 (spread 2 becomes page 3) and spread 0
		// stays 0. For landscape, the page index is halved and rounded up, so page 3 becomes
		// spread 2, page 4 becomes 2, and 0 stays 0.
		if(savedInstanceState != null){
			vitri = savedInstanceState.getInt("vitri");
			Log.d("vitri nhan",""+vitri);
			
			if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180){
				if(vitri != 0){
					vitri = 2* vitri -1;
				}
			}else{
				int phanNguyen = vitri/2;
				int phanDu = vitri%2;
				if(phanDu == 0){
					vitri = phanNguyen;
				}else {
					vitri = phanNguyen +1;
				}
			}
			Log.d("oncreate",""+vitri);
		}
		// Portrait gives one page the full width. Landscape splits the width between two
		// side-by-side pages and sizes the cover image from the screen height instead of the
		// width.
		if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180){
			widthImage = widthScreen;
			if(sp.getInt("typeScreen", 0) == 2){
				widthImageThongBao = widthScreen / 8;
			} else {
				widthImageThongBao = widthScreen / 4;
			}
		}else {
			widthImage = widthScreen / 2;
			if(sp.getInt("typeScreen", 0) == 2){
				widthImageThongBao = heightScreen / 8;
			} else {
				widthImageThongBao = heightScreen / 4;
			}
		}
		// Non-null only when the activity is being recreated after a configuration change.
		// KhoiTaoTask then reuses its retained page list instead of calling the web service again.
		obj = (ObjectSave)getLastNonConfigurationInstance();
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnFooterShare = (Button)findViewById(R.id.btnFooterShare);
		// The share button starts hidden, and nothing in this class makes it visible. Its listener
		// builds a publication link from the category id, the publication id and the category name
		// with accents stripped, and offers it through a chooser.
		btnFooterShare.setVisibility(View.INVISIBLE);
		btnFooterShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String link = "http://newsstand.example/Publication/";
				link = link + maLoaiAnPham + "/"+ maAnPham +"/"+LocDauVaKTDacBiet(tenLoaiAnPham)+".aspx";

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,""+link);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "NEWSSTAND");
				startActivity(Intent.createChooser(shareIntent, "Chia se\u0309..."));
			}
		});
		
		// btnShowText exists only for screen type 2, so every later use checks it for null.
		if(sp.getInt("typeScreen", 0) == 2){
			btnShowText = (Button)findViewById(R.id.btnShowText);
		
		}
		btnFooterText = (Button)findViewById(R.id.btnFooterText);
		
		//khoi tao gia tri cho show text
		if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180)
			showButtonText_Horizoltal();
		else showButtonText_Verticle();
		
		// Screen types other than 2 get previous/next buttons and a page label. Each button moves
		// one item from the current one with animation, ending any fake drag first so
		// setCurrentItem is not fighting it.
		if(sp.getInt("typeScreen", 0) != 2){
			btnPrevious = (Button)findViewById(R.id.btnPrevious);
			txtPageNo = (TextView)findViewById(R.id.textPage);
			btnNext = (Button)findViewById(R.id.btnNext);
			
			btnPrevious.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					vitri = myPager.getCurrentItem();
					vitri = vitri - 1;
					try {
						if(myPager.ismFakeDragging()){
							myPager.endFakeDrag();
						}
						myPager.setCurrentItem(vitri,true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vitri = myPager.getCurrentItem();
					vitri = vitri + 1;
					try {
						if(myPager.ismFakeDragging()){
							myPager.endFakeDrag();
						}
						myPager.setCurrentItem(vitri,true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Runs on each page change. It refreshes the text buttons and the page label and keeps the
		// gallery selection in step with the pager.
		listener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				//cho ai mui hiện thì đã đến preview động thời gọi hàm mời mua
				if(position == (myPager.getAdapter().getCount()-1)){
					// Reaching the last item shows the purchase prompt. It happens again each time
					// the last item is selected, because a new ShowThongBaoTask is created every
					// time.
					thongBaoMua();
				}
				// In landscape the label shows the 1-based page numbers in the spread. With 6
				// pages, item 0 shows "1/6", item 1 shows "2-3/6" and the last item, 3, shows
				// "6/6". With an odd count every item after 0 is a full pair, so 5 pages give
				// "2-3/5" and "4-5/5".
				if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180){//ngang or lat
					showButtonText_Horizoltal();
					if(sp.getInt("typeScreen", 0) != 2 && txtPageNo != null){	
						if(size % 2 == 0){
							if(position == 0){
								txtPageNo.setText((position + 1)+"/" + size);
							} else if(position == adapter_horizoltal.getCount()-1){
								txtPageNo.setText((position * 2)+"/" + size);
							}else {
								txtPageNo.setText((position * 2)+"-"+ (position * 2 + 1)+"/" + size);
							}
						}else {
							if(position == 0){
								txtPageNo.setText((position + 1)+"/" + size);
							}else {
								txtPageNo.setText((position * 2)+"-"+ (position * 2 + 1)+"/" + size);
							}
						}
					}
				}else{//dọc or ngược
					if(sp.getInt("typeScreen", 0) != 2){
						txtPageNo.setText(position + 1+"/" + size);
					}
					showButtonText_Verticle();
				}
				//gallery
				if(bottom_Thumb.getVisibility() == View.VISIBLE){
					// The empty background work only defers setSelection to a later main-thread
					// callback, after the page change has been handled.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							try {
								myThumbGallery.setSelection(position);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.execute();
				}
				Log.i("scroll", "selected "+position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		};
		
		myPager.setOnPageChangeListener(listener);
		header = (LinearLayout)findViewById(R.id.top_header);
		footer = (LinearLayout) findViewById(R.id.bottom_footer);
		
		task = new KhoiTaoTask();
		task.execute();
		
	}
	
	/**
	 * Each call creates a new ShowThongBaoTask, which builds a fresh dialog and replaces the alert
	 * field.
	 */
	private void thongBaoMua() {
		thongBaoTask = new ShowThongBaoTask();
		thongBaoTask.execute();
	}

	/**
	 * Sends the user to LoginActivity with ACTION_LOGIN 2, the OrderActivity name as origin and
	 * the publication id. The preview is then finished, so returning does not land back here.
	 */
	private void requestLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("fromActivity", OrderActivity.class.getSimpleName());
		intent.putExtra("ACTION_LOGIN", 2);//login xong sẽ order
		intent.putExtra("MAANPHAM", maAnPham);
		startActivity(intent);
		finish();
	}

	/**
	 * Applies the VietNamChar table one replacement at a time over the whole string. For example,
	 * "Tạp chí" becomes "Tap-chi": 'ạ' maps to 'a', the space to '-' and 'í' to 'i'.
	 */
	public static String LocDauVaKTDacBiet(String str) {
		for (int i = 1; i < VietNamChar.length; i++) {
			for (int j = 0; j < VietNamChar[i].length(); j++) {
				str = str.replace(VietNamChar[i].charAt(j), VietNamChar[0].charAt(i - 1));
			}
		}
		return str;
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(myPager != null){
			// Saves the current pager item, which is a page index in portrait or a spread index in
			// landscape. onCreate converts it for the new layout.
			outState.putInt("vitri",myPager.getCurrentItem());
			Log.d("saveinstancestate",myPager.getCurrentItem()+"/"+myPager.getChildCount());
		}
	}
	
	
	private ViewPager.OnPageChangeListener listener;
	
	/**
	 * đối tượng lưu
	 */
	private class ObjectSave{
		private MyPagerAdapter_Vertical adapter_vertical;
		private MyPagerAdapter_Horizoltal adapter_horizoltal;
		private ArrayList<Page> arrayPage;
		
		
		public MyPagerAdapter_Vertical getAdapter_vertical() {
			return adapter_vertical;
		}
		public void setAdapter_vertical(MyPagerAdapter_Vertical adapter_vertical) {
			this.adapter_vertical = adapter_vertical;
		}
		public MyPagerAdapter_Horizoltal getAdapter_horizoltal() {
			return adapter_horizoltal;
		}
		public void setAdapter_horizoltal(MyPagerAdapter_Horizoltal adapter_horizoltal) {
			this.adapter_horizoltal = adapter_horizoltal;
		}
		public ArrayList<Page> getArrayPage() {
			return arrayPage;
		}
		public void setArrayPage(ArrayList<Page> arrayPage) {
			this.arrayPage = arrayPage;
		}
		
		
	}
	@Override
	public ObjectSave onRetainNonConfigurationInstance() {
		ObjectSave obj = new ObjectSave();
		obj.setArrayPage(arrayPage);
		return obj;
	}
	
	/**
	* Dùng PagerAdapter định vị vị trí hiển thị trên viewPager, tải ảnh của trang
	* và dùng setImageBitmap để đưa dữ liệu vào ScaleImageViewPreview.
	*/
	public class MyPagerAdapter_Vertical extends PagerAdapter{
		private SetImageTask task_vert;
		public MyPagerAdapter_Vertical() {
		}

		@Override
		public int getCount() {
			return arrayPage.size();
		}

		@Override
		public void startUpdate(View collection) {
			
		}

		/**
		 * Inflates a fresh item view, starts an asynchronous download for the page at this
		 * position and adds the view at child index 0. The image field is overwritten by each
		 * call, so it only refers to the most recently created view.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			View view = collection;
			try {
				view = inflater.inflate(R.layout.layout_show_item_preview, null);
				image = (ScaleImageViewPreview) view.findViewById(R.id.imageShowPreview);
				Page p = arrayPage.get(position);
				task_vert = new SetImageTask(image);
				task_vert.execute(p);
				((ViewPager) collection).addView(view, 0);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewPager) collection).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {		
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no adapter state across saves; position restore is handled
			// through "vitri" instead.
			return null;
		}
		
	}
	
	/**
	 * tải danh sách trang preview và ảnh thông báo
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(PreViewActivity.this, "", "");
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(checkInternetConnection()){
				// Always requests 5 preview pages, whatever count the intent extras held.
				pagePreview = 5;
				if(obj != null) arrayPage = obj.getArrayPage();
				else arrayPage = services.khoiTaoArrayPagePreView(maAnPham, pagePreview,sp.getInt("userID", 0));
				if(anpham != null){
					// The cover bitmap is fetched here so the purchase prompt can usually show it
					// without another download.
					bitmapTB = getBitmapThongBao(anpham.getHinhDaiDien(), widthImageThongBao);
				}
				size = arrayPage.size();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180){
			    adapter_horizoltal = new MyPagerAdapter_Horizoltal();
			}else{
			    adapter_vertical = new MyPagerAdapter_Vertical();		
			}
			if(myPager != null){
				if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180)
					myPager.setAdapter(adapter_horizoltal);
				else 
				    myPager.setAdapter(adapter_vertical);
				myPager.setCurrentItem(vitri);
			}
			
			if(txtPageNo != null) 
				txtPageNo.setText( (vitri + 1 ) + "/" + size);
			
			// The thumbnail gallery is only set up for screen types 1 and 2; type 0 leaves it
			// without an adapter.
			if(sp.getInt("typeScreen", 0) != 0){
				//gallery
				if(arrayPage.size() > 0){
					if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180){
						try {
				    		gallery_horizoltal = new MyGalleryHorizontalAdapter_Online(PreViewActivity.this, arrayPage);
				    		if(myThumbGallery != null) 
				    			myThumbGallery.setAdapter(gallery_horizoltal);
						} catch(Exception e){
						     e.printStackTrace();
						}
					}else{
						try {
				    		gallery_vertical = new MyGalleryAdapter_Online(PreViewActivity.this, arrayPage);
				    		myThumbGallery.setAdapter(gallery_vertical);
						} catch(Exception e){
						     e.printStackTrace();
						}
					}
				}
				if(myThumbGallery != null){
			    
					if(orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180) {
						// Landscape thumbnails get 10 dp between items and portrait ones none;
						// density converts dp to pixels.
						int spacing = (int) (10 * density);
						myThumbGallery.setSpacing(spacing);
					} else {
						int spacing = (int) (0 * density);
						myThumbGallery.setSpacing(spacing);
					}
					// Tapping a thumbnail jumps the pager to the same index. The gallery adapters
					// are built from arrayPage, so their positions are treated as pager positions.
					myThumbGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
							try {
								if(myPager.ismFakeDragging()){
									myPager.endFakeDrag();
								}
								myPager.setCurrentItem(position, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					myThumbGallery.setOnTouchListener(touchCancel);
				}
			}
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
	}
	
	
	/**
	 * Purchase prompt. onPreExecute builds the dialog and wires its buttons on the main thread,
	 * doInBackground gets the cover image, and onPostExecute shows the dialog.
	 */
	private class ShowThongBaoTask extends AsyncTask<Void, Void, Bitmap>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			alert = new Dialog(PreViewActivity.this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			alert.setContentView(R.layout.layout_explore_thongbao);
			alert.setTitle("Thông báo");
			
			linearTB = (LinearLayout)alert.findViewById(R.id.linearExploreTB);
			txtThongBao = (TextView)alert.findViewById(R.id.txtThongBao);
			imageTB = (ImageView)alert.findViewById(R.id.imageExploreTB);
			txtTenAnPham = (TextView)alert.findViewById(R.id.tenAnPhamExploreText);
			txtKyPhatHanh = (TextView)alert.findViewById(R.id.kyPhatHanhExploreText);
			btnMuaNgay = (Button)alert.findViewById(R.id.btnMuaNgay);
			btnThemVaoThuVien = (Button)alert.findViewById(R.id.btnThemVaoThuVien);
			btnCancel= (Button)alert.findViewById(R.id.btnCancel);
			// The overlay background is drawn at alpha 150 of 255, so the preview stays partly
			// visible behind it.
			linearTB.getBackground().setAlpha(150);
			txtThongBao.setText(getResources().getString(R.string.banDangXemPreview));
			if(anpham !=null){
				txtTenAnPham.setText(anpham.getTenLoaiAnPham());
				txtKyPhatHanh.setText(anpham.getTenAnPham());
				
			}
			//ẩn nút mua hoặc nút thêm vào thư viện tùy ấn phẩm có bán online hay không
			if(isSaleOnline == 0){
				btnMuaNgay.setVisibility(View.GONE);
				btnThemVaoThuVien.setVisibility(View.VISIBLE);
			}else if(isSaleOnline == 1){
				btnMuaNgay.setVisibility(View.VISIBLE);
				btnThemVaoThuVien.setVisibility(View.GONE);
			}
			
			btnMuaNgay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A logged-in user is simply returned to the previous screen. Anyone else goes
					// to login with an order to follow.
					if(sp.getBoolean("isLogin", false))
						finish();
					else requestLogin();
				}
			});
			
			btnThemVaoThuVien.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logged in, the user opens OrderActivity for this publication and both the
					// prompt and the preview close; otherwise login is requested.
					if(sp.getBoolean("isLogin", false)){
						Intent intent = new Intent(PreViewActivity.this, OrderActivity.class);
						intent.putExtra("MAANPHAM", anpham.getMaAnPham());
						startActivity(intent);
						alert.cancel();
						finish();
					} else requestLogin();
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.cancel();
				}
			});
		}
		@Override
		protected Bitmap doInBackground(Void... params) {
			// Reuses the cover image from KhoiTaoTask and downloads it again only when that failed
			// and a connection is present. The result can still be null, and the dialog is shown
			// without an image in that case.
			if(bitmapTB == null && anpham != null){
				if(MyUtils.checkInternetConnection(PreViewActivity.context))
					bitmapTB = getBitmapThongBao(anpham.getHinhDaiDien(), widthImageThongBao);
			}
			return bitmapTB;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(result != null) imageTB.setImageBitmap(result);
			if(alert != null){
				try {
					alert.show();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Tải ảnh của trang theo url và đưa vào ScaleImageViewPreview
	 * trong onPostExecute.
	 */
	private  class SetImageTask extends AsyncTask<Page, Void, Bitmap>{
		/**
		 * Weak reference so a pending download does not keep a discarded page view alive.
		 */
		private final WeakReference<ScaleImageViewPreview> reference;
		public SetImageTask(ScaleImageViewPreview image){
			reference = new WeakReference<ScaleImageViewPreview>(image);
		}
		
		@Override
	    protected Bitmap doInBackground(Page... params) {
		    // getBitmap returns null on any failure, so the loop tries up to 10 times. It stops at
		    // the first bitmap or when the task is cancelled.
		    Bitmap b = null;
		    //dowload_count phục vụ cho viêc cố gắng tải về lai k lầ khi bị lỗi
			for(int dowload_count = 0;dowload_count < 10;
				                                                 dowload_count++){
				if(isCancelled()) break;
		    	b = getBitmap(params[0]);
		    	if(b != null) break;
		    }
		    return b;
	    }

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The bitmap is applied only if the task was not cancelled, the view still exists and
			// the download succeeded; otherwise the item keeps its empty image.
			if(!isCancelled() && reference != null){
				ScaleImageViewPreview image = reference.get();
				if(image != null){
					if(result != null){
						image.setImageBitmap(result);
					}
				}
			}
		}
	}
	
	/**
	* Dùng PagerAdapter định vị vị trí hiển thị trên viewPager, ghép ảnh hai trang
	* và dùng setImageBitmap để đưa dữ liệu vào ScaleImageViewPreview.
	*/
	public class MyPagerAdapter_Horizoltal extends PagerAdapter{
			
		public MyPagerAdapter_Horizoltal() {
			
		}
	
		@Override
		public int getCount() {
			// Page count divided by 2 plus 1, or 0 for no pages. 6 pages give 4 items (0; 1-2;
			// 3-4; 5) and 5 pages give 3 (0; 1-2; 3-4).
			return arrayPage.size()>0?arrayPage.size()/2 + 1:0;
		}
		
		@Override
		public void startUpdate(View collection) {
			
		}
	
		@Override
		public Object instantiateItem(View collection, int position) {
			View view = collection;
			try {
				view = inflater.inflate(R.layout.layout_show_item_preview, null);
				image = (ScaleImageViewPreview) view.findViewById(R.id.imageShowPreview);
				Log.d("MyTag","position="+position);
				// The image is built asynchronously by combineImages through SetImageTask_Ngang;
				// the view is added before it arrives.
				setImageNgang(position,image);
				
				((ViewPager) collection).addView(view, 0);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	
		@Override
		public void destroyItem(View collection, int position, Object object) {
			((ViewPager) collection).removeView((View) object);
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {		
			return view == object;
		}
	
		@Override
		public void finishUpdate(View container) {
			
		}
	
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
	
		@Override
		public Parcelable saveState() {
			return null;
		}
		
	}
	/**
	 * Builds one landscape spread as a bitmap twice the width of a single page, in RGB_565. It
	 * returns null if any needed page fails to download or memory runs out. Source bitmaps are
	 * recycled once drawn. Runs on a background thread and blocks on network calls.
	 */
	public Bitmap combineImages(int position) {
		Bitmap result = null;
		Bitmap image1 = null, image2 = null;
		try {
			int w, h;
			Page p = arrayPage.get(position);
			// The first item puts page 0 on the right half and fills the left half with black.
			if(position == 0){//bắt đầu
				//lấy dữ lieu và đưa vào bitmap
				image1 = getBitmap(p);
				if(image1 != null){
					w = (image1.getWidth()) * 2;
					h = image1.getHeight();
					result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
					Canvas comboImage = new Canvas(result);
					//hiển thị nó lên
					Rect rect = new Rect(0, 0, image1.getWidth(), image1.getHeight());
					paint.setColor(Color.BLACK);
					comboImage.drawRect(rect, paint);
					comboImage.drawBitmap(image1, image1.getWidth(), 0f, null);
					image1.recycle();
				}
			} else if(position == (arrayPage.size() / 2) && (arrayPage.size() % 2 == 0)){//pos cuối cùng
				//lấy dữ lieu và đưa vào bitmap
				p = arrayPage.get(arrayPage.size() - 1);
				image1 = getBitmap(p);
				if(image1 != null){
					w = (image1.getWidth()) * 2;
					h = image1.getHeight();
					result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
					Canvas comboImage = new Canvas(result);
					//hiển thị nó lên
					comboImage.drawBitmap(image1, 0f, 0f, null);
					Rect rect = new Rect(image1.getWidth(),0, image1.getWidth() *2, image1.getHeight());
					paint.setColor(Color.BLACK);
					comboImage.drawRect(rect, paint);
					image1.recycle();
				}
			}else {
				Log.d("mytag", "phuong....giua=== " +position);
				// A middle item p shows pages 2p-1 and 2p. Item 1 shows pages 1 and 2, and item 2
				// of 5 pages shows 3 and 4. The canvas size comes from the left page, and the
				// right page is drawn from x = w/2.
				p = arrayPage.get(position * 2 - 1);
				image1 = getBitmap(p);
				//lấy dữ lieu và đưa vào bitmap
				if(image1 != null){
					w = (image1.getWidth()) * 2;
					h = image1.getHeight();
					result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
					Canvas comboImage = new Canvas(result);
					//hiển thị nó lên
					comboImage.drawBitmap(image1, 0f, 0f, null);
					image1.recycle();

					p = arrayPage.get(position * 2);
					image2 = getBitmap(p);
					if(image2 != null){
						comboImage.drawBitmap(image2, w/2, 0f, null);
						image2.recycle();
					}else result = null;
				}else result = null;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// On OutOfMemoryError a garbage collection is requested and null is returned; the item
			// then stays blank.
			Runtime.getRuntime().gc();
			result = null;
		}
		return result;
	}
	
	
	private class SetImageTask_Ngang extends AsyncTask<Integer, Void, Bitmap>{
		/**
		 * position is recorded but not read; the weak reference plays the same role as in
		 * SetImageTask.
		 */
		private final WeakReference<ScaleImageViewPreview> reference;
		private int position = 0;
		public SetImageTask_Ngang(ScaleImageViewPreview image){
			reference = new WeakReference<ScaleImageViewPreview>(image);
		}
		
		@Override
	    protected Bitmap doInBackground(Integer... params) {
		    position = params[0];
		    Bitmap b = null;
			// Exceptions other than OutOfMemoryError get one retry after a garbage collection
			// request; combineImages already turns OutOfMemoryError into null.
			try{
		        if(!isCancelled()) b = combineImages(params[0]);
			} catch(Exception e){
				Runtime.getRuntime().gc();
				e.printStackTrace();
				if(!isCancelled()) b = combineImages(params[0]);
			}
		    return b;
	    }

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if(!isCancelled() && reference != null){
				ScaleImageViewPreview image = reference.get();
				if(image != null){
					if(result != null){
						image.setImageBitmap(result);
					}
				}
			}
		}
	}
	
	/**
	 *插入预览图像。
	 * @param position
	 * @param image
	 */
	private synchronized void setImageNgang(final int position,final ScaleImageViewPreview image) {
			 task_horizoltal = new SetImageTask_Ngang(image);
			 task_horizoltal.execute(position);
	}
	
	
	/**
	 * Downloads a page image from its full URL, with backslashes turned into slashes, and decodes
	 * it downsampled to RGB_565. It returns null for a null page or on any exception or
	 * OutOfMemoryError.
	 */
	private Bitmap getBitmap(Page p) {
		URL url;
		InputStream is;

		Bitmap bitmap = null;

		if (p != null) {
			String urlStr = p.getFullUrl();

			try {
				url = new URL((urlStr.replace("\\", "/")));
				HttpEntity entity;
				HttpGet httpRequest = null;
				try {	
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				 
				
				HttpClient httpclient = new DefaultHttpClient();	
				
				HttpResponse response = httpclient.execute(httpRequest);					
				entity = response.getEntity();
				
				// Buffering the entity lets its content be read twice, once for the bounds pass
				// and once for the real decode.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				is = bufHttpEntity.getContent();
				final BitmapFactory.Options o = new BitmapFactory.Options();
				
				// Sizing pass only while the cached factor is 1. The target is widthImage times
				// the max zoom, with the height following the image's aspect ratio. For example,
				// with a 600 px target and a 1200x1800 image: r = 1.5 and the target height is
				// 900. The width is smaller, so scale = round(1200/600) = 2. The pixel check gives
				// 2,160,000/4 = 540,000, which is within the 1,080,000 cap, so 2 stays.
				if (scale == 1) {
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, o);
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
									
					final float r = (float)height_tmp/width_tmp;
					int reqWidth = (int) (widthImage * ScaleImageViewPreview.MAX_SCALE);
					int reqHeight = (int) (reqWidth * r );
					
					if (height_tmp > reqHeight || width_tmp > reqWidth) {		        
				        if (width_tmp > height_tmp) {		
				        	scale = Math.round((float) height_tmp / reqHeight);	            
				        } else {
				        	scale = Math.round((float) width_tmp / reqWidth);	            
				        }
				        
				        final float totalPixels = width_tmp * height_tmp;     
				        final float totalReqPixelsCap = reqWidth * reqHeight * 2;     
				        // Raises the factor until the decoded pixel count is at most twice the
				        // requested area, limiting memory for very large pages.
				        while (totalPixels / (scale * scale) > totalReqPixelsCap) {         
				        	scale++;     
				        }	
					}			
					is.close();
					is = bufHttpEntity.getContent();
				}					
				   o.inJustDecodeBounds = false;
				   o.inDither = false;
				   // The cached scale field is used here, so pages decoded after the first share
				   // its factor whatever their own size.
				   o.inSampleSize = scale;
				   o.inScaled = false;
				   o.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeStream(is, null, o);
					is.close();					
					
				} 
			 catch (OutOfMemoryError e) {		
					e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}catch (Exception e) {				
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	
	/**
	 * Downloads the cover image for the purchase prompt at widthThongBao pixels wide. It returns
	 * null for an empty URL or on any failure.
	 */
	private Bitmap getBitmapThongBao(final String urlStr,int widthThongBao) {
		URL url;
		InputStream is;
		Bitmap bitmap = null;

		if (!urlStr.equals("")) {
			try {
				url = new URL((urlStr.replace("\\", "/")));

				HttpEntity entity;
				HttpGet httpRequest = null;
				try {	
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				HttpClient httpclient = new DefaultHttpClient();		
				HttpResponse response = httpclient.execute(httpRequest);
				entity = response.getEntity();
				
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				is = bufHttpEntity.getContent();
				final BitmapFactory.Options o = new BitmapFactory.Options();
				
					// Measures the image first, then picks a sample size. For a width of 120 and a
					// 400x600 cover: the target height is 180, and the width is smaller, so scale
					// = round(400/120) = 3. The pixel check gives 240,000/9 = 26,666, well within
					// the 43,200 cap, so 3 stays.
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, o);
					
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					float r = (float)height_tmp/width_tmp;
					int reqWidth = widthThongBao;
					int reqHeight = (int) (reqWidth * r );
					
					if (height_tmp > reqHeight || width_tmp > reqWidth) {		        
				        if (width_tmp > height_tmp) {		
				        	scale = Math.round((float) height_tmp / reqHeight);	            
				        } else {
				        	scale = Math.round((float) width_tmp / reqWidth);	            
				        }
				        
				        final float totalPixels = width_tmp * height_tmp;     
				        final float totalReqPixelsCap = reqWidth * reqHeight * 2;     
				        while (totalPixels / (scale * scale) > totalReqPixelsCap) {         
				        	scale++;     
				        }	
					}					
				   BitmapFactory.Options o2 = new BitmapFactory.Options();
				   o2.inJustDecodeBounds = false;
				   o2.inDither = false;
				   o2.inSampleSize = scale;
				   o2.inScaled = false;
				   o2.inPreferredConfig = Bitmap.Config.RGB_565;
					// The first stream was consumed by the bounds pass, so a fresh stream from the
					// buffered entity is opened for the real decode.
					is.close();
					
					is = bufHttpEntity.getContent();
					bitmap = BitmapFactory.decodeStream(is, null, o2);
					is.close();
					
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
			}catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}catch (Exception e) {			
				e.printStackTrace();
			}
		
		}
		return bitmap;
	}

	
	private Handler handler = new Handler();
	/**
	 * Auto-hide action for the thumbnail strip, scheduled by hideToolBar and cancelled on
	 * touch-down and by the menu key.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if(bottom_Thumb.getVisibility() == View.VISIBLE){
				bottom_Thumb.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
				bottom_Thumb.setVisibility(View.INVISIBLE);
			}
		}
	};

	
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(context);
	}
	
	/**
	 * Portrait version: shows the text buttons only when the current page has related articles.
	 * With one article, a tap opens it directly with its content. With several, they are copied
	 * into the shared Cache list and ListTextActivity opens. The listeners are rebuilt on each
	 * page change.
	 */
	private void showButtonText_Verticle(){
		if(arrayPage.size()<=0){
		 	 btnFooterText.setVisibility(View.INVISIBLE);
		 	 if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
		}else {//có
			p = null;
			// This assumes the pager's current item is a page index, which holds only with the
			// portrait adapter.
			p = arrayPage.get(myPager.getCurrentItem());
			final Articles[] articles = p.getBaiVietLienQuan();
			if(articles != null && articles.length>0){//pager có 1 hay nhìu text
				if(btnShowText != null) {
					btnShowText.setVisibility(View.VISIBLE);
					btnShowText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(articles.length == 1){//nếu có 1 text
								Intent intent = new Intent(PreViewActivity.this,NewViewTextForSwipeActivity.class);
								intent.putExtra("noidung", p.getBaiVietLienQuan()[0].getNoiDung());
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}else{//nhìu hơn 1 text
								// Cache's list is reused as shared storage: it is cleared and
								// refilled with this page's articles before ListTextActivity
								// opens.
								ArrayList<Articles> listArticles = Cache.getListArticles();
								if(listArticles.size()>0){
									listArticles.clear();
								}
								for (int i = 0; i < articles.length; i++) {
									listArticles.add(articles[i]);
								}
								Cache.setListArticles(listArticles);			
								Intent intent = new Intent(PreViewActivity.this,ListTextActivity.class);
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}
						}
					});
				}
				btnFooterText.setVisibility(View.VISIBLE);
				btnFooterText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(articles.length == 1){//nếu có 1 text
							Intent intent = new Intent(PreViewActivity.this,NewViewTextForSwipeActivity.class);
							intent.putExtra("noidung", p.getBaiVietLienQuan()[0].getNoiDung());
							intent.putExtra("tenAnPham", tenAnPham);
							startActivity(intent);
						}else{//nhìu hơn 1 text
							ArrayList<Articles> listArticles = Cache.getListArticles();
							if(listArticles.size()>0){
								listArticles.clear();
							}
							for (int i = 0; i < articles.length; i++) {
								listArticles.add(articles[i]);
							}
							Cache.setListArticles(listArticles);			
							Intent intent = new Intent(PreViewActivity.this,ListTextActivity.class);
							intent.putExtra("tenAnPham", tenAnPham);
							startActivity(intent);
						}
					}
				});
			}else{//pager ko có text nào
				btnFooterText.setVisibility(View.INVISIBLE);
				if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Landscape version: collects the related articles from every page in the current spread,
	 * using the same index rule as combineImages. It shows the text buttons when any exist, with
	 * one article opening directly and several going through the Cache list. Each call builds a
	 * new list, which the new listeners capture.
	 */
	private void showButtonText_Horizoltal(){
			p = null;
			p1 = null;
			p2 = null;
			final ArrayList<Articles> listArticles =new ArrayList<Articles>();
			int position = myPager.getCurrentItem();
			if(arrayPage.size()>0){//nếu vẫn còn pager
				if(arrayPage.size()%2 == 0){//tổng số page chẵn
					if(position == 0){
						p = arrayPage.get(position);
						if(p != null && p.getBaiVietLienQuan() != null && p.getBaiVietLienQuan().length>0){//nếu có bài viết liên quan
							if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
							btnFooterText.setVisibility(View.VISIBLE);
							for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
								listArticles.add(p.getBaiVietLienQuan()[i]);
							}
						}else {//nếu không có bài viết liên quan
							if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
							btnFooterText.setVisibility(View.INVISIBLE);
						}
					}else if(position == (myPager.getAdapter().getCount()-1)){
						p = arrayPage.get(arrayPage.size()-1);
						if(p != null && p.getBaiVietLienQuan() != null && p.getBaiVietLienQuan().length>0){//nếu có bài viết liên quan
							if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
							btnFooterText.setVisibility(View.VISIBLE);
							for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
								listArticles.add(p.getBaiVietLienQuan()[i]);
							}
						}else {//nếu không có bài viết liên quan
							if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
							btnFooterText.setVisibility(View.INVISIBLE);
						}
					}else{
						// A middle spread p covers pages 2p-1 and 2p, and their articles are
						// merged in that order.
						p1 = arrayPage.get(position * 2 - 1);
						p2 = arrayPage.get(position * 2);
						if(p1 != null && p1.getBaiVietLienQuan() != null  && p1.getBaiVietLienQuan().length>0){
							for (int i = 0; i < p1.getBaiVietLienQuan().length; i++) {
								listArticles.add(p1.getBaiVietLienQuan()[i]);
							}
						}
						if(p2 != null && p2.getBaiVietLienQuan() != null  && p2.getBaiVietLienQuan().length>0){
							for (int i = 0; i < p2.getBaiVietLienQuan().length; i++) {
								listArticles.add(p2.getBaiVietLienQuan()[i]);
							}
						}
						if(listArticles.size()>0){
							if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
							btnFooterText.setVisibility(View.VISIBLE);
						}else{
							if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
							btnFooterText.setVisibility(View.INVISIBLE);
						}
					}
				}else {//tổng số page lẽ
					if(position == 0){
						p = arrayPage.get(position);
						if(p != null && p.getBaiVietLienQuan() != null && p.getBaiVietLienQuan().length>0){//nếu có bài viết liên quan
							if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
							btnFooterText.setVisibility(View.VISIBLE);
							for (int i = 0; i < p.getBaiVietLienQuan().length; i++) {
								listArticles.add(p.getBaiVietLienQuan()[i]);
							}
						}else {//nếu không có bài viết liên quan
							if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
							btnFooterText.setVisibility(View.INVISIBLE);
						}
					}else{
						p1 = arrayPage.get(position * 2 - 1);
						p2 = arrayPage.get(position * 2);
						if(p1 != null && p1.getBaiVietLienQuan() != null  && p1.getBaiVietLienQuan().length>0){
							for (int i = 0; i < p1.getBaiVietLienQuan().length; i++) {
								listArticles.add(p1.getBaiVietLienQuan()[i]);
							}
						}
						if(p2 != null && p2.getBaiVietLienQuan() != null  && p2.getBaiVietLienQuan().length>0){
							for (int i = 0; i < p2.getBaiVietLienQuan().length; i++) {
								listArticles.add(p2.getBaiVietLienQuan()[i]);
							}
						}
						if(listArticles.size()>0){
							if(btnShowText != null) btnShowText.setVisibility(View.VISIBLE);
							btnFooterText.setVisibility(View.VISIBLE);
						}else{
							if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
							btnFooterText.setVisibility(View.INVISIBLE);
						}
					}
				}
				if(btnShowText != null){
					btnShowText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(listArticles.size() == 1){
								Intent intent = new Intent(PreViewActivity.this,NewViewTextForSwipeActivity.class);
								intent.putExtra("noidung", listArticles.get(0).getNoiDung());
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}else if(listArticles.size() > 1)
							{
								Cache.setListArticles(listArticles);
								Intent intent = new Intent(PreViewActivity.this,ListTextActivity.class);
								intent.putExtra("tenAnPham", tenAnPham);
								startActivity(intent);
							}
						}
					});
				}
				btnFooterText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listArticles.size() == 1){
							Intent intent = new Intent(PreViewActivity.this,NewViewTextForSwipeActivity.class);
							intent.putExtra("noidung", listArticles.get(0).getNoiDung());
							intent.putExtra("tenAnPham", tenAnPham);
							startActivity(intent);
						}else if(listArticles.size() > 1)
						{
							Cache.setListArticles(listArticles);
							Intent intent = new Intent(PreViewActivity.this,ListTextActivity.class);
							intent.putExtra("tenAnPham", tenAnPham);
							startActivity(intent);
						}
					}
				});
			}else{//ko còn pager nào
			 	 btnFooterText.setVisibility(View.INVISIBLE);
			 	 if(btnShowText != null) btnShowText.setVisibility(View.INVISIBLE);
			}
	}
	
	/**
	 * Schedules the thumbnail strip to hide TIMEOUT ms from now. Callers cancel any earlier post
	 * first, so repeated calls do not stack hide actions.
	 */
	private void hideToolBar(){
		try {
			handler.postDelayed(runnable,TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// For screen types other than 2, the menu key toggles the thumbnail strip and hides the
		// header and footer if they were shown. Showing the strip selects the current item and
		// starts the auto-hide timer. The key is consumed; every other key goes to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_MENU && sp.getInt("typeScreen", 0) != 2){
			try {
				handler.removeCallbacks(runnable);//delay trong runnable sẽ bị xoá
				//ẩn header và footer
				if(isShowHeaderFooter){
					isShowHeaderFooter = !isShowHeaderFooter ;
					header.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
					header.setVisibility(View.INVISIBLE);
					if(footer != null){
						footer.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
						footer.setVisibility(View.INVISIBLE);
					}
				}
				
				if(bottom_Thumb.getVisibility() == View.VISIBLE){
					bottom_Thumb.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_toolbar));
					bottom_Thumb.setVisibility(View.INVISIBLE);
				}else {
					bottom_Thumb.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_toolbar));
					bottom_Thumb.setVisibility(View.VISIBLE);
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							try {
								myThumbGallery.setSelection((myPager.getCurrentItem()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.execute();
					hideToolBar();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private BroadcastReceiver receiverFinish = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Unregistering the previous receiver first keeps repeated resumes from leaving several
		// registrations behind.
		if(receiverFinish != null){
			unregisterReceiver(receiverFinish);
		}
		
		receiverFinish = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver is registered for both actions, but only a broadcast whose action
				// is "finish.preview" closes this screen.
				if(intent.getAction().equals("finish.preview")){
					finish();
				}
			}
		};
		registerReceiver(receiverFinish, new IntentFilter("finish.shop"));
		registerReceiver(receiverFinish, new IntentFilter("finish.preview"));
		
	}
	@Override
	protected void onDestroy() {
		// Teardown releases the receiver and dialogs, clears the static pager and gallery
		// references, and cancels the unfinished load task and the latest spread task. Earlier
		// page tasks are not cancelled, and their results land in views held only weakly.
		super.onDestroy();
		if(receiverFinish != null){
			unregisterReceiver(receiverFinish);
		}
		obj = null;
		if(alert != null){
			alert.dismiss();
			alert = null;
		}
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		if(myPager != null){
			myPager.removeAllViewsInLayout();
			myPager.removeAllViews();
			myPager = null;
		}
		adapter_horizoltal = null;
		adapter_vertical = null;
		
		myThumbGallery = null;
		gallery_horizoltal = null;
		gallery_vertical = null;
		
		if(task_horizoltal != null){
			if(task_horizoltal.getStatus() != AsyncTask.Status.FINISHED){
				task_horizoltal.cancel(true);
			}
			task_horizoltal = null;
		}
		if(task != null){
			if(task.getStatus() != AsyncTask.Status.FINISHED){
				task.cancel(true);
			}
		}
		
	}
}
