/*
 * Shows one issue's cover, category, title and description, lists other issues of its category in
 * a grid, and downloads and opens the issue when it is saved for the user but not downloaded yet.
 * onCreate sizes views from the screen and the typeScreen preference, wires the navigation
 * buttons, and starts KhoiTaoTask. KhoiTaoTask loads the issue, then starts KhoiTaoGridView and,
 * when needed, DownloadImageTask, which opens SimpleViewPagerActivity. The tasks and the UI share
 * fields such as anpham, arrayAnPham, description, bitmapCover and the thumbnail sizes. ObjectSave
 * carries loaded data across a configuration change so the tasks can reuse it.
 */
package fensatec.android.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fensatec.android.MyListActivity;
import fensatec.android.cache.Cache;
import fensatec.android.cryptography.AESCrypt;
import fensatec.android.database.Database;
import fensatec.android.explore.ExploreActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnline;
import fensatec.android.utils.Utils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;
import fensatec.android.widgets.ScrollableGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import sapbao.android.forbes.R;

public class NotDownloadedActivity extends Activity{
	/**
	 * SOAP settings used only by LayThongTinAnPham; the action must match the namespace plus
	 * METHOD_NAME, and the endpoint comes from Cache.URL.
	 */
	private static final String NAMESPACE="http://tempuri.org/";
	private static final String URL=Cache.URL;
	private static final String METHOD_NAME="getInfo";
	private static final String SOAP_ACTION="http://tempuri.org/getInfo";
	
	private Context appContext;
	private WebServices services;
	/**
	 * One PropertyInfo holder that LayThongTinAnPham replaces for each request parameter.
	 */
	PropertyInfo para;
	private SharedPreferences sp;
	private Database db;
	
	/**
	 * Category id and name start from the intent extras, are replaced by the stored record when
	 * one exists, and are passed on to the reader after a download.
	 */
	private int maLoaiAnPham;
	private String tenLoaiAnPham;
	private Button btnVaoThuVien;
	private ImageView imgHinhDaiDien;
	private TextView txtTenLoaiAnPham;
	private TextView txtTenAnPham;
	private TextView textKy;
	private Button btnKhamPha;
	private Button btnThuVien;
	private Button btnSapBao;
	private Button btnTienIch;
	private TextView txtDescription;
	private ScrollView scrollView;
	private ImageView imgLogo;
	private ScrollableGridView grid;
	
	/**
	 * Progress dialog shared by KhoiTaoTask and DownloadImageTask; each dismisses it when it
	 * finishes, and onDestroy dismisses whatever is still showing.
	 */
	private MyProgressDialog dialog=null;
	private LayoutInflater inflater;
	private GridViewAdapter adapter;
	private KhoiTaoGridView khoiTaoGridView;
	private KhoiTaoTask khoiTaoTask;
	/**
	 * Static, so it outlives this activity instance: a new page download starts only when no
	 * earlier one exists or the earlier one has FINISHED.
	 */
	private static DownloadImageTask task=null;
	
	/**
	 * Per-user cover cache folder, built in onCreate as the pictures directory, then the userID,
	 * then Images_AnPham; getBitmap(ap, width) reads covers from here first.
	 */
	private File cacheDir;
	/**
	 * Read only by DownloadImageTask, which hands the stored page list to Cache only when this is
	 * positive.
	 */
	private int size=0;
	private int soluong=0;
	private String description="";
	private File folder;
	/**
	 * Page list filled by DownloadImageTask, either from the database or from the service.
	 */
	private ArrayList<Page> arrayPage=new ArrayList<Page>();
	private AnPhamSapBao anpham=null;
	/**
	 * Issue id from the MAANPHAM extra; it stays 0 when the activity starts without extras.
	 */
	private int maAnPham;
	private ImageView btnBack;
	private LinearLayout llDescription;
	private ScrollView scrollViewMain;
	private LinearLayout linearMenu;
	/**
	 * Thumbnail loader for the grid, created at widthSmall or taken over from ObjectSave after a
	 * rotation.
	 */
	private SetImageOnline downloader;
	/**
	 * Stays null if AESCrypt fails to build in onCreate; decodeFile then returns null, so no
	 * downloaded page is marked as complete.
	 */
	private AESCrypt aes;
	private int widthScreen;
	private int heightScreen;
	/**
	 * Holds the value from Cache.changeOrientation, not the raw display rotation; every layout
	 * branch tests it against the Surface.ROTATION_* constants.
	 */
	private int orientation;
	private LinearLayout linearRight;
	private ImageView sapbao;
	private ImageView library;
	private ImageView tienich;
	private ImageView khampha;
	/**
	 * widthSmall and heightSmall size the grid thumbnails; widthLarge and heightLarge size the
	 * cover. All four are set in onCreate, and getBitmap(ap) may later overwrite heightLarge.
	 */
	private int widthSmall;
	private int widthLarge;
	private int heightSmall;
	private int heightLarge;
	
