/*
 * Shows an explore screen that requests 11 featured articles (TopN) and a category list from a
 * SOAP web service. It then cycles the articles' page images every 7 seconds and shows the
 * categories in a horizontal gallery. onCreate wires the menu and starts KhoiTaoTask: image
 * buttons when the saved typeScreen is nonzero, otherwise footer buttons that hide themselves.
 * KhoiTaoTask's onPostExecute binds the gallery and starts the timer, whose thread advances the
 * shared index viTri and posts runnableExplore to the UI thread. runnableExplore launches a
 * SetImageTask that downloads and downsamples the image through getBitmap. onPause stops the timer
 * and image task, onResume restarts them, and a double tap on the image opens the current article
 * in a viewer or a preview screen.
 */
package fensatec.android.explore;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fensatec.android.MyListActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.Category;
import fensatec.android.objects.SB_ArticleINFO;
import fensatec.android.optimize_list.CategoryListAdapter;
import fensatec.android.shop.OrderActivity;
import fensatec.android.shop.ShopActivity;
import fensatec.android.shop.TienIchActivity;
import fensatec.android.show.PreViewActivity;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.xmlpaser.UtilsPaser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import sapbao.android.forbes.R;

public class ExploreActivity extends Activity {
	/**
	 * SOAP action and method name for the article list call made by getArticleList; NAMESPACE
	 * below is shared by both requests built here.
	 */
	private static final String SOAP_ACTION = "http://tempuri.org/getArticleList_A";
	private static final String METHOD_NAME = "getArticleList_A";
	private static final String URL = Cache.URL;
	
	private static final String SOAP_ACTION_GET_CATEGORY_LIST = "http://tempuri.org/getCategoryList";
	private static final String METHOD_NAME_GET_CATEGORY_LIST = "getCategoryList";
	private static final String NAMESPACE = "http://tempuri.org/";
	
	/**
	 * Values read from Cache and sent as SystemID and SPassword in every SOAP request this class
	 * builds.
	 */
	public static final int systemID = Cache.systemID;
	public static final String sPassword = Cache.sPassword;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Database db;
	private MyProgressDialog dialog;
	//Bien danh cho kham pha
	private Gallery gallery;
	private CategoryListAdapter lvAdapter;
	private TextView kyPhatHanhText;
	private TextView tenAnPhamText;
	private LinearLayout linear;
	
	/**
	 * Kept so that onDestroy can cancel the initial load and onPause can cancel an image download
	 * still in flight.
	 */
	private KhoiTaoTask khoiTaoTask;
	private SetImageTask setImageTask;
	/**
	 * Slideshow timer; null means not running, which autoShowImage checks so only one timer
	 * exists, and onPause and onDestroy set it back to null after cancelling.
	 */
	private Timer timer;
	
	//Menu
	private LinearLayout linearMenu;
	private Button btnThuVien;
	private Button btnSapBao;
	private Button btnTienIch;
	
	//Menu dang ImageView
	private ImageView btnShopBack;
	private ImageView libraryButton;
	private ImageView sapBaoButton;
	private ImageView tienIchButton;
	
	private int heightScreen;
	private int widthScreen;
	private float density;
	private int orientation;
	
	private GestureDetector gestureDetector;
	private ImageView image;
	private WebServices services;
	private File folder;
	private Animation fadeoutAnimation;
	/**
	 * Target width in pixels that getBitmap downsamples to; set to the screen width in onCreate.
	 */
	private int widthImageView;
	
	/**
	 * Replaced wholesale by KhoiTaoTask on its background thread, then read through viTri by the
	 * timer task, runnableExplore and the double-tap handler.
	 */
	ArrayList<SB_ArticleINFO> articlesList = new ArrayList<SB_ArticleINFO>();
	/**
	 * Filled by khoiTaoCategory, which appends without clearing, and bound to the gallery; gallery
	 * positions index into it directly.
	 */
	private ArrayList<Category> arrayCategory = new ArrayList<Category>();
	
