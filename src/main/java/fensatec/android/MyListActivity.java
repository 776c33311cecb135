/*
 * Shows the signed-in user's publications from the local database as a grid, with dialogs to
 * filter by time range and to sort, a sync action, and buttons to the ordering, old issues and
 * utilities screens. Each load builds one SQL string from arrSql[Cache.choiceHienThi], the user id
 * from shared preferences, maLoaiAnPham and arrSapXep[Cache.choiceSapXep]. It runs that string
 * through Database.getAllAnPham_Follow and wraps the rows in a new MyListAdapter set on the grid.
 * onCreate sends the user to login when no user id is stored; otherwise it reuses a retained list
 * and adapter or starts KhoiTaoTask, and onResume registers broadcast receivers that reload,
 * redraw, stop downloads or finish the screen. Two Handler loops run beside this: a footer menu
 * that hides itself after Cache.timeout, and an ad banner toggled every Cache.timeout.
 */
package fensatec.android;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.shop.OrderActivity;
import fensatec.android.shop.TienIchActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;

import sapbao.android.forbes.R;

public class MyListActivity extends Activity{
	private GridView gridDownload=null;
	private ImageView dongBo,back,hienThi,sapXep;
	private Database db=null;
	private TextView tv=null;
	public ImageView recycleBin=null,sapBao=null,tienIch=null;
	private MyListAdapter adapter=null;
	private WebServices getWebServices=null;
	/**
	 * Rows currently shown in the grid. Each query replaces the whole list rather than editing it
	 * in place, and on rotation the list is handed to the next instance through ObjectSave.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham=new ArrayList<AnPhamSapBao>();
	private ImageView imageDowloaded=null;
	private MyProgressDialog dialog=null;
	int orientation=0;
	int width=0,height=0;
	boolean isSortByDate=true;
	/**
	 * Starts at -1 and is set in onCreate. Loads are started only when it is not -1, and its value
	 * is appended to every query as maloaianpham.
	 */
	private int maLoaiAnPham=-1;
	private String tenLoaiAnPham;
	/**
	 * Six labels for showHienThi. Index i selects the filter arrSql[i], so the two arrays must
	 * keep the same order and length.
	 */
	private String[]arrHienThi={"T\u00e2\u0301t ca\u0309","Tha\u0301ng hi\u00ea\u0323n ta\u0323i","3 tha\u0301ng g\u00e2\u0300n nh\u00e2\u0301t","6 tha\u0301ng g\u00e2\u0300n nh\u00e2\u0301t","1 n\u0103m g\u00e2\u0300n nh\u00e2\u0301t","2 n\u0103m g\u00e2\u0300n nh\u00e2\u0301t"};
	/**
	 * Column names placed after order by, indexed by Cache.choiceSapXep and parallel to the three
	 * labels in arrSapXepTitle. Sorting is always descending, so the latest date comes first.
	 */
	private String[]arrSapXep={"ngaymua","ngayphathanh","ngaydoc"};
	private String[]arrSapXepTitle={"Nga\u0300y mua","Nga\u0300y pha\u0301t ha\u0300nh","Nga\u0300y \u0111o\u0323c"};
	/**
	 * Every filter ends with isremove=0 and has no trailing order or limit, because callers append
	 * " and userid=… and maloaianpham=… order by … desc".
	 */
	private String sqlTatCa="select distinct * "+" from anpham "+" where\tisremove=0 ";
	/**
	 * Keeps rows whose ngayphathanh falls in the current calendar month of the current year, using
	 * SQLite strftime.
	 */
	private String sqlThangHienTai="select distinct * "+" from anpham "+" where strftime('%m',ngayphathanh)=strftime('%m','now') "+
			" and strftime('%Y',ngayphathanh)=strftime('%Y','now') and isremove=0 ";
	/**
	 * Counts months as 30-day blocks. A row published 90 days ago gives 90/30=3 and is kept; one
	 * from 91 days ago gives about 3.03 and is dropped. The next three queries use 6, 12 and 24
	 * the same way.
	 */
	private String sql3ThangGanNhat=" select distinct * "+" from anpham "+" where  (julianday('now') - julianday(ngayphathanh))/30<=3 and isremove=0 ";
	private String sql6ThangGanNhat=" select distinct * "+" from anpham "+" where  (julianday('now') - julianday(ngayphathanh))/30<=6 and isremove=0 ";
	private String sql1NamGanNhat=" select distinct * "+" from anpham "+" where  (julianday('now') - julianday(ngayphathanh))/30<=12 and isremove=0 ";
	private String sql2NamGanNhat=" select distinct * "+" from anpham "+" where  (julianday('now') - julianday(ngayphathanh))/30<=24 and isremove=0 ";
	private String[]arrSql={sqlTatCa,sqlThangHienTai,sql3ThangGanNhat,sql6ThangGanNhat,sql1NamGanNhat,sql2NamGanNhat};
	private Button btnSapBao,btnBaoCu,btnTienIch;
	private Button btnSortHienThi,btnSortSapXep,btnDongBo,btnDelete;
	private LinearLayout linearMenu=null;
	private AlertDialog dlg=null;
	private int widthImageView,heightScreen,widthScreen;
	PropertyInfo para;
	int type;
	int soluong=0;
	/**
	 * receiverFinish listens for this action. thoat also sends it, so confirming exit closes this
	 * screen too.
	 */
	public static final String ACTION_FINISH_ACTIVITY="FINISH_MYLIST_ACTIVITY";
	private SharedPreferences sp=null;
	private SharedPreferences.Editor editor=null;
	int vitri;
	/**
	 * Set when the list and adapter are handed to the next instance, so that onDestroy does not
	 * destroy or clear them.
	 */
	private boolean isOnRetainNonConfigurationInstance=false;
	private BroadcastReceiver receiverFinish=null;
	private BroadcastReceiver receiver=null;
	private BroadcastReceiver receiverResume=null;
	private BroadcastReceiver receiverStopDownload=null;
	/**
	 * Static so other screens can read it. It is true from onStart until onDestroy.
	 */
	public static boolean isExist=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  	   	setContentView(R.layout.layout_mylist_view);
	  	db=Database.getInstance(this);
	  	getWebServices=new WebServices(this);
	  	widthScreen=getWindowManager().getDefaultDisplay().getWidth();
	    heightScreen=getWindowManager().getDefaultDisplay().getHeight();
	    orientation = getWindowManager().getDefaultDisplay().getOrientation();
  		// isLibraryExist is written true here and false in onDestroy, which gives a persisted flag
  		// for whether this screen is alive.
  		sp=getSharedPreferences("MyFileRef", MODE_PRIVATE);
	  	editor=sp.edit();
	  	editor.putBoolean("isLibraryExist", true);
	  	editor.commit();
	  	// A stored userID of 0, or no stored value, means nobody is signed in. The login screen
	  	// opens and this instance finishes before any view or banner setup, so the rest of
	  	// onCreate assumes a user.
	  	if(sp.getInt("userID",0)==0){
			Intent intent=new Intent(this,LoginActivity.class);
			intent.putExtra("fromActivity", LoadingActivity.class.getSimpleName());
			startActivity(intent);
			this.finish();
			return;
  	   }
  	   // Replaces the raw rotation read above. The column and banner choices below compare this
  	   // value with the Surface rotation constants.
  	   orientation=Cache.changeOrientation(widthScreen,heightScreen);
  	   Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
  	   tv=(TextView) findViewById(R.id.txtMyListHeader);
  	   gridDownload=(GridView) findViewById(R.id.gridDownload);
  	   linearMenu=(LinearLayout) findViewById(R.id.linear_footer);
		btnSapBao=(Button) findViewById(R.id.btnSapBao);
		btnBaoCu=(Button) findViewById(R.id.btnBaoCu);
		btnTienIch=(Button) findViewById(R.id.btnTienIch);
  	 	// Column count depends on screen class and rotation. typeScreen 2 gives 6 in
  	 	// ROTATION_90/270 and 4 otherwise, 1 gives 5 and 3, and any other value gives 3 and 2.
  	 	if(sp.getInt("typeScreen", 0)==2){
  	 		if(orientation==Surface.ROTATION_90||orientation==Surface.ROTATION_270)gridDownload.setNumColumns(6);
   			else gridDownload.setNumColumns(4);
  	   	}
  	   	else if(sp.getInt("typeScreen", 0)==1){
  	   		if(orientation==Surface.ROTATION_90||orientation==Surface.ROTATION_270)gridDownload.setNumColumns(5);
   			else gridDownload.setNumColumns(3);
  	   	}
  	   	else{
  	   		if(orientation==Surface.ROTATION_90||orientation==Surface.ROTATION_270)gridDownload.setNumColumns(3);
   			else gridDownload.setNumColumns(2);
	  	}
  	   	// adapter is still null here on a fresh start. KhoiTaoTask or the retained ObjectSave
  	   	// supplies the real one later.
  	   	gridDownload.setAdapter(adapter);
  	   	back=(ImageView) findViewById(R.id.btnMyListBack);
  	   	back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thoat();
			}
		});
  	   	// The banner starts invisible. setTimeOutQuangCao begins the cycle that first shows it
  	   	// after Cache.timeout.
  	   	layoutQuangCao=(LinearLayout) findViewById(R.id.layoutQuangCao);
  		imageQuangCao=(ImageView) findViewById(R.id.imageQuangCao);
  		layoutQuangCao.setVisibility(View.INVISIBLE);
		// In ROTATION_0 or ROTATION_180 the target width is a third of the screen width, otherwise
		// a third of the height. For example, a width of 720 in portrait gives 240.
		if(orientation==Surface.ROTATION_0||orientation==Surface.ROTATION_180)
			setupImageQuangCao(imageQuangCao,widthScreen/3);
		else setupImageQuangCao(imageQuangCao,heightScreen/3);
		imageQuangCao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the app's store listing through ACTION_VIEW with a market: URI.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=sapbao.android"));
				startActivity(i);
			}
		});
		setTimeOutQuangCao();
	   	// Some layouts may lack these footer buttons, hence each null check. Ordering needs a
	   	// connection, while old issues and utilities do not.
	   	if(btnSapBao!=null){
	   		btnSapBao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(checkInternetConnection()){
						Intent intent=new Intent(MyListActivity.this,OrderActivity.class);
						startActivity(intent);
					}
					else showThongBao();
				}
			});
	   	}
   		if(btnBaoCu!=null){
	   		btnBaoCu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(MyListActivity.this,RecycleBinActivity.class);
					startActivity(intent);
				}
			});
	   	}
   		if(btnTienIch!=null){
	   		btnTienIch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent=new Intent(MyListActivity.this,TienIchActivity.class);
					startActivity(intent);
				}
			});
	   	}
   		// Screen types 1 and 2 use image buttons from their layout, including sync, display and
   		// sort icons. Type 0 uses text buttons instead, plus the footer menu toggled by the menu
   		// key.
   		if(sp.getInt("typeScreen", 0)==2||sp.getInt("typeScreen", 0)==1){
			hienThi=(ImageView) findViewById(R.id.hienThiImage);
			sapXep=(ImageView) findViewById(R.id.sapXepImage);
			recycleBin=(ImageView) findViewById(R.id.recycleBinButton);
			sapBao=(ImageView) findViewById(R.id.sapBaoButton);
			tienIch=(ImageView) findViewById(R.id.tienIchButton);
			dongBo=(ImageView) findViewById(R.id.dongBoButton);
	   		if(dongBo!=null){
				dongBo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// CapNhatTask runs only when there is a connection; otherwise the offline
						// notice is shown.
						if(checkInternetConnection()) new CapNhatTask().execute();
						else showThongBao();
					}
				});
			}
	   		if(hienThi!=null){
	   			hienThi.setOnClickListener(new View.OnClickListener() {
	   				@Override
	   				public void onClick(View v) {
	   					showHienThi();
	   				}
	   			});	   			
	   		}
	   		if(sapXep!=null){
	   			sapXep.setOnClickListener(new View.OnClickListener() {
	   				@Override
	   				public void onClick(View v) {
	   					showSapXep();
	   				}
	   			});
	   			
	   		}
	   		if(recycleBin!=null){
	   			recycleBin.setOnClickListener(new View.OnClickListener() {
	   				@Override
	   				public void onClick(View v) {
	   					Intent intentBaoCu=new Intent(MyListActivity.this,RecycleBinActivity.class);
	   					startActivity(intentBaoCu);
	   				}
	   			});
	   		}
	   		if(sapBao!=null){
	   			sapBao.setOnClickListener(new View.OnClickListener() {
	   				@Override
	   				public void onClick(View v) {
	   					if(checkInternetConnection()){
	   						Intent intent=new Intent(MyListActivity.this,OrderActivity.class);
	   						startActivity(intent);
	   					}
	   					else showThongBao();
	   				}
	   			});
	   		}
	   		if(tienIch!=null){
	   			tienIch.setOnClickListener(new View.OnClickListener() {
	   				@Override
	   				public void onClick(View v) {
	   					Intent intent=new Intent(MyListActivity.this,TienIchActivity.class);
	   					startActivity(intent);
	   				}
	   			});
	   		}
	   	}
	   	else{
	   		btnSortHienThi=(Button) findViewById(R.id.btnSortHienThi);
			if(btnSortHienThi!=null){
				btnSortHienThi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showHienThi();
					}
				});
			}
			btnSortSapXep=(Button) findViewById(R.id.btnSortSapXep);
			if(btnSortSapXep!=null){
				btnSortSapXep.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showSapXep();
					}
				});
			}
		    btnDongBo=(Button) findViewById(R.id.btn_Dongbo_Library);
			if(btnDongBo!=null){
				btnDongBo.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						if(checkInternetConnection())new CapNhatTask().execute();
						else showThongBao();
					}
				});
			}
	   	}
  	   // The fixed value here is not -1, so the branches below start a load whenever nothing
  	   // usable was retained.
  	   maLoaiAnPham=102;
  	   tenLoaiAnPham="Forbes Vietnam";
  	   tv.setText("THƯ VIỆN");
  	   // After a rotation, the previous instance's list and adapter come back here. An empty
  	   // retained list is queried again instead of being reused.
  	   ObjectSave obj=(ObjectSave) getLastNonConfigurationInstance();
	   if(obj!=null){
		   this.arrayAnPham=obj.getArrayAnPham();
		   if(arrayAnPham.size()>0){
			   adapter=obj.getAdapter();  		   	
			   gridDownload.setAdapter(adapter);
		   }
		   else{
			   if(maLoaiAnPham!=-1)new KhoiTaoTask().execute();
		   }
	   }
	   else{
		   if(maLoaiAnPham!=-1) new KhoiTaoTask().execute();
	   }
	}
	/**
	 * Runs before a destroy caused by a configuration change. The flag stops onDestroy from
	 * releasing the objects returned here.
	 */
	public ObjectSave onRetainNonConfigurationInstance() {
		isOnRetainNonConfigurationInstance=true;
    	ObjectSave obj=new ObjectSave();
		obj.setAdapter(this.adapter);
		obj.setArrayAnPham(this.arrayAnPham);
		return obj;
	 }
	private boolean checkInternetConnection(){
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
	/**
	 * Notice shown when a network action is tried offline; OK only closes it.
	 */
	private void showThongBao(){
    	View view = getLayoutInflater().inflate(R.layout.layout_thongbao, null);
    	new AlertDialog.Builder(this).setTitle("Thông báo").setView(view)
	    	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	        	
	    	            }
	    	    }).show();
	}
    public void showHienThi(){
    	// dlg is cleared first, so the null check below always passes and each call builds a new
    	// dialog.
    	dlg=null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Hi\u00ea\u0309n thi\u0323");
		// The stored choice is preselected. Picking item i stores it in the static
		// Cache.choiceHienThi, which outlives this activity, and reloads with arrSql[i].
		builder.setSingleChoiceItems(arrHienThi,Cache.choiceHienThi, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Cache.choiceHienThi=item;
		        dialog.dismiss();
		        dlg=null;
		        updateList(arrSql[Cache.choiceHienThi]);
		    }
		});
		if(dlg==null){
			dlg=(builder).create();
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning false lets the dialog still handle the key itself.
					if(keyCode==KeyEvent.KEYCODE_BACK){
						dlg.dismiss();
						dlg=null;
					}
					return false;
				}
			});
			dlg.show();
		}
    }
    private void updateList(String sqlStr){
    	// Example: with choiceHienThi=2, userID 7 and choiceSapXep=1, the query ends "…/30<=3 and
    	// isremove=0 and userid=7 and maloaianpham=102 order by ngayphathanh desc".
    	final String sql=sqlStr+" and userid="+sp.getInt("userID", 0)+" and maloaianpham="+maLoaiAnPham+" order by "+arrSapXep[Cache.choiceSapXep]+" desc";
    	// The query string is built before the task starts, so a later change to the display or
    	// sort choice does not affect this run. The task empties and refills its own copy of the
    	// list on its thread; the grid keeps reading the one it was given.
    	arrayAnPham=new ArrayList<AnPhamSapBao>(arrayAnPham);
    	new AsyncTask<Void, Void, Void>() {
    		@Override
    		protected Void doInBackground(Void... params) {
    			arrayAnPham.clear();
    			// The database call returns a new list that replaces the field. The old adapter is
    			// destroyed on the worker thread, and onPostExecute then builds a new one.
    			arrayAnPham=db.getAllAnPham_Follow(sql);
    			if(adapter!=null){
                	adapter.destroy();
                }
    			return null;
    		}
    		@Override
    		protected void onPostExecute(Void result) {
    			// Runs on the main thread, so the grid only changes here.
    			adapter=new MyListAdapter(MyListActivity.this, arrayAnPham);
    			gridDownload.setAdapter(adapter);
    		}
		}.execute();
    	
    }
    /**
     * Same flow as showHienThi, except that it stores the sort index in Cache.choiceSapXep and
     * keeps the current display filter.
     */
    public void showSapXep(){
    	dlg=null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("S\u0103\u0301p x\u00ea\u0301p");
		builder.setSingleChoiceItems(arrSapXepTitle,Cache.choiceSapXep, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        Cache.choiceSapXep=item;
		        dialog.dismiss();
		        dlg=null;
		        updateList(arrSql[Cache.choiceHienThi]);
		    }
		});
		if(dlg==null){
			dlg=(builder).create();
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_BACK){
						dlg.dismiss();
						dlg=null;
					}
					return false;
				}
			});
			dlg.show();
		}
    }
   
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes what onCreate, onStart and onResume set up: clears isExist, stops the banner
		// loop, writes isLibraryExist false, closes any progress dialog and unregisters the
		// receivers.
		isExist=false;
		// the banner's show and hide cycle ends with the screen
		handlerQuangCao.removeCallbacks(runnableQuangCao);
  	    editor=sp.edit();
  	    editor.putBoolean("isLibraryExist", false);
  	    editor.commit();
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
		destroyReceiver();
		// Skipped after onRetainNonConfigurationInstance, because the next instance now owns the
		// adapter and list.
		if(!isOnRetainNonConfigurationInstance){
			if(adapter!=null){
				adapter.destroy();
				adapter.cleanup();
				adapter.clear();
				adapter=null;
			}
	   	    arrayAnPham.clear();
	   	    arrayAnPham=null;
		}
   	 
	}
    private void destroyReceiver(){
   	 // A single try covers all four calls. If one unregister throws, the calls after it are
   	 // skipped and the exception is only printed.
   	 try {
				if(receiver!=null){
					unregisterReceiver(receiver);
				}
				if(receiverFinish!=null){
					unregisterReceiver(receiverFinish);
				}
				if(receiverResume!=null){
					unregisterReceiver(receiverResume);
				}
   			 	if(receiverStopDownload!=null){
   			 		unregisterReceiver(receiverStopDownload);
   			 	}
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    @Override
	protected void onResume() {
		super.onResume();
		// Receivers from an earlier resume are unregistered before new ones are created, so
		// repeated resumes keep only one of each registered.
		try {
			if(receiver!=null){
				unregisterReceiver(receiver);
			}
			if(receiverFinish!=null){
				unregisterReceiver(receiverFinish);
			}
			if(receiverResume!=null){
				unregisterReceiver(receiverResume);
			}
			if(receiverStopDownload!=null){
				unregisterReceiver(receiverStopDownload);
			}
			receiver=new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals("update.list")){
						if(adapter!=null){
						}
						// Reloads synchronously on the main thread with the current filter and
						// sort, then swaps in a new adapter.
						String sql=arrSql[Cache.choiceHienThi]+" and userid="+sp.getInt("userID", 0)+" and maloaianpham="+maLoaiAnPham+" order by "+arrSapXep[Cache.choiceSapXep]+" desc";
						arrayAnPham=db.getAllAnPham_Follow(sql);
						adapter=new MyListAdapter(MyListActivity.this, arrayAnPham);
		                gridDownload.setAdapter(adapter);
					}
				}
			};
			registerReceiver(receiver, new IntentFilter("update.list"));
			receiverFinish=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals(ACTION_FINISH_ACTIVITY)){
						MyListActivity.this.finish();
					}
				}
			};
			registerReceiver(receiverFinish, new IntentFilter(ACTION_FINISH_ACTIVITY));
			receiverResume=new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals("resume.list")){
						// Only asks the existing adapter to redraw; the list itself is not queried
						// again.
						if(adapter!=null)adapter.notifyDataSetChanged();
					}
				}
			};
			registerReceiver(receiverResume, new IntentFilter("resume.list"));
			receiverStopDownload=new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("stopdownload")) {
						// Calls destroy on the current adapter, leaving the list and grid in
						// place.
						if(adapter!=null)adapter.destroy();
					}
				}
			};
			registerReceiver(receiverStopDownload, new IntentFilter("stopdownload"));	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Exit confirmation used by the back arrow and the Back key. "Không" has no listener, so it
	 * only closes the dialog.
	 */
	private void thoat(){
		TextView tv = new TextView(this);
    	tv.setText(" Bạn muốn thoát ứng dụng? ");
		new AlertDialog.Builder(this)
		.setTitle("Thông báo")
		.setView(tv)
		.setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Ask every open screen of the app to close
		    	Intent intent= new Intent("finish.viewpager");
		    	sendBroadcast(intent);
		    	Intent intent1= new Intent("finish.danhsachanpham");
		    	sendBroadcast(intent1);
		    	Intent intent2= new Intent("finish.order");
		    	sendBroadcast(intent2);
		    	Intent intent3= new Intent("finish.recyclebin");
		    	sendBroadcast(intent3);
		    	Intent intent4= new Intent("finish.search");
		    	sendBroadcast(intent4);
		    	Intent intent5= new Intent("finish.notdownloaded");
		    	sendBroadcast(intent5);
		    	Intent intent6= new Intent("finish.shop");
		    	sendBroadcast(intent6);
		    	Intent intent7= new Intent("finish.explore");
		    	sendBroadcast(intent7);
		    	Intent intent8= new Intent("finish.chuyenmuc_noibat");
		    	sendBroadcast(intent8);
		    	Intent intent9= new Intent("finish.library");
		    	sendBroadcast(intent9);
		    	Intent intent10= new Intent(ACTION_FINISH_ACTIVITY);
		    	sendBroadcast(intent10);
		    }
		})
		.setNegativeButton("Không", null) 
		.show();
	}
	/**
	 * Posts runnable to hide the footer after Cache.timeout. showMenu calls this so the menu
	 * closes by itself.
	 */
	private void setTimeOutMenu(){
		handler.postDelayed(runnable, Cache.timeout);
 	}
    private void showMenu(){
		if(linearMenu!=null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}
	private void hideMenu(){
		// Cancels any pending auto-hide first, so an older timeout cannot hide a menu that is
		// opened again soon after.
		handler.removeCallbacks(runnable);
		if(linearMenu!=null){
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_toolbar));
			linearMenu.setVisibility(View.GONE);
		}
    }
    private void dieuKhienMenu(){
		if(linearMenu!=null){
			// Shows the menu only when it is GONE; in any other state it is hidden.
			if(linearMenu.getVisibility()==View.GONE){
				showMenu();
			}
			else{
				hideMenu();
			}
		}
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_MENU){
			// The footer menu exists only for screen type 0, so on other types the menu key only
			// reaches super.
			if(sp.getInt("typeScreen", 0)==0){
				dieuKhienMenu();
			}
		}
		// Back asks for exit confirmation before the event goes to super.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			thoat();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Created with the activity on the main thread, so runnable runs hideMenu there.
	 */
	private Handler handler=new Handler();
	private Runnable runnable=new Runnable() {
		@Override
		public void run() {
			hideMenu();
		}
	};
	private LinearLayout layoutQuangCao=null;
	private ImageView imageQuangCao=null;
	/**
	 * Banner state flipped by runnableQuangCao. It starts false, so the first run shows the
	 * banner.
	 */
	private boolean isShow=false;
	/**
	 * Posts the banner toggle after Cache.timeout. Both showQuangCao and hideQuangCao call this,
	 * which keeps the loop going.
	 */
	private void setTimeOutQuangCao(){
		handlerQuangCao.postDelayed(runnableQuangCao, Cache.timeout);
 	}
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
			layoutQuangCao.setVisibility(View.INVISIBLE);
			// Hiding schedules the runnable again, so the banner keeps cycling between shown and
			// hidden every Cache.timeout until the screen is destroyed.
			setTimeOutQuangCao();
		}
    }
    private Handler handlerQuangCao=new Handler();
	// Alternately shows and hides the ad banner after each timeout
	private Runnable runnableQuangCao=new Runnable() {
		@Override
		public void run() {
			isShow=!isShow;
			if(isShow){
				showQuangCao();
			}else hideQuangCao();
		}
	};
	/**
	 * Decodes only the drawable's bounds first, without pixels, then decodes it with a sample size
	 * from MyUtils.getScale. height is w/r with r=w/h, so it equals h up to float rounding: a
	 * 600x200 image gives r=3.0 and height 200. The width parameter hides the field of the same
	 * name.
	 */
	private void setupImageQuangCao(ImageView image, int width) {
		image.setImageBitmap(null);
		BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(getResources(), R.drawable.sapbao, o);
	    final int w = o.outWidth;
	    final int h = o.outHeight;
	    float r = (float)w/(float)h;
	    final int height=(int) (w/r);
	    o.inJustDecodeBounds = false;
	    o.inSampleSize = MyUtils.getScale(w, h, width, height);
	    final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.sapbao, o);
		image.setImageBitmap(b);
	}
	@Override
	protected void onStart() {
		// Set before super.onStart. It stays true until onDestroy, not onStop.
		isExist=true;
		super.onStart();
	}
	/**
	 * First load: shows a progress dialog, queries on a worker thread, then builds the adapter on
	 * the main thread.
	 */
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// If showing the dialog fails, the exception is printed and the load still runs.
			try {
				dialog = MyProgressDialog.show(MyListActivity.this, "", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			String sql=arrSql[Cache.choiceHienThi]+" and userid="+sp.getInt("userID", 0)+" and maloaianpham="+maLoaiAnPham+" order by"
					+" "+arrSapXep[Cache.choiceSapXep]+" desc";
			arrayAnPham=db.getAllAnPham_Follow(sql);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter=new MyListAdapter(MyListActivity.this, arrayAnPham);
	        gridDownload.setAdapter(adapter);
			if(dialog!=null){
				try {
					dialog.dismiss();
					dialog=null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// On type 0 screens, the footer auto-hide timer starts once the data is shown.
			if(sp.getInt("typeScreen", 0)==0){
				setTimeOutMenu();
			}
			// With an empty library, the ordering screen opens when online, unless
			// OrderActivity.isExist says it is already open. Offline, the notice is shown instead.
			if(arrayAnPham.size()==0){
				if(checkInternetConnection()){
					if(!OrderActivity.isExist){
						Intent intent=new Intent(MyListActivity.this,OrderActivity.class);
						startActivity(intent);
					}
				}
				else showThongBao();
			}
		}
	}
	/**
	 * Carries the list and adapter across a configuration change, through
	 * onRetainNonConfigurationInstance and getLastNonConfigurationInstance.
	 */
	private class ObjectSave{
			private MyListAdapter adapter;
			
			private ArrayList<AnPhamSapBao> arrayAnPham;

			public MyListAdapter getAdapter() {
				return adapter;
			}

			public void setAdapter(MyListAdapter adapter) {
				this.adapter = adapter;
			}

			

			public ArrayList<AnPhamSapBao> getArrayAnPham() {
				return arrayAnPham;
			}

			public void setArrayAnPham(ArrayList<AnPhamSapBao> arrayAnPham) {
				this.arrayAnPham = arrayAnPham;
			}
			
	}
	/**
	 * Calls getWebServices.dongBo_myLibrary with -1 and the stored user id, then queries the local
	 * table again with the current filter and sort.
	 */
	private class CapNhatTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = MyProgressDialog.show(MyListActivity.this, "", "Đang cập nhật...");
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebServices.dongBo_myLibrary(-1, sp.getInt("userID", 0));
				String sql=arrSql[Cache.choiceHienThi]+" and userid="+sp.getInt("userID", 0)+" and maloaianpham="+maLoaiAnPham+" order by"
						+" "+arrSapXep[Cache.choiceSapXep]+" desc";
				arrayAnPham=db.getAllAnPham_Follow(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The grid is rebuilt only when an adapter already exists. If none exists yet, the new
			// rows are stored but not shown until a later load.
			if(adapter!=null){
				adapter=new MyListAdapter(MyListActivity.this, arrayAnPham);
		        gridDownload.setAdapter(adapter);
			}
			if(dialog!=null){
				dialog.dismiss();
				dialog=null;
			}
		}
	}
}