	private ImageView imageQuangCao;
	private LinearLayout layoutQuangCao;
	/**
	 * Sizes the banner image to the given width. Its height comes from reading only the drawable's
	 * bounds. Because r is w/h and height is w/r, the height equals the drawable's own height. For
	 * example, a 600x200 drawable gives r=3 and height=200 for any width.
	 */
	private void setupImageQuangCao(ImageView image,int width){
		image.setImageBitmap(null);
		BitmapFactory.Options o=new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		o.inJustDecodeBounds=true;
		BitmapFactory.decodeResource(getResources(),R.drawable.sapbao,o);
		int w=o.outWidth;
		int h=o.outHeight;
		float r=(float)w/h;
		int height=(int)(w/r);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,height);
		params.setMargins(0,0,10,10);
		image.setLayoutParams(params);
		o.inJustDecodeBounds=false;
		// The image is set from the resource directly; the Options object above serves only to
		// measure it.
		image.setImageResource(R.drawable.sapbao);
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_download);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, vsoft.library3.R.drawable.ic_launcher);
		inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		db=Database.getInstance(this);
		// These preferences supply userID (default 0), typeScreen (default 0, which selects the
		// single-column layout branches) and isLibraryExist.
		sp=getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		
		linearMenu=(LinearLayout)findViewById(R.id.linear_footer);
		btnSapBao=(Button)findViewById(R.id.btnSapBao);
		btnThuVien=(Button)findViewById(R.id.btnThuVien);
		btnTienIch=(Button)findViewById(R.id.btnTienIch);
		btnKhamPha=(Button)findViewById(R.id.btnKhamPha);
		
		services=new WebServices(this);
		appContext=getApplicationContext();
		
		// With no extras, the ids stay 0 and the category name stays null until a stored record
		// replaces them.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			maAnPham=bundle.getInt("MAANPHAM");
			maLoaiAnPham=bundle.getInt("maLoaiAnPham");
			tenLoaiAnPham=bundle.getString("tenLoaiAnPham");
		}
		
		// The stored record overrides the category id and name passed in the extras. An issue not
		// stored yet is asked of the service by KhoiTaoTask, off the UI thread.
		anpham=db.getAnPham_Sapbao_Save(maAnPham, sp.getInt("userID", 0));
		if(anpham!=null){
			maLoaiAnPham=anpham.getMaLoaiAnPham();
			tenLoaiAnPham=anpham.getTenLoaiAnPham();
		}
		
		//B1:create folder parent
		cacheDir=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),""+sp.getInt("userID", 0));
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		//B2,create folder child
		cacheDir=new File(cacheDir,"Images_AnPham");
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		
		try {
			// The constructor may throw; the failure is only logged and aes stays null.
			aes=new AESCrypt(this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		widthScreen=getWindowManager().getDefaultDisplay().getWidth();
		heightScreen=getWindowManager().getDefaultDisplay().getHeight();
		orientation=getWindowManager().getDefaultDisplay().getOrientation();
		
		// Replaces the display rotation with a value Cache derives from the width and height, so
		// the branches below follow the actual shape of the screen.
		orientation=Cache.changeOrientation(widthScreen, heightScreen);
		// In one worked case, typeScreen 0 on a 480x800 portrait screen gives widthLarge=800/3=266
		// and widthSmall=240. With typeScreen 1 on 800x1280 in portrait, widthLarge is 1280/3=426
		// and widthSmall is 800/4+30=230.
		if(orientation!=Surface.ROTATION_90 && orientation!=Surface.ROTATION_270){
			if(sp.getInt("typeScreen", 0)!=2 && sp.getInt("typeScreen", 0)!=1){
				widthLarge=heightScreen/3;
				widthSmall=widthScreen/2;
			}else{
				widthLarge=widthScreen/3;
				widthSmall=widthScreen/4+30;
			}
		}else{
			if(sp.getInt("typeScreen", 0)!=2 && sp.getInt("typeScreen", 0)!=1){
				widthLarge=widthScreen/3;
				widthSmall=heightScreen/2;
			}else{
				widthLarge=heightScreen/3;
				widthSmall=heightScreen/4+30;
			}
		}
		
		// Thumbnail heights follow the placeholder's aspect ratio. For a 150x200 placeholder,
		// r=1.333 and widthLarge 266 gives heightLarge 354. With typeScreen 0, r becomes the
		// integer quotient 200/150=1, so heightSmall equals widthSmall.
		BitmapFactory.Options o=new BitmapFactory.Options();
		o.inJustDecodeBounds=true;
		BitmapFactory.decodeResource(getResources(),R.drawable.thumbnail_placeholder_small,o);
		int w=o.outWidth;
		int h=o.outHeight;
		float r=(float)h/w;
		heightLarge=(int)(widthLarge*r);
		if(sp.getInt("typeScreen", 0)==0){
			r=(h/w);
		}
		heightSmall=(int)(widthSmall*r);
		
		scrollView=(ScrollView)findViewById(R.id.scrollViewNotDownload);
		llDescription=(LinearLayout)findViewById(R.id.llDescription2);
		imgHinhDaiDien=(ImageView)findViewById(R.id.imgCover2);
		// The cover size is applied only when positive; otherwise the size from the layout XML
		// stays.
		if(heightLarge>0){
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(widthLarge,heightLarge);
			params.leftMargin=5;
			imgHinhDaiDien.setLayoutParams(params);
		}
		imgHinhDaiDien.setImageBitmap(null);
		txtTenLoaiAnPham=(TextView)findViewById(R.id.txtTenAnPham2);
		txtTenAnPham=(TextView)findViewById(R.id.txtNgayPhatHanh2);
		txtDescription=(TextView)findViewById(R.id.txtDesciption2);
		// typeScreen 0 layouts hide the description area; the null checks cover layouts that lack
		// these views.
		if(sp.getInt("typeScreen", 0)==0){
			if(llDescription!=null)llDescription.setVisibility(View.GONE);
			if(txtDescription!=null)txtDescription.setVisibility(View.GONE);
		}
		btnVaoThuVien=(Button)findViewById(R.id.btnReadOnline2);
		btnVaoThuVien.setText("Thư viện");
		btnBack=(ImageView)findViewById(R.id.notdownloaded_btnBack);
		linearRight=(LinearLayout)findViewById(R.id.linearRight);
		sapbao=(ImageView)findViewById(R.id.sapBaoButton);
		library=(ImageView)findViewById(R.id.libraryButton);
		tienich=(ImageView)findViewById(R.id.tienIchButton);
		khampha=(ImageView)findViewById(R.id.khamPhaButton);
		imgLogo=(ImageView)findViewById(R.id.imgLogo);
		// Not every layout has a logo; setupImageLoading sizes it from the startscreen drawable.
		if(imgLogo!=null){
			imgLogo.setImageBitmap(null);
			setupImageLoading(imgLogo);
		}
		
		layoutQuangCao=(LinearLayout)findViewById(R.id.layoutQuangCao);
		imageQuangCao=(ImageView)findViewById(R.id.imageQuangCao);
		
		// The banner starts hidden; the first timer run shows it after Cache.timeout, and
		// runnableQuangCao alternates it from then on.
		layoutQuangCao.setVisibility(View.GONE);
		// In either branch the banner width is a third of the screen side that is horizontal for
		// that orientation value.
		if(orientation!=Surface.ROTATION_0 && orientation!=Surface.ROTATION_180){
			setupImageQuangCao(imageQuangCao,heightScreen/3);
		}else{
			setupImageQuangCao(imageQuangCao,widthScreen/3);
		}
		// Opens a market details URI for a fixed package id. Where no app handles it, the
		// exception is only logged and nothing is shown.
		imageQuangCao.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {  
				    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("market://details?id="+"sapbao.android"));  
				    startActivity(intent);
				} catch (ActivityNotFoundException e) {
				    e.printStackTrace();
				}
			}
		});
		setTimeOutQuangCao();
		
		// typeScreen 0 uses the footer buttons and hides the right-hand panel. Types 1 and 2 use
		// the right-hand image buttons, and only that branch restores state kept from a previous
		// instance.
		if(sp.getInt("typeScreen", 0)!=2 && sp.getInt("typeScreen", 0)!=1){
			if(linearRight!=null)linearRight.setVisibility(View.GONE);
			textKy=(TextView)findViewById(R.id.textKy);
			grid=(ScrollableGridView)findViewById(R.id.gvOrder);
			if(grid!=null){
				grid.setOnItemClickListener(gridviewOnItemClickListener);
			}
		}else{
			scrollViewMain=(ScrollView)findViewById(R.id.scrollViewMain);
			if(scrollViewMain!=null){
				// Touching the outer scroll view lets the parents intercept touches again. This
				// undoes the lock set by the description scroll listener in KhoiTaoTask. It
				// returns false so the scroll view still handles the event.
				scrollViewMain.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						findViewById(R.id.scrollViewNotDownload).getParent().requestDisallowInterceptTouchEvent(false);
						return false;
					}
				});
			}
			if(sapbao!=null){
				// Broadcasts finish actions for other screens, opens OrderActivity, then sends
				// finish.notdownloaded, which closes this screen through the receiver registered
				// in onResume.
				sapbao.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent= new Intent("finish.danhsachanpham");
						sendBroadcast(intent);
						Intent intent2= new Intent("finish.search");
						sendBroadcast(intent2);
						Intent intent3=new Intent(NotDownloadedActivity.this,OrderActivity.class);
						startActivity(intent3);
						Intent intent4= new Intent("finish.notdownloaded");
						sendBroadcast(intent4);
						Intent i=new Intent("finish.explore");
						sendBroadcast(i);
						Intent j=new Intent("finish.chuyenmuc_noibat");
						sendBroadcast(j);
					}
				});
			}
			// Hidden, but still wired. MyListActivity starts only when the preference reports that
			// no library screen exists; in either case this screen is closed by broadcast.
			if(library!=null){
				library.setVisibility(View.GONE);
				library.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent= new Intent("finish.danhsachanpham");
						sendBroadcast(intent);
						Intent intent2= new Intent("finish.search");
						sendBroadcast(intent2);
						Intent intent5= new Intent("finish.order");
						sendBroadcast(intent5);
						if(!sp.getBoolean("isLibraryExist", false)){
							Intent intent3=new Intent(NotDownloadedActivity.this,MyListActivity.class);
							startActivity(intent3);
						}
						Intent intent4= new Intent("finish.notdownloaded");
						sendBroadcast(intent4);
						Intent i=new Intent("finish.explore");
						sendBroadcast(i);
						Intent j=new Intent("finish.chuyenmuc_noibat");
						sendBroadcast(j);
					}
				});
			}
			if(tienich!=null){
				tienich.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent3=new Intent(NotDownloadedActivity.this,TienIchActivity.class);
						startActivity(intent3);
					}
				});
			}
			// Hidden, but still wired. It navigates to ExploreActivity only with a connection;
			// otherwise it shows the notice dialog and stays.
			if(khampha!=null){
				khampha.setVisibility(View.GONE);
				khampha.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(checkInternetConnection()){
							Intent intent3=new Intent(NotDownloadedActivity.this,ExploreActivity.class);
							startActivity(intent3);
							Intent intent= new Intent("finish.danhsachanpham");
							sendBroadcast(intent);
							Intent intent2= new Intent("finish.search");
							sendBroadcast(intent2);
							Intent intent5= new Intent("finish.order");
							sendBroadcast(intent5);
							Intent intent6= new Intent("finish.thanhtoan");
							sendBroadcast(intent6);
							Intent i=new Intent("finish.notdownloaded");
							sendBroadcast(i);
						}else showThongBao();
					}
				});
			}
			
			// A non-null object means the previous instance handed over its loaded data. The flag
			// then stops KhoiTaoTask from showing a progress dialog while it only copies fields.
			obj=(ObjectSave)getLastNonConfigurationInstance();
			if(obj!=null)isGetLastNonConfigurationInstance=true;
			
			textKy=(TextView)findViewById(R.id.textKy);
			grid=(ScrollableGridView)findViewById(R.id.gvOrder);
			if(grid!=null){
				grid.setOnItemClickListener(gridviewOnItemClickListener);
			}
		}
		// Finishes when the preference reports an existing library screen; otherwise it asks for
		// confirmation to exit, as the back key does.
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(sp.getBoolean("isLibraryExist", false)){
					finish();
				}else
					thoat();
			}
		});
		// Acts only once anpham is loaded. It opens MyListActivity for the issue's category and
		// closes this screen.
		if(btnVaoThuVien!=null){
			btnThuVien.setVisibility(View.GONE);
			btnVaoThuVien.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(anpham!=null){
						Intent i=new Intent(NotDownloadedActivity.this,MyListActivity.class);
						i.putExtra("maLoaiAnPham", anpham.getMaLoaiAnPham());
						i.putExtra("tenLoaiAnPham", anpham.getTenLoaiAnPham());
						startActivity(i);
						finish();
					}
				}
			});
		}
		// Footer buttons mirror the right-hand image buttons for typeScreen 0. Most of them are
		// hidden, but they keep their handlers.
		if(btnSapBao!=null){
			btnSapBao.setVisibility(View.GONE);
			btnSapBao.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent= new Intent("finish.search");
					sendBroadcast(intent);
					Intent intent2= new Intent("finish.danhsachanpham");
					sendBroadcast(intent2);
					Intent intent3= new Intent("finish.shop");
					sendBroadcast(intent3);
					Intent i=new Intent("finish.explore");
					sendBroadcast(i);
					Intent j=new Intent("finish.chuyenmuc_noibat");
					sendBroadcast(j);
					Intent intent4=new Intent(NotDownloadedActivity.this,OrderActivity.class);
					startActivity(intent4);
					Intent intent5= new Intent("finish.notdownloaded");
					sendBroadcast(intent5);
				}
			});
		}
		if(btnThuVien!=null){
			btnThuVien.setVisibility(View.GONE);
			btnThuVien.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent= new Intent("finish.search");
					sendBroadcast(intent);
					Intent intent2= new Intent("finish.danhsachanpham");
					sendBroadcast(intent2);
					Intent intent3= new Intent("finish.shop");
					sendBroadcast(intent3);
					Intent intent5= new Intent("finish.order");
					sendBroadcast(intent5);
					Intent i=new Intent("finish.explore");
					sendBroadcast(i);
					Intent j=new Intent("finish.chuyenmuc_noibat");
					sendBroadcast(j);
					if(!sp.getBoolean("isLibraryExist", false)){
						Intent intent4=new Intent(NotDownloadedActivity.this,MyListActivity.class);
						startActivity(intent4);
					}
					Intent intent4= new Intent("finish.notdownloaded");
					sendBroadcast(intent4);
				}
			});
		}
		// Opens the utilities screen and stays open underneath it, unlike the other navigation
		// buttons.
		if(btnTienIch!=null){
			btnTienIch.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent4=new Intent(NotDownloadedActivity.this,TienIchActivity.class);
					startActivity(intent4);
				}
			});
		}
		if(btnKhamPha!=null){
			btnKhamPha.setVisibility(View.GONE);
			btnKhamPha.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(checkInternetConnection()){
						Intent intent3=new Intent(NotDownloadedActivity.this,ExploreActivity.class);
						startActivity(intent3);
						Intent intent= new Intent("finish.danhsachanpham");
						sendBroadcast(intent);
						Intent intent2= new Intent("finish.search");
						sendBroadcast(intent2);
						Intent intent5= new Intent("finish.order");
						sendBroadcast(intent5);
						Intent intent6= new Intent("finish.thanhtoan");
						sendBroadcast(intent6);
						Intent i=new Intent("finish.notdownloaded");
						sendBroadcast(i);
					}else showThongBao();
				}
			});
		}
		
		// Only typeScreen 0 auto-hides the footer; the menu key toggles it again.
		if(sp.getInt("typeScreen", 0)==0)
			setTimeOutMenu();
		
		// Starts the load chain: KhoiTaoTask, then KhoiTaoGridView, then possibly
		// DownloadImageTask.
		khoiTaoTask=new KhoiTaoTask();
		khoiTaoTask.execute();
	}
	/**
	 * Reports whether the issue is in the current user's saved list; userID defaults to 0.
	 */
	private boolean isInMyLIB(int maAnPham){
		return db.isExistAnPhamSapbao_Save(maAnPham,sp.getInt("userID", 0));
	}
	@SuppressWarnings("unused")
	private boolean isDownloaded(int maAnPham){
		return db.isAnPhamSapBaoSaveDownloaded(maAnPham,sp.getInt("userID", 0));
	}
	/**
	 * Every network action here checks this first and falls back to showThongBao when it returns
	 * false.
	 */
	private boolean checkInternetConnection(){
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
	/**
	 * Notice dialog shown wherever a connection check fails; its OK button only closes it.
	 */
	private void showThongBao(){
		View view=getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(this)
	           .setTitle("Thông báo")
	           .setView(view)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	                 }})
	           .show();
	}
	/**
	 * position indexes arrayAnPham directly, the same list the adapter counts. A saved issue
	 * reopens this screen for that issue; any other issue opens OrderActivity. Both paths finish
	 * this instance.
	 */
	private AdapterView.OnItemClickListener gridviewOnItemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (checkInternetConnection()) {
				int maAnPhamDangChon=arrayAnPham.get(position).getMaAnPham();
				if(isInMyLIB(maAnPhamDangChon)){
					Intent intent=new Intent(NotDownloadedActivity.this,NotDownloadedActivity.class);
					intent.putExtra("MAANPHAM", maAnPhamDangChon);
					intent.putExtra("maLoaiAnPham", arrayAnPham.get(position).getMaLoaiAnPham());
					intent.putExtra("tenLoaiAnPham", arrayAnPham.get(position).getTenLoaiAnPham());
					startActivity(intent);
					finish();
				}else{
					Intent intent=new Intent(NotDownloadedActivity.this,OrderActivity.class);
					intent.putExtra("MAANPHAM", arrayAnPham.get(position).getMaAnPham());
					startActivity(intent);
					finish();
				}
			}else{
				showThongBao();
			}
		}
	};
	/**
	 * Fills the other-issues grid. The background step either copies the retained list, loader and
	 * adapter, or asks the service for the category's other issues. The UI step builds a fresh
	 * loader and adapter only when nothing was retained.
	 */
	private class KhoiTaoGridView extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(obj!=null){
				arrayAnPham=obj.getArrayAnPham();
				downloader=obj.getDownloader();
				adapter=obj.getAdapter();
			}else if(grid!=null && anpham!=null){
				// Requires the grid view and a loaded issue, because the query uses the issue and
				// category ids; otherwise the list stays empty.
				arrayAnPham=services.getCacKyKhac(anpham.getMaAnPham(), anpham.getMaLoaiAnPham(), sp.getInt("userID", 0));
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With an empty list and nothing retained, adapter stays null, so setAdapter below
			// leaves the grid without items.
			if(arrayAnPham.size()>0){
				if(obj==null){
					downloader=new SetImageOnline(NotDownloadedActivity.this,widthSmall);
					adapter=new GridViewAdapter();
				}
				if(textKy!=null)textKy.setText("Ca\u0301c ky\u0300 kha\u0301c :");
				// Thumbnails recycled from the retained adapter keep the height computed by the
				// earlier instance.
				if(obj!=null)heightSmall=obj.getHeightSmall();
			}else{
				if(textKy!=null)textKy.setText("");
			}
			// typeScreen 0 shows 3 columns in landscape and 2 in portrait; types 1 and 2 show 5
			// and 3.
			if(grid!=null){
				if(sp.getInt("typeScreen", 0)!=2 && sp.getInt("typeScreen", 0)!=1){
					if(orientation!=Surface.ROTATION_0 && orientation!=Surface.ROTATION_180){
						grid.setNumColumns(3);
					}else{
						grid.setNumColumns(2);
					}
				}else{
					if(orientation!=Surface.ROTATION_0 && orientation!=Surface.ROTATION_180){
						grid.setNumColumns(5);
					}else grid.setNumColumns(3);
				}
				grid.setAdapter(adapter);
			}
			// Returns the outer scroll to the top after the grid has changed its height.
			if(scrollViewMain!=null)scrollViewMain.smoothScrollTo(0, 0);
		}
	}
	/**
	 * Shared by KhoiTaoGridView, the adapter and the grid click listener; a retained instance
	 * replaces it wholesale.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham=new ArrayList<AnPhamSapBao>();
	private ObjectSave obj;
	/**
	 * getItem and getItemId return placeholders, so code must read items from arrayAnPham by
	 * position.
	 */
	private class GridViewAdapter extends BaseAdapter {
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
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled. The Holder caches child views, and the thumbnail size is set
			// once when a row is inflated.
			View v=convertView;
			Holder holder;
			if(v==null){
				v=inflater.inflate(R.layout.layout_shop_item, null);
				holder=new Holder();
				//imageView
				holder.imageView=(ImageView)v.findViewById(R.id.imageLibraryItem);
				//logoFree
				holder.logoFree=(ImageView)v.findViewById(R.id.logoFree);
				//text
				holder.text=(TextView)v.findViewById(R.id.textTitle);
				holder.text.setTextColor(Color.BLACK);
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				if(heightSmall>0){
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(widthSmall,heightSmall);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					holder.imageView.setLayoutParams(params);
				}
				v.setTag(holder);
			}else{
				holder=(Holder) v.getTag();
			}
			AnPhamSapBao ap=arrayAnPham.get(position);
			if(ap!=null){
				try {
					// Reset on every bind, because a recycled row may still show the badge from
					// the item it held before.
					holder.logoFree.setVisibility(View.GONE);
					// The free badge needs three things: the issue is not in the library, it is
					// not sold online or is priced 0, and AllowFull is 1. InLibrary 0, SaleOnline
					// 1, PriceOnline 0 and AllowFull 1 show the badge; PriceOnline 5 hides it.
					if(ap.getInLibrary()==0 && (ap.getSaleOnline()==0|| ap.getPriceOnline()==0) && ap.getAllowFull()==1){
						holder.logoFree.setVisibility(View.VISIBLE);
					}
					holder.text.setText(ap.getTenAnPham());
					// A thread pool that is full can throw RejectedExecutionException here;
					// catching it keeps the title and badge already set on the row.
					downloader.download(ap, holder.imageView);
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			return v;
		}
		final class Holder{
			ImageView imageView,logoFree;
			TextView text;
		}
	}
	/**
	 * Set in onCreate when a retained ObjectSave was received; it only controls the progress
	 * dialog.
	 */
	private boolean isGetLastNonConfigurationInstance=false;
	/**
	 * Loads the issue record and its cover in the background, fills the header on the UI thread,
	 * then decides what to start next.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!isGetLastNonConfigurationInstance){
				dialog=MyProgressDialog.show(NotDownloadedActivity.this, "", "");
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// With no retained object, the record is loaded here, on the background thread, and the
			// cover is fetched at widthLarge.
			if(obj!=null){
				anpham=obj.getAnpham();
				bitmapCover=obj.getBitmapCover();
				description=obj.getDescription();
			}else{
				LayThongTinAnPham(maAnPham, sp.getInt("userID", 0));
				bitmapCover=getBitmap(anpham,widthLarge);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// anpham is null when there is neither a stored record nor a parsed service reply; the
			// header then stays empty, but the grid task still runs.
			if(anpham!=null){
				imgHinhDaiDien.setImageBitmap(bitmapCover);
				txtTenLoaiAnPham.setText(anpham.getTenLoaiAnPham());
				txtTenAnPham.setText(anpham.getTenAnPham());
				// description is set only from a service reply or from ObjectSave, so an issue
				// loaded from the database leaves it empty and hides the description area.
				if(description.trim().equals("")==false){
					if(scrollView!=null){
						scrollView.setVisibility(View.VISIBLE);
						scrollView.setOnTouchListener(new View.OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Stops the parents from intercepting, so the inner description
								// scroll receives the drag; the outer scroll listener from
								// onCreate turns interception back on.
								v.getParent().requestDisallowInterceptTouchEvent(true);
								return false;
							}
						});
					}
					if(txtDescription!=null){
						if(description.toString().trim().equals("")==false && sp.getInt("typeScreen", 0)!=0){
							txtDescription.setText(Html.fromHtml(description));
						}else txtDescription.setVisibility(View.GONE);
					}
				}else {
					if(scrollView!=null)scrollView.setVisibility(View.GONE);
				}
			}
			// Nulled after dismissal so that onDestroy and a later DownloadImageTask do not act on
			// a closed dialog.
			if(dialog!=null){
				dialog.dismiss();
				dialog=null;
			}
			// Started only after the issue is loaded, because KhoiTaoGridView needs its ids.
			khoiTaoGridView=new KhoiTaoGridView();
			khoiTaoGridView.execute();
			// An issue of the user's library that isn't downloaded yet is downloaded now, then read.
			if(db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0))
					&& !db.isAnPhamSapBaoSaveDownloaded(maAnPham, sp.getInt("userID", 0))
					&& (task==null || task.getStatus()==AsyncTask.Status.FINISHED)){
				// The shared static task, together with the status check above, keeps at most one
				// page download running across instances.
				task=new DownloadImageTask();
				task.execute();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(receiverFinish!=null)
			unregisterReceiver(receiverFinish);
		
		if(dialog!=null)dialog.dismiss();
		
		if(task!=null && task.getStatus()==AsyncTask.Status.RUNNING){
			task.cancel(true);
		}
		handlerQuangCao.removeCallbacks(runnableQuangCao);
		
		System.gc();
	}
	BroadcastReceiver receiverFinish=null;
	/**
	 * Runs on KhoiTaoTask's background thread. The saved-list record wins. The getInfo call is
	 * made only when no record exists and a connection is present, and its reply is mapped into a
	 * new AnPhamSapBao.
	 */
	public void LayThongTinAnPham(int MaAnPham,int UserID){
		anpham=db.getAnPham_Sapbao_Save(MaAnPham, UserID);
		if(anpham==null && checkInternetConnection()){
			SoapObject request=new SoapObject(NAMESPACE,METHOD_NAME);
			
			para=new PropertyInfo();
			para.setName("MaAnPham");
			para.setValue(MaAnPham);
			para.setType(int.class);
			request.addProperty(para);
			
			para=new PropertyInfo();
			para.setName("UserID");
			para.setValue(UserID);
			para.setType(int.class);
			request.addProperty(para);
			
			// Besides the two ids, the service receives the system id and password held by
			// WebServices.
			request.addProperty("SystemID", WebServices.systemID);
			request.addProperty("SPassword", WebServices.sPassword);
			
			SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 encode the request in the form .NET web services expect.
			envelope.dotNet=true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, WebServices.TIMEOUT);
			androidHttpTransport.debug=true;
			try {
				// Transport and parse failures are only logged. getResponse below then fails or
				// returns null, and anpham stays null.
				androidHttpTransport.call(SOAP_ACTION, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			try{
				SoapObject respone=(SoapObject)envelope.getResponse();
				if(respone!=null){
					AnPhamSapBao ap=new AnPhamSapBao();
					
					// anyType{} is the text ksoap2 produces for an empty element; the fields
					// checked against it keep their defaults when empty.
					if(respone.getProperty("MaAnPham").toString().equals("anyType{}")==false)
						ap.setMaAnPham(Integer.parseInt(respone.getProperty("MaAnPham").toString()));
					
					if(respone.getProperty("TenAnPham").toString().equals("anyType{}")==false)
						ap.setTenAnPham(respone.getProperty("TenAnPham").toString());
					
					// Converts the service's day/month/year text into year-month-day. A text that
					// does not parse throws, and the catch below then discards the whole record.
					if(respone.getProperty("NgayPhatHanh").toString().equals("anyType{}")==false){
						String date=respone.getProperty("NgayPhatHanh").toString();
						SimpleDateFormat oldFormat = new SimpleDateFormat("dd/MM/yyyy");
						SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");
						ap.setNgayPhatHanh(newFormat.format(oldFormat.parse(date)));
					}
					
					if(respone.getProperty("SoTrang").toString().equals("anyType{}")==false)
						ap.setSoTrang(Integer.parseInt(respone.getProperty("SoTrang").toString()));
					
					if(respone.getProperty("Description").toString().equals("anyType{}")==false)
						description=respone.getProperty("Description").toString();
					
					if(respone.getProperty("MaLoaiAnPham").toString().equals("anyType{}")==false)
						ap.setMaLoaiAnPham(Integer.parseInt(respone.getProperty("MaLoaiAnPham").toString()));
					
					if(respone.getProperty("LoaiAnPham").toString().equals("anyType{}")==false)
						ap.setTenLoaiAnPham(respone.getProperty("LoaiAnPham").toString());
					
					// The stored image name is ap, the id, an underscore and the last path
					// segment, after backslashes become slashes. HinhDaiDien img\covers\a.jpg with
					// MaAnPham 12 gives ap12_a.jpg.
					if(respone.getProperty("HinhDaiDien").toString().equals("anyType{}")==false){
						String url=respone.getProperty("HinhDaiDien").toString();
						ap.setHinhDaiDien(url);
						url=url.replace("\\", "/");
						String name=url.substring(url.lastIndexOf("/")+1);
						ap.setTenHinh("ap"+Integer.parseInt(respone.getProperty("MaAnPham").toString()) + "_"+ name);
					}
					// A record from the service is never marked as downloaded.
					ap.setIsDownloaded(0);
					// These fields are parsed without the empty-element check. An empty or missing
					// one throws, which discards the record and leaves anpham null.
					ap.setAllowFull(Integer.parseInt(respone.getProperty("AllowFull").toString()));
					ap.setNeedLogin(Integer.parseInt(respone.getProperty("NeedLogin").toString()));
					ap.setAllowPreview(Integer.parseInt(respone.getProperty("AllowPreview").toString()));
					ap.setPreviewPageCount(Integer.parseInt(respone.getProperty("PreviewPageCount").toString()));
					ap.setSaleOnline(Integer.parseInt(respone.getProperty("SaleOnline").toString()));
					ap.setPriceOnline(Integer.parseInt(respone.getProperty("PriceOnline").toString()));
					ap.setSalePrint(Integer.parseInt(respone.getProperty("SalePrint").toString()));
					ap.setPricePrint(Integer.parseInt(respone.getProperty("PricePrint").toString()));
					ap.setSaleSMS(Integer.parseInt(respone.getProperty("SaleSMS").toString()));
					ap.setPriceSMS(Integer.parseInt(respone.getProperty("PriceSMS").toString()));
					ap.setInLibrary(Integer.parseInt(respone.getProperty("InLibrary").toString()));
					ap.setIsRemove(Integer.parseInt(respone.getProperty("IsRemove").toString()));
					ap.setUnRead(Integer.parseInt(respone.getProperty("UnRead").toString()));
					ap.setUserID(sp.getInt("userID", 0));
					anpham=ap;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(receiverFinish!=null)unregisterReceiver(receiverFinish);
		receiverFinish=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("finish.notdownloaded")){
					finish();
				}
			}
		};
		registerReceiver(receiverFinish, new IntentFilter("finish.notdownloaded"));
	}
	private Handler handler=new Handler();
	/**
	 * Schedules runnable, which hides the footer after Cache.timeout; showMenu re-arms it on every
	 * show.
	 */
	private void setTimeOutMenu(){
		handler.postDelayed(runnable,Cache.timeout);
	}
	private void showMenu(){
		if(linearMenu!=null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}
	/**
	 * Cancels the pending hide before hiding, so a toggle right after a show leaves no stale
	 * timer.
	 */
	private void hideMenu(){
		handler.removeCallbacks(runnable);
		if(linearMenu!=null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_toolbar));
			linearMenu.setVisibility(View.GONE);
		}
	}
	private Runnable runnable=new Runnable(){
		@Override
		public void run() {
			hideMenu();
		}
	};
	/**
	 * Toggles the footer according to its current visibility.
	 */
	private void dieuKhienMenu(){
		if(linearMenu!=null){
			if(linearMenu.getVisibility()==View.GONE)showMenu();
			else hideMenu();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the footer only on typeScreen 0. Back either closes or asks to
		// exit. While it asks, the event is consumed, so the default handling doesn't close the
		// screen under the dialog.
		if(keyCode==KeyEvent.KEYCODE_MENU && sp.getInt("typeScreen", 0)==0){
			dieuKhienMenu();
		}
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(sp.getBoolean("isLibraryExist", false)){
				finish();
			}else{
				thoat();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Downloads all page images of maAnPham into pictures/userID/maAnPham and stores the table of
	 * contents. On success it marks the issue as downloaded and switches to the reader.
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The earlier dialog from KhoiTaoTask is already dismissed, because its onPostExecute
			// starts this task only after dismissing it.
			dialog=MyProgressDialog.show(NotDownloadedActivity.this, "Vui l\u00f2ng ch\u01a1\u0300", "Đang download dữ liệu...");
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			folder=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),""+sp.getInt("userID", 0));
            if(!folder.exists()){
            	folder.mkdirs();
            }
            folder=new File(folder, Integer.toString(maAnPham));
            if(!folder.exists()){
            	folder.mkdirs();
            }
            // Takes the stored page list when the database reports the image download as finished;
            // otherwise it fetches the list and inserts every page first.
            boolean exists=db.isDownloadImageFinish(maAnPham, sp.getInt("userID", 0));
            if(exists==true){
            	arrayPage=db.getAllPage(maAnPham,sp.getInt("userID", 0));
            	if(size>0)
            		Cache.setArrayPage(arrayPage);
            }else{
            	arrayPage=services.khoiTaoArrayPage(maAnPham,sp.getInt("userID", 0));
            	for (Page page : arrayPage) {
            		db.insertPage(page,sp.getInt("userID", 0));
				}
            }
            boolean kq;
            if (arrayPage.size() > 0) {
            	for (Page p : arrayPage) {
					// Pages already marked as fully downloaded are skipped, so a repeated run
					// fetches only the missing ones.
					boolean b=db.isFullDownloaded(p.getMaTrang(),sp.getInt("userID", 0));
            		if(b==false){
            			downloadBitmap(p);
            		}
				}
            	// A local WebServices bound to the application context is used for the
            	// table-of-contents call.
            	WebServices services=new WebServices(getApplicationContext());
        		listToc=services.getListTOC(maAnPham,sp.getInt("userID", 0));
        		if(listToc.size()>0){
        			for (TOC toc : listToc) {
						db.insertTOC(toc,sp.getInt("userID", 0));
        			}
        		}
        		kq=true;
            }else kq=false;
			return kq;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// Persists the downloaded flag and broadcasts update.list before opening the
				// reader with the issue and category extras and closing this screen.
				anpham.setIsDownloaded(1);
				db.updateAnPham_Sapbao_Save(anpham);
				Intent intent=new Intent("update.list");
				getApplicationContext().sendBroadcast(intent);
				Intent intent1=new Intent(NotDownloadedActivity.this,SimpleViewPagerActivity.class);
		    	intent1.putExtra("MAANPHAM", maAnPham);
		    	intent1.putExtra("maLoaiAnPham", maLoaiAnPham);
		    	intent1.putExtra("tenLoaiAnPham", tenLoaiAnPham);
		    	startActivity(intent1);
		    	finish();
			}
			if(dialog!=null)dialog.dismiss();
		}
	}
	private ArrayList<TOC> listToc=new ArrayList<TOC>();
	/**
	 * Saves one page's full image under its last URL path segment in folder. The page counts as
	 * fully downloaded only when aes.decryptBitmap can turn the written file into a bitmap.
	 */
	private void downloadBitmap(Page p){
		String url=p.getFullUrl().replace("\\","/");
		String filename=url.substring(url.lastIndexOf("/")+1);
		File f = new File(folder, filename);
		HttpClient httpclient=null;
	    try {
	    	URL urlx = new URL(url);
	    	HttpGet httpRequest = null;           
			try {             
			     httpRequest = new HttpGet(urlx.toURI());           
			     } catch (URISyntaxException e) {             
			     e.printStackTrace();          
			} 
			httpclient = new DefaultHttpClient();
	        HttpResponse response = httpclient.execute(httpRequest);
	        HttpEntity entity = response.getEntity();
	        // Buffers the entire response body in memory before it is written to the file.
	        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	        InputStream is = bufHttpEntity.getContent();
	        OutputStream fos=new FileOutputStream(f);
			
			Utils.copyStream(is,fos);
			fos.close();
			Bitmap b=decodeFile(f);
			if(b!=null){
				p.setFullDownloaded(1);
				db.updatePage(p);
			}
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fetches the cover at widthLarge and updates heightLarge. For 1200x1600: r=1.333 and
	 * reqHeight=354, and since the width is smaller, scale=round(1200/266)=5. 1,920,000/25=76,800
	 * stays under the cap 266*354*2=188,328, so scale remains 5.
	 */
	private Bitmap getBitmap(AnPhamSapBao ap){
    	Bitmap bitmap=null;
    	if(ap!=null){
    		String urlStr=ap.getHinhDaiDien();
			try {
				URL url = new URL(urlStr.replace("\\","/"));  
				HttpGet httpRequest = null;           
				try {             
				     httpRequest = new HttpGet(url.toURI());           
				} catch (URISyntaxException e) {             
				       e.printStackTrace();          
				}  
				HttpClient httpclient = new DefaultHttpClient(); 
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// Buffering makes the content readable twice: first for the bounds, then for the
				// sampled decode.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream is = bufHttpEntity.getContent();
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, o);
				//thuc hien quet lay size bitmap
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				float r=(float)height_tmp/width_tmp;
				int reqWidth=widthLarge;
				int reqHeight=(int)(reqWidth*r);
				heightLarge=reqHeight;
				if (height_tmp > reqHeight || width_tmp > reqWidth) {
					if(width_tmp>height_tmp)
						scale = Math.round((float)height_tmp/ (float)reqHeight);
					else scale = Math.round((float)width_tmp/ (float)reqWidth);
					float totalPixels = width_tmp * height_tmp;
					float totalReqPixelsCap = reqWidth * reqHeight * 2;
					while (totalPixels / (scale * scale) > totalReqPixelsCap) {
						scale++;
					}
				}
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inJustDecodeBounds = false;           
				// BitmapFactory may round a sample size that is not a power of two down to one.
				o2.inSampleSize = scale;
				is.close();
				InputStream is1 = bufHttpEntity.getContent();
				bitmap = BitmapFactory.decodeStream(is1, null, o2);
				is1.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	// The shadow is drawn only on a bitmap that decoded successfully; null passes straight
    	// through.
    	if(bitmap!=null)
    		bitmap=Utils.drawShadow(bitmap);
    	return bitmap;
    }
	/**
	 * Returns null when aes could not be created, so callers treat the file as not yet valid.
	 */
	private Bitmap decodeFile(File f){
		Bitmap b=null;
		if(aes!=null){
			b=aes.decryptBitmap(f,widthLarge);
		}
		return b;
	}
	/**
	 * Asks for confirmation and then broadcasts a finish action for each screen name. This
	 * screen's own action closes it through the receiver registered in onResume; "Không" only
	 * closes the dialog.
	 */
	private void thoat() {
		TextView tv=new TextView(this);
        tv.setText(" Bạn muốn thoát ứng dụng? ");
        new AlertDialog.Builder(this)
           .setTitle("Thông báo")
           .setView(tv)
           .setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
            	   Intent intent= new Intent("FINISH_MYLIST_ACTIVITY");
       			   sendBroadcast(intent);
       			   Intent intent2= new Intent("finish.library");
	     		   sendBroadcast(intent2);
	     		   Intent intent3= new Intent("finish.viewpager");
	     		   sendBroadcast(intent3);
	     		   Intent intent4= new Intent("finish.danhsachanpham");
	     		   sendBroadcast(intent4);
	     		   Intent intent5=new Intent("finish.recyclebin");
	     		   sendBroadcast(intent5);
	     		   Intent intent6= new Intent("finish.search");
	     		   sendBroadcast(intent6);
	     		   Intent intent7= new Intent("finish.notdownloaded");
	     		   sendBroadcast(intent7);
	     		   Intent i=new Intent("finish.explore");
	     		   sendBroadcast(i);
	     		   Intent j=new Intent("finish.chuyenmuc_noibat");
	     		   sendBroadcast(j);
	     		   Intent k=new Intent("finish.shop");
	     		   sendBroadcast(k);
				   // Drops the thumbnail loader reference before the collection hint.
				   if(downloader!=null)downloader=null;
				   System.gc();
				   Intent l=new Intent("finish.order");
		    	   sendBroadcast(l);
               }
           })
           .setNegativeButton("Không", null)
           .show();
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		ObjectSave obj=new ObjectSave();
		obj.setAnpham(anpham);
		obj.setArrayAnPham(arrayAnPham);
		obj.setDownloader(downloader);
		obj.setAdapter(adapter);
		obj.setHeightSmall(heightSmall);
		obj.setBitmapCover(bitmapCover);
		obj.setDescription(description);
		return obj;
	}
	/**
	 * Plain holder for the loaded state handed to the next instance; its fields mirror the
	 * activity fields of the same names.
	 */
	private class ObjectSave{
		private AnPhamSapBao anpham;
		private ArrayList<AnPhamSapBao> arrayAnPham;
		private SetImageOnline downloader;
		private GridViewAdapter adapter;
		private Bitmap bitmapCover;
		private String description;
		private int heightSmall;
		public GridViewAdapter getAdapter() {
			return adapter;
		}
		public void setAdapter(GridViewAdapter adapter) {
			this.adapter = adapter;
		}
		public AnPhamSapBao getAnpham() {
			return anpham;
		}
		public void setAnpham(AnPhamSapBao anpham) {
			this.anpham = anpham;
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
		public Bitmap getBitmapCover() {
			return bitmapCover;
		}
		public void setBitmapCover(Bitmap bitmapCover) {
			this.bitmapCover = bitmapCover;
		}
		public int getHeightSmall() {
			return heightSmall;
		}
		public void setHeightSmall(int heightSmall) {
			this.heightSmall = heightSmall;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
	}
	private Bitmap bitmapCover;
	/**
	 * Tries the cover cache in cacheDir through Utils.getBitmap first. Only if that returns null,
	 * and a connection is present, is the image downloaded and sampled; the shadow is added only
	 * to a downloaded bitmap.
	 */
	private Bitmap getBitmap(AnPhamSapBao ap,int width){
    	Bitmap bitmap=Utils.getBitmap(ap, cacheDir,width,checkInternetConnection());
    	if(bitmap==null){
	    	if(ap!=null && checkInternetConnection()){
	    		String urlStr=ap.getHinhDaiDien();
				try {
					URL url = new URL(urlStr.replace("\\","/"));  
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
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, o);
					//thuc hien quet lay size bitmap
					int width_tmp = o.outWidth, height_tmp = o.outHeight;
					int scale = 1;
					float r=(float)height_tmp/width_tmp;
					int reqWidth=width;
					int reqHeight=(int)(reqWidth*r);
					// A landscape 1600x1200 at width 266 gives r=0.75 and reqHeight=199. Since the
					// width is larger, scale=round(1200/199)=6, and 1,920,000/36=53,333 stays
					// under the cap 266*199*2=105,868.
					if (height_tmp > reqHeight || width_tmp > reqWidth) {
						if(width_tmp>height_tmp)
							scale = Math.round((float)height_tmp/ (float)reqHeight);
						else scale = Math.round((float)width_tmp/ (float)reqWidth);
						float totalPixels = width_tmp * height_tmp;
						float totalReqPixelsCap = reqWidth * reqHeight * 2;
						while (totalPixels / (scale * scale) > totalReqPixelsCap) {
							scale++;
						}
					}
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inJustDecodeBounds = false;
					o2.inDither=false;
					o2.inSampleSize = scale;
					// inScaled false skips density scaling. RGB_565 stores 2 bytes per pixel
					// instead of the 4 used by ARGB_8888.
					o2.inScaled=false;
					o2.inPreferredConfig=Bitmap.Config.RGB_565;
					is.close();
					InputStream is1 = bufHttpEntity.getContent();
					bitmap = BitmapFactory.decodeStream(is1, null, o2);
					is1.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    	if(bitmap!=null)
	    		bitmap=Utils.drawShadow(bitmap);
    	}
    	return bitmap;
    }
	/**
	 * Sizes the logo to two thirds of the horizontal screen side, keeping the drawable's ratio.
	 * For a 900x300 drawable on a 480-wide portrait screen: widthImage 320, heightImage 106.
	 */
	private void setupImageLoading(ImageView image){
		BitmapFactory.Options o=new BitmapFactory.Options();
		o.inJustDecodeBounds=true;
		BitmapFactory.decodeResource(getResources(),R.drawable.x_startscreen_black,o);
		int ow=o.outWidth;
		int oh=o.outHeight;
		float r=(float)ow/oh;
		if(orientation!=Surface.ROTATION_0 && orientation!=Surface.ROTATION_180){
			widthImage=heightScreen*2/3;
			heightImage=(int)(widthImage/r);
		}else{
			widthImage=widthScreen*2/3;
			heightImage=(int)(widthImage/r);
		}
		BitmapFactory.Options o2=new BitmapFactory.Options();
		o2.inJustDecodeBounds=false;
		// getScale reads widthImage and heightImage, so it must run after they are set above.
		o2.inSampleSize=getScale(ow,oh);
		Bitmap b=null;
		try {
			b=BitmapFactory.decodeResource(getResources(),R.drawable.x_startscreen_black,o2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bitmap and size are applied only when the drawable is wider than the target;
		// otherwise the logo keeps the empty image set in onCreate.
		if(b!=null && ow>widthImage){
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(widthImage, heightImage);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			image.setLayoutParams(params);
			image.setImageBitmap(b);
		}
	}
	/**
	 * For the 900x300 logo against 320x106: since the width is larger, scale=round(300/106)=3, and
	 * 270,000/9=30,000 stays under the cap 320*106*2=67,840, so the result is 3.
	 */
	private int getScale(int width_tmp,int height_tmp){
		int scale=1;
		int reqWidth=widthImage;
		int reqHeight=heightImage;
		if (width_tmp > reqWidth || height_tmp > reqHeight) {
			if(width_tmp>height_tmp)
				scale = Math.round((float)height_tmp/ (float)reqHeight);
			else scale = Math.round((float)width_tmp/ (float)reqWidth);
			float totalPixels = width_tmp * height_tmp;
			float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while (totalPixels / (scale * scale) > totalReqPixelsCap) {
				scale++;
			}
		}
		return scale;
	}
	private int widthImage;
	private int heightImage;
	/**
	 * Banner state. It starts false, so the first timer run shows the banner.
	 */
	private boolean isShow=false;
	private Handler handlerQuangCao=new Handler();
	/**
	 * Toggles the banner. Both show and hide re-arm the timer, so the banner alternates every
	 * Cache.timeout until onDestroy removes the pending run. Hide clears any pending run before
	 * re-arming, so only one is queued.
	 */
	private Runnable runnableQuangCao=new Runnable(){
		@Override
		public void run() {
			// Flips the flag first, so the branch below follows the new state.
			isShow=isShow==false?true:false;
			if(isShow)showQuangCao();
			else hideQuangCao();
		}
	};
	/**
	 * Shows the banner with the toolbar animation and re-arms the timer, so the next run hides it.
	 */
	private void showQuangCao(){
		if(layoutQuangCao!=null){
			layoutQuangCao.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_toolbar));
			layoutQuangCao.setVisibility(View.VISIBLE);
			setTimeOutQuangCao();
		}
	}
	private void hideQuangCao(){
		handlerQuangCao.removeCallbacks(runnableQuangCao);
		if(layoutQuangCao!=null){
			layoutQuangCao.setAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_toolbar));
			layoutQuangCao.setVisibility(View.GONE);
			setTimeOutQuangCao();
		}
	}
	/**
	 * Schedules one toggle after Cache.timeout on the banner handler.
	 */
	private void setTimeOutQuangCao(){
		handlerQuangCao.postDelayed(runnableQuangCao, Cache.timeout);
	}
}