	private Handler handler = new Handler();
	/**
	 * Auto-hide action for the footer menu, posted by setTimeOutMenu and removed by hideMenu and
	 * onDestroy.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			hideMenu();
		}
	};
	
	/**
	 * Index of the article on screen; starts at -1 so the first timer tick moves it to 0, and it
	 * survives recreation through onSaveInstanceState.
	 */
	private int viTri = -1;
	private Runnable runnableExplore = new Runnable() {
		
		@Override
		public void run() {
			// An index outside the list wraps to 0, so with 11 articles the tick that takes viTri
			// from 10 to 11 shows article 0 again.
			if(viTri >= 0 && viTri < articlesList.size()){
				setImageTask = new SetImageTask(image);
				setImageTask.execute(articlesList.get(viTri));
			}
			else{
				viTri = 0;
				setImageTask = new SetImageTask(image);
				setImageTask.execute(articlesList.get(viTri));
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_explore);
		
		// Used by SetImageTask to animate both the new image and the caption panel.
		fadeoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		
		//Khoi tao bien danh cho shared preferences
		sp = getSharedPreferences("MyFileRef", MODE_PRIVATE);
		// Flag set here and cleared in onDestroy, so other screens can read from preferences
		// whether this screen is alive; commit writes synchronously.
		editor = sp.edit();
		editor.putBoolean("isExploreExist", true);
		editor.commit();
		
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		density = getResources().getDisplayMetrics().density;
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		orientation = fensatec.android.cache.Cache.changeOrientation(widthScreen, heightScreen);
		widthImageView = widthScreen;
		if(orientation != Surface.ROTATION_90 && orientation == Surface.ROTATION_270){
		}
		
		db = Database.getInstance(this);
		services = new WebServices(this);
		
		image = (ImageView)findViewById(R.id.imageExplore);
		kyPhatHanhText = (TextView)findViewById(R.id.kyPhatHanhText);
		tenAnPhamText = (TextView)findViewById(R.id.tenAnPhamText);
		gallery = (Gallery)findViewById(R.id.galleryExplore);
		linear = (LinearLayout)findViewById(R.id.linearExploreItem);
		
		// Per-user directory under the app's external Pictures folder, named by the saved userID
		// (0 when none is saved); the double-tap handler creates one subfolder per news ID inside
		// it.
		folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "" + sp.getInt("userID", 0));
		if (!folder.exists()){
			folder.mkdirs();
		}
		
		// Restores the position saved by onSaveInstanceState so the slideshow continues from the
		// same article after recreation.
		if(savedInstanceState != null){
			viTri = savedInstanceState.getInt("viTri");
		}
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(checkInternetConnection()){
					Intent intent = new Intent(ExploreActivity.this, ChuyenMucNoiBatActivity.class);
					// The gallery position maps straight to arrayCategory, so the adapter must
					// stay bound to that same list.
					intent.putExtra("categoryID", arrayCategory.get(position).getCategoryID());
					startActivity(intent);
				}
				else{
					showThongBao();
				}
			}
		});
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Returning true consumes every touch on the image, which keeps the rest of the gesture
		// arriving so the detector can recognise a double tap.
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		// A nonzero typeScreen selects the variant with image buttons and no auto-hide; zero
		// selects the footer with text buttons that hides itself after Cache.timeout.
		if(sp.getInt("typeScreen", 0) != 0){
			btnShopBack = (ImageView)findViewById(R.id.btnShopBack);
			libraryButton = (ImageView)findViewById(R.id.libraryButton);
			sapBaoButton = (ImageView)findViewById(R.id.sapBaoButton);
			tienIchButton = (ImageView)findViewById(R.id.tienIchButton);
			
			// Each view is null-checked because the inflated layout may not contain every button.
			if(btnShopBack != null){
				btnShopBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			if(libraryButton != null){
				libraryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When logged in, opens the library only if its preference flag says it is
						// not already open, then broadcasts finish actions to other screens;
						// "finish.explore" reaches this activity's own receiver, so this screen
						// closes too.
						if(sp.getBoolean("isLogin", false)){
							if(!sp.getBoolean("isLibraryExist", false)){
								Intent intent = new Intent(ExploreActivity.this, MyListActivity.class);
								startActivity(intent);
							}
							Intent intent = new Intent("finish.shop");
							sendBroadcast(intent);
							
							Intent intent1 = new Intent("finish.notdownloaded");
							sendBroadcast(intent1);
							
							Intent intent2 = new Intent("finish.search");
							sendBroadcast(intent2);
							
							Intent intent3 = new Intent("finish.danhsachanpham");
							sendBroadcast(intent3);
							
							Intent intent4 = new Intent("finish.explore");
							sendBroadcast(intent4);
						}
						else{
							requestLogin();
						}
					}
				});
			}
			if(sapBaoButton != null){
				sapBaoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// While OrderActivity reports that it exists, this screen just finishes
						// instead of starting ShopActivity; otherwise the shop opens only with a
						// connection.
						if(OrderActivity.isExist){
							finish();
						}
						else if(checkInternetConnection()){
							Intent intent = new Intent(ExploreActivity.this, ShopActivity.class);
							startActivity(intent);
						}
						else{
							showThongBao();
						}
					}
				});
			}
			if(tienIchButton != null){
				tienIchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(sp.getBoolean("isLogin", false)){
							Intent intent = new Intent(ExploreActivity.this, TienIchActivity.class);
							startActivity(intent);
						}
						else{
							requestLogin();
						}
					}
				});
			}
		}
		else{
			// Same actions as the image-button branch, bound to the footer buttons.
			btnThuVien = (Button)findViewById(R.id.btnThuVien);
			btnSapBao = (Button)findViewById(R.id.btnSapBao);
			btnTienIch = (Button)findViewById(R.id.btnTienIch);
			linearMenu = (LinearLayout)findViewById(R.id.linear_footer);
			if(btnThuVien != null){
				btnThuVien.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(sp.getBoolean("isLogin", false)){
							if(!sp.getBoolean("isLibraryExist", false)){
								Intent intent = new Intent(ExploreActivity.this, MyListActivity.class);
								startActivity(intent);
							}
							Intent intent = new Intent("finish.shop");
							sendBroadcast(intent);
							
							Intent intent1 = new Intent("finish.notdownloaded");
							sendBroadcast(intent1);
							
							Intent intent2 = new Intent("finish.search");
							sendBroadcast(intent2);
							
							Intent intent3 = new Intent("finish.danhsachanpham");
							sendBroadcast(intent3);
							
							Intent intent4 = new Intent("finish.explore");
							sendBroadcast(intent4);
						}
						else{
							requestLogin();
						}
					}
				});
			}
			if(btnSapBao != null){
				btnSapBao.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(OrderActivity.isExist){
							finish();
						}
						else if(checkInternetConnection()){
							Intent intent = new Intent(ExploreActivity.this, ShopActivity.class);
							startActivity(intent);
						}
						else{
							showThongBao();
						}
					}
				});
			}
			if(btnTienIch != null){
				btnTienIch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(sp.getBoolean("isLogin", false)){
							Intent intent = new Intent(ExploreActivity.this, TienIchActivity.class);
							startActivity(intent);
						}
						else{
							requestLogin();
						}
					}
				});
			}
			// Starts the auto-hide countdown so the footer disappears after Cache.timeout.
			setTimeOutMenu();
		}
		// Without a connection at creation no load starts, and onResume only starts the slideshow
		// once articlesList has items.
		if(checkInternetConnection()){
			khoiTaoTask = new KhoiTaoTask();
			khoiTaoTask.execute();
		}
	}
	
	/**
	 * Shows the connection notice built from layout_thongbao; its OK button only closes the
	 * dialog.
	 */
	private void showThongBao(){
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_thongbao, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Thông báo")
		.setView(view)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		})
		.show();
	}
	
	@SuppressWarnings("unused")
	private void checkActivityRunningBackground(){
		 ArrayList<String> runningactivities = new ArrayList<String>();
		 ActivityManager activityManager = (ActivityManager)getBaseContext().getSystemService (Context.ACTIVITY_SERVICE);
		 List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
		 List<ActivityManager.RecentTaskInfo> recenttask = activityManager.getRecentTasks(Integer.MAX_VALUE,ActivityManager.RECENT_WITH_EXCLUDED); 
		 for (int i = 0; i < runningTasks.size(); i++) {
                runningactivities.add(0,runningTasks.get(i).topActivity.toString());
         }
		 String classname = getCallingPackage();
		 classname = this.getLocalClassName();
		 String codefolder = this.getPackageCodePath();
		 codefolder = this.getPackageResourcePath();
		 if (runningactivities.contains("ComponentInfo{sapbao.android/ExploreActivity}")){
			Toast.makeText(getBaseContext(), "Activity is in foreground, active", 1000).show();
		}
	}
	
	private void setTimeOutMenu(){
		// Schedules hideMenu on the main-thread handler after Cache.timeout milliseconds.
		handler.postDelayed(runnable, Cache.timeout);
	}
	
	private void showMenu(){
		if(linearMenu != null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}
	
	private void hideMenu(){
		// Removes any pending auto-hide first so a scheduled run cannot fire after a manual hide.
		handler.removeCallbacks(runnable);
		if(linearMenu != null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_toolbar));
			linearMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggles the footer between shown and hidden; reached from the Menu key.
	 */
	private void dieuKhienMenu(){
		if(linearMenu != null){
			if(linearMenu.getVisibility() == View.GONE){
				showMenu();
			}
			else{
				hideMenu();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the footer variant (typeScreen 0) reacts to the Menu key; the event still goes on
		// to default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU){	
			if(sp.getInt("typeScreen", 0) == 0){
				dieuKhienMenu();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void requestLogin(){
		Intent intent = new Intent(ExploreActivity.this, LoginActivity.class);
		// fromActivity tells LoginActivity which screen asked for the login.
		intent.putExtra("fromActivity",ExploreActivity.class.getSimpleName());
		startActivity(intent);
	}
	
	private void autoShowImage(final ArrayList<SB_ArticleINFO> list){
		// The null check keeps repeated calls from onResume and KhoiTaoTask from stacking timers.
		if(timer == null){
			timer = new Timer();
			// The first tick runs at once and then every 7000 ms on the timer's own thread; the
			// index is advanced there, but the image work is posted to the UI thread, where
			// runnableExplore wraps the index.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(articlesList.size() > 0){
						viTri = viTri + 1;
						runOnUiThread(runnableExplore);
					}
					Log.e("VSOFT", viTri + "_" + SystemClock.currentThreadTimeMillis());
				}
			}, 0, 7000);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling keeps a pending image from being applied while paused; onResume restarts the
		// timer if articles are already loaded.
		if(setImageTask != null && setImageTask.getStatus() != AsyncTask.Status.FINISHED){
			setImageTask.cancel(true);
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	private BroadcastReceiver receiverFinish;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the slideshow stopped in onPause, but only once articles exist; on first
		// creation KhoiTaoTask starts it instead.
		if(timer == null && articlesList.size() > 0){
			autoShowImage(articlesList);
		}
		// Unregisters any earlier receiver before making a new one so only one finish receiver
		// stays registered; onDestroy unregisters the last one.
		if(receiverFinish != null){
			unregisterReceiver(receiverFinish);
		}
		receiverFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("finish.explore")) {
					finish();
				}
			}
		};
		registerReceiver(receiverFinish, new IntentFilter("finish.explore"));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("viTri", viTri);
	}
	
	/**
	 * Downloads an image and decodes it downsampled toward widthImageView pixels wide; returns
	 * null when the URL is null, there is no connection, or the download or decoding fails.
	 */
	private Bitmap getBitmap(String urlStr) {
		Bitmap bitmap = null;
		if(urlStr != null && checkInternetConnection()){
			try {
				// Backslashes in the server's URLs are turned into forward slashes before parsing.
				URL url = new URL(urlStr.replace("\\", "/"));
				HttpGet httpRequest = null;
				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity httpEntity = response.getEntity();
				// Buffering the entity lets the content be read twice, once for bounds and once
				// for the real decode.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
				InputStream is = bufHttpEntity.getContent();
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass decodes only the dimensions into o, without allocating pixels.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, o);
				final int width_tmp = o.outWidth;
				final int height_tmp = o.outHeight;
				int scale = 1;			
				// reqHeight keeps the source aspect ratio at the target width. Example: a
				// 2000x3000 image with widthImageView 800 gives reqHeight 1200; since width <
				// height, scale = round(2000/800) = round(2.5) = 3.
				float r = (float)height_tmp / (float)width_tmp;
				int reqWidth = widthImageView;
				int reqHeight = (int)(reqWidth * r);
				if (height_tmp > reqHeight || width_tmp > reqWidth) {
					if(width_tmp > height_tmp){
						scale =  Math.round((float) height_tmp / (float) reqHeight);
					}
					else{
						scale =  Math.round((float) width_tmp / (float) reqWidth);
					}
					final float totalPixels = width_tmp * height_tmp;
					final float totalReqPixelsCap = reqWidth * reqHeight * 2;
					// Raises the sample size until the decoded pixel count is at most twice the
					// target area. For 2000x3000 at width 800 the cap is 1,920,000 and 6,000,000/9
					// = 666,666, so scale stays 3; for 3000x2000, reqHeight is 533, scale starts
					// at round(2000/533) = 4, and 375,000 is under the 852,800 cap.
					while (totalPixels / (scale * scale) > totalReqPixelsCap) {
						scale++;
					}
				}
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inJustDecodeBounds = false;
				o2.inDither = false;
				// BitmapFactory divides each dimension by inSampleSize and may round it down to a
				// power of two.
				o2.inSampleSize = scale;
				// Turning off inScaled avoids density scaling on top of the sample size.
				o2.inScaled = false;
				is.close();
				is = bufHttpEntity.getContent();
				bitmap = BitmapFactory.decodeStream(is, null, o2);
				is.close();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Runtime.getRuntime().gc();
				bitmap = null;
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				bitmap = null;
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}
	
	// Lay danh sach chuyen muc
	public void khoiTaoCategory(int parentID) {
		// Makes a synchronous SOAP call and appends each returned category to arrayCategory;
		// KhoiTaoTask runs it on its background thread. A null response leaves the list unchanged,
		// and a failing entry stops the appending at that point.
		if(checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_CATEGORY_LIST);
			request.addProperty("ParentID", parentID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet makes ksoap2 encode the request the way .NET web services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					Cache.URL, WebServices.TIMEOUT);
			androidHttpTransport.debug = true;
			// Transport errors are only logged, and getResponse is still attempted; the catch
			// blocks below absorb whatever it throws.
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_CATEGORY_LIST, envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			SoapObject respone;
			try {
				respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone.getProperty(i);
						Category cate = new Category();
						// Each field is copied only when its text is not "anyType{}"; a
						// non-numeric value in an integer field throws and ends the loop through
						// the catch below.
						if(!obj.getProperty("CateoryID").toString().equals("anyType{}")){
							cate.setCategoryID(Integer.parseInt(obj.getProperty("CateoryID").toString()));
						}
						if(!obj.getProperty("CategoryName").toString().equals("anyType{}")){
							cate.setCategoryName(obj.getProperty("CategoryName").toString());
						}
						if(!obj.getProperty("Ordinal").toString().equals("anyType{}")){
							cate.setOrdinal(Integer.parseInt(obj.getProperty("Ordinal").toString()));
						}
						if(!obj.getProperty("ParentID").toString().equals("anyType{}")){
							cate.setParentID(Integer.parseInt(obj.getProperty("ParentID").toString()));
						}
						arrayCategory.add(cate);
					}
				}
			} catch (NullPointerException e){
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Lay danh sach bai viet
	public ArrayList<SB_ArticleINFO> getArticleList(int topN, int categoryID, int isMark) {
		// Builds and returns a fresh list, never null: it is empty when offline or when the call
		// fails, and holds the entries read before any entry that fails to parse.
		ArrayList<SB_ArticleINFO> articlesList = new ArrayList<SB_ArticleINFO>();
		if(checkInternetConnection()){
			// TopN, CategoryID and IsMark are sent as given, together with the Cache credentials.
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("TopN", topN);
			request.addProperty("CategoryID", categoryID);
			request.addProperty("IsMark", isMark);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					URL, WebServices.TIMEOUT);
			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			SoapObject respone;
			try {
				respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone.getProperty(i);
						SB_ArticleINFO art = new SB_ArticleINFO();
						// Every property is read up front, so an entry lacking one of these names
						// ends the loop through the catch; each value is then copied only when it
						// is not "anyType{}".
						String articleID = obj.getProperty("ArticleID").toString();
						String pageID = obj.getProperty("PageID").toString();
						String pageNumber = obj.getProperty("PageNumber").toString();
						String newsID = obj.getProperty("NewsID").toString();
						String editionID = obj.getProperty("EditionID").toString();
						String articleTitle = obj.getProperty("ArticleTitle").toString();
						String imageUrl = obj.getProperty("ImageUrl").toString();
						String thumbUrl = obj.getProperty("ThumbUrl").toString();
						String contents = obj.getProperty("Contents").toString();
						String publishNumber = obj.getProperty("PublishNumber").toString();
						String editionName = obj.getProperty("EditionName").toString();
						String categoryName = obj.getProperty("CategoryName").toString();
						String doublePage = obj.getProperty("DoublePage").toString();
						String pageUrl1 = obj.getProperty("PageUrl1").toString();
						String pageUrl2 = obj.getProperty("PageUrl2").toString();
						if(!articleID.equals("anyType{}")){
							art.setArticleID(Integer.parseInt(articleID));
						}
						if(!pageID.equals("anyType{}")){
							art.setPageID(Integer.parseInt(pageID));
						}
						if(!pageNumber.equals("anyType{}")){
							art.setPageNumber(Integer.parseInt(pageNumber));
						}
						if(!newsID.equals("anyType{}")){
							art.setNewsID(Integer.parseInt(newsID));
						}
						if(!editionID.equals("anyType{}")){
							art.setEditionID(Integer.parseInt(editionID));
						}
						if(!articleTitle.equals("anyType{}")){
							art.setArticleTitle(articleTitle);
						}
						if(!imageUrl.equals("anyType{}")){
							art.setImageUrl(imageUrl);
						}
						if(!thumbUrl.equals("anyType{}")){
							art.setThumbUrl(thumbUrl);
						}
						if(!contents.equals("anyType{}")){
							art.setContents(contents);
						}
						if(!publishNumber.equals("anyType{}")){
							art.setPublishNumber(publishNumber);
						}
						if(!editionName.equals("anyType{}")){
							art.setEditionName(editionName);
						}
						if(!categoryName.equals("anyType{}")){
							art.setCategoryName(categoryName);
						}
						if(!doublePage.equals("anyType{}")){
							// Boolean.parseBoolean gives true only for "true" in any case; any
							// other text gives false.
							art.setDoublePage(Boolean.parseBoolean(doublePage));
						}
						if(!pageUrl1.equals("anyType{}")){
							art.setPageUrl1(pageUrl1);
						}
						if(!pageUrl2.equals("anyType{}")){
							art.setPageUrl2(pageUrl2);
						}
						articlesList.add(art);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return articlesList;
	}
	
	private boolean checkInternetConnection(){
		// Delegates to MyUtils with the application context; it is called before each network step
		// here, including from background threads.
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
	
	/**
	 * Opens the article at viTri when the slideshow image is double-tapped.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(checkInternetConnection()){
				// viTri can be -1 before the first tick, or past the end before runnableExplore
				// wraps it, hence the range check.
				if(viTri >= 0 && viTri < articlesList.size()){
					SB_ArticleINFO art = articlesList.get(viTri);
					if(art != null){
						if(sp.getBoolean("isLogin", false)){
							// Logged-in users with a saved copy of this news item go to the page
							// viewer; everyone else gets a preview.
							boolean isExists = db.isExistAnPhamSapbao_Save(art.getNewsID(), sp.getInt("userID", 0));
							if(isExists == true){
								int numberDownloaded = db.getNumberPageDownloaded(art.getNewsID(), sp.getInt("userID", 0));
								// With no pages downloaded yet, the table of contents is requested
								// and the news folder and its XML file are prepared before the
								// viewer opens; an empty link from getXmlLink skips writing the
								// XML.
								if(numberDownloaded == 0){
									if(checkInternetConnection()){
										services.getListTOC(art.getNewsID(), sp.getInt("userID", 0));
									}
									File newsFolder = new File(folder, Integer.toString(art.getNewsID()));
									if (!newsFolder.exists()){
										newsFolder.mkdirs();
									}
									//Tao xml
									File xmlFile = new File(newsFolder, art.getNewsID() + ".xml");
									if (!xmlFile.exists()){
										String url = services.getXmlLink(art.getNewsID());
										if(!url.equals("")){
											UtilsPaser.writeXmlFile(url, xmlFile.getAbsolutePath());
										}
									}
									Intent intent = new Intent(ExploreActivity.this, SimpleViewPagerActivity.class);
									intent.putExtra("MAANPHAM", art.getNewsID());
									intent.putExtra("maLoaiAnPham", art.getEditionID());
									intent.putExtra("tenLoaiAnPham", art.getEditionName());
									startActivity(intent);
								}
								else{
									Intent intent = new Intent(ExploreActivity.this, SimpleViewPagerActivity.class);
									intent.putExtra("MAANPHAM", art.getNewsID());
									intent.putExtra("maLoaiAnPham", art.getEditionID());
									intent.putExtra("tenLoaiAnPham", art.getEditionName());
									startActivity(intent);
								}
							}
							else{
								Intent intent = new Intent(ExploreActivity.this, PreViewActivity.class);
								// The preview receives the object from layThongTinAnPham under
								// ANPHAM and this class's simple name as fromActivity.
								intent.putExtra("ANPHAM", services.layThongTinAnPham(art.getNewsID(), sp.getInt("userID", 0)));
								intent.putExtra("fromActivity", ExploreActivity.class.getSimpleName());
								startActivity(intent);
							}
						}
						else{
							Intent intent = new Intent(ExploreActivity.this, PreViewActivity.class);
							intent.putExtra("ANPHAM", services.layThongTinAnPham(art.getNewsID(), sp.getInt("userID", 0)));
							intent.putExtra("fromActivity", ExploreActivity.class.getSimpleName());
							startActivity(intent);
						}
					}
				}
			}
			else{
				showThongBao();
			}
			// Returns true to report the double tap as handled.
			return true;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the existence flag, then releases everything that could outlive the activity: the
		// dialog, the pending auto-hide, the timer, both tasks and the finish receiver.
		super.onDestroy();
		
		editor = sp.edit();
		editor.putBoolean("isExploreExist", false);
		editor.commit();
		
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		if(handler != null){
			handler.removeCallbacks(runnable);
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(setImageTask != null && setImageTask.getStatus() != AsyncTask.Status.FINISHED){
			setImageTask.cancel(true);
		}
		if(khoiTaoTask != null && khoiTaoTask.getStatus() != AsyncTask.Status.FINISHED){
			khoiTaoTask.cancel(true);
		}
		if(receiverFinish != null){
			unregisterReceiver(receiverFinish);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Downloads one article's PageUrl1 image off the main thread and shows it with its caption;
	 * the ImageView is held weakly so a pending task does not keep it from being released.
	 */
	private class SetImageTask extends AsyncTask<SB_ArticleINFO, Void, Bitmap> {
		private SB_ArticleINFO art;
		private final WeakReference<ImageView> reference;
		
		public SetImageTask(ImageView image){
			reference = new WeakReference<ImageView>(image);
		}
		
		@Override
		protected Bitmap doInBackground(SB_ArticleINFO... articles) {
			Bitmap b = null;
			// art is kept for onPostExecute, which fills the caption from it.
			art = articles[0];
			if(!isCancelled()){
				try {
					b = getBitmap(art.getPageUrl1());
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Runtime.getRuntime().gc();
					b = getBitmap(art.getPageUrl1());
				}
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Nothing is applied if the task was cancelled, the view was released or the download
			// gave null, so the previous image and caption stay.
			if(!isCancelled()){
				if(reference != null){
					ImageView image = reference.get();
					if(image != null){
						if(result != null){
							kyPhatHanhText.setText(art.getPublishNumber());
							tenAnPhamText.setText(art.getEditionName());
							image.setImageBitmap(result);
							image.startAnimation(fadeoutAnimation);
							linear.startAnimation(fadeoutAnimation);
							// Background alpha 150 of 255 makes the caption panel partly
							// transparent.
							linear.getBackground().setAlpha(150);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Loads articles and categories behind a progress dialog; the dialog field is shared with
	 * onDestroy, which dismisses it if the activity goes first.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(ExploreActivity.this, "", "");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Articles load before categories, and isCancelled is checked between them so a cancel
			// from onDestroy skips the second call.
			if(checkInternetConnection()){
				if(!isCancelled()){
					// Assigns the field from the background thread; onPostExecute then reads it on
					// the UI thread.
					articlesList = getArticleList(11, -1, 1);
				}
				if(!isCancelled()){
					khoiTaoCategory(0);
				}
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The dialog is dismissed here because onPostExecute does not run after a cancel.
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				lvAdapter = new CategoryListAdapter(getApplicationContext(), R.layout.layout_category_row_explore, arrayCategory);
				gallery.setAdapter(lvAdapter);
				// Selects roughly the middle category: with 10 categories, 10/2 - 1 = 4.
				gallery.setSelection((arrayCategory.size() / 2) - 1);
				// Starts the slideshow only if articles arrived; otherwise it waits for onResume,
				// which applies the same check.
				if(articlesList.size() > 0){
					autoShowImage(articlesList);
				}
			}
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
	}
}
