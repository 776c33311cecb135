/*
 * Shows the signed-in user's saved publications in a grid and keeps them in step with the server.
 * The list is loaded from the local database in the order held by Cache.choiceLibrary. On first
 * creation KhoiTaoTask loads the list and sets the adapter, or opens OrderActivity when the list
 * is empty; it then starts DownloadImageTask to fetch missing cover files into a per-user folder
 * and runs DongBoClass to sync. CapNhatTask and the "update.list" receiver sync and reload on
 * demand. Background tasks replace the list and adapter in shared fields that the main thread
 * reads, and ObjectSave hands both across configuration changes.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.explore.ExploreActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.quick_action.ActionItem;
import fensatec.android.quick_action.QuickAction;
import fensatec.android.shop.OrderActivity;
import fensatec.android.shop.TienIchActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ksoap2.serialization.PropertyInfo;

import sapbao.android.forbes.R;

public class MyLibraryActivity extends Activity{
	private ImageView icon;
	private ImageView sapXep, dongBo, sapBaoOnline, tienIch, khamPha;
	private Button btnSapXep, btnDongBo;
	private GridView gridLibrary;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Database db; // SQLite
	private WebServices services; // web services
	private MyLibraryAdapter adapter = null;
	/**
	 * Each database reload assigns a new list rather than refilling this one, and the grid click
	 * listener indexes into whatever list this field holds at click time.
	 */
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>(); // mảng ấn phẩm
	private MyProgressDialog dialog; // thanh trạng thái
	private int orientation = 0; // tư thế điện thoại
	boolean isSortByDate = true;
	/**
	 * Items of the sort dialog: index 0 maps to the _Save_Date query and index 1 to _Save_Title,
	 * matching the values stored in Cache.choiceLibrary.
	 */
	private String arrSapXep[] = { "S\u0103\u0301p x\u00ea\u0301p theo nga\u0300y", "S\u0103\u0301p x\u00ea\u0301p theo t\u01b0\u0323a \u0111\u00ea\u0300" }; // mảng sắp xếp
	private AlertDialog dlg = null;
	/**
	 * Popup opened by the sapXep icon; each of its actions closes it and sets this back to null
	 * once the action's work is done.
	 */
	private QuickAction qa = null;
	private int widthScreen, heightScreen;
	private float density;
	PropertyInfo para;
	private LinearLayout linearMenu;
	private Button btnSapBao, btnBaoCu, btnTienIch, btnKhamPha;
	private boolean isOnRetainNonConfigurationInstance = false;
	private KhoiTaoTask taskKhoiTao = null;
	private ObjectSave obj;
	/**
	 * Folder for downloaded covers, set in onCreate to Pictures/<userID>/Images_AnPham under the
	 * app's external files directory; insertBitmap names each file by the item's getTenHinh.
	 */
	private File cacheDir;
	/**
	 * Both receivers are created and registered in onResume and unregistered before re-registering
	 * and in onDestroy, so at most one instance of each is registered at a time.
	 */
	private BroadcastReceiver receiver = null;
	BroadcastReceiver receiverFinish;
	int soluong = 0;
	/**
	 * Latest cover download; onDestroy cancels it if it has not finished, and its loop checks
	 * isCancelled before each item.
	 */
	DownloadImageTask task;
	
	// CLASS UPDATE AROUND TASK
	private class KhoiTaoTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Initial load: shows a progress dialog, reads the list in the stored sort order off the
		 * main thread, then sets up the grid and chains the cover download and the server sync.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog goes into the shared field, which onPostExecute and onDestroy
			// both dismiss and clear.
			dialog = MyProgressDialog.show(MyLibraryActivity.this, "", "");
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Cache.choiceLibrary 0 selects the _Save_Date query and any other value selects
			// _Save_Title; both are keyed by the stored userID, which defaults to 0.
			if(Cache.choiceLibrary == 0)
				arrayAnPham = db.getAllAnPhamSapBao_Save_Date(sp.getInt("userID", 0));
			else
				arrayAnPham = db.getAllAnPhamSapbao_Save_Title(sp.getInt("userID", 0));
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// With an empty result no adapter is built, so the grid receives the field's earlier
			// value (null on a first load) and the user is sent to OrderActivity instead.
			boolean isNull = true;
			if(arrayAnPham.size() > 0)
			{
				adapter = new MyLibraryAdapter(MyLibraryActivity.this, arrayAnPham);
				isNull = false;
			}
			
			gridLibrary.setAdapter(adapter);
			if(dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
			
			if(isNull)
			{
				Intent intent = new Intent(MyLibraryActivity.this, OrderActivity.class);
				startActivity(intent);
			}
			else
			{
				// Download Image
				if(checkInternetConnection())
				{
					if(arrayAnPham.size() > 0)
					{
						// The task iterates the list passed here, not the field, so later
						// reassignments of arrayAnPham do not change what it downloads.
						task = new DownloadImageTask();
						task.execute(arrayAnPham);
					}
				}
			}
			
			// Only typeScreen 0 gets the timed footer menu: hideMenu is scheduled to run after
			// Cache.timeout milliseconds.
			if(sp.getInt("typeScreen", 0) == 0)
				setTimeOutMenu(); // Time out cho menu
			
			if(checkInternetConnection())
			{
				// The sync starts after the grid is already shown and does not reload the list
				// from the database; when it ends it only asks the current adapter to redraw.
				DongBoClass dongbo = new DongBoClass();
				dongbo.execute();
			}
		}
	}
	
	private class DongBoClass extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			// Every call to dongBo_myLibrary in this class passes -1 as the first argument, along
			// with the stored userID.
			if(checkInternetConnection())
			{
				services.dongBo_myLibrary(-1, sp.getInt("userID", 0));
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// adapter is still null when the first load found no items.
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	

	// SHOW CHOICE SORT
	public void showChoice() 
	{
		// Opens a single-choice sort dialog with the current Cache.choiceLibrary checked. Picking
		// a different item stores it and reloads with the matching query in a task; picking the
		// checked item only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("S\u0103\u0301p x\u00ea\u0301p");
		builder.setSingleChoiceItems(arrSapXep, Cache.choiceLibrary,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	if (item != Cache.choiceLibrary) 
                	{
                        Cache.choiceLibrary = item;
                        // The task below empties and refills its own copy on its thread; the grid
                        // and the cover download keep reading the list they were given.
                        arrayAnPham = new ArrayList<AnPhamSapBao>(arrayAnPham);
                        if(item == 0)
                        {
                        	new AsyncTask<Void, Void, Void>()
                        	{
                        		@Override
                        		protected Void doInBackground(Void... params) {
            						arrayAnPham.clear();
            						arrayAnPham = db.getAllAnPhamSapBao_Save_Date(sp.getInt("userID", 0));
            						return null;
            					}
                        		@Override
                        		protected void onPostExecute(Void result) {
                        			if(!isCancelled())
                        			{
            							adapter = new MyLibraryAdapter(MyLibraryActivity.this, arrayAnPham);
            							gridLibrary.setAdapter(adapter);
                        			}
            					}
                        	}.execute();
                        }
                        else
                        {
                        	new AsyncTask<Void, Void, Void>()
                        	{
                        		@Override
                        		protected Void doInBackground(Void... params) {
            						arrayAnPham.clear();
            						arrayAnPham = db.getAllAnPhamSapbao_Save_Title(sp.getInt("userID", 0));
            						return null;
            					}
                        		@Override
                        		protected void onPostExecute(Void result) {
                        			if(!isCancelled())
                        			{
                        				adapter = new MyLibraryAdapter(MyLibraryActivity.this, arrayAnPham);
            							gridLibrary.setAdapter(adapter);
                        			}
            					}
                        	}.execute();
                        }
                	}
                    
                    // dialog here is the DialogInterface parameter, which shadows the
                    // progress-dialog field, so this closes the sort dialog itself.
                    if(dialog != null)
                    	dialog.dismiss();
                    
                    dlg = null;
                }
		});
		
		// A non-null dlg means a sort dialog is already showing, so a second tap does not open
		// another one. It is cleared when an item is picked, Back is pressed or a tap outside
		// cancels the dialog.
		if(dlg == null)
		{
			dlg = builder.create();
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dlg = null;
				}
			});
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						dlg.dismiss();
						dlg = null;
					}
					// Returning false lets the default Back handling run after dlg has been
					// cleared.
					return false;
				}
			});
			dlg.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the preferences and db must be ready for the tasks started at the end,
		// and cacheDir must exist before any cover download writes into it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mylibrary);

		// SHARED PREFERENCE
		sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		editor = sp.edit();
		// isLibraryExist stays true while this activity exists; onDestroy sets it back to false.
		editor.putBoolean("isLibraryExist", true);
		editor.commit();

		// SQL CLASS
		db = Database.getInstance(this);

		// WEB SERVICES CLASS
		services = new WebServices(this);
		
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		// The rotation read just above is overwritten by Cache.changeOrientation, computed from
		// width and height; the result is compared with Surface rotation constants when choosing
		// the column count.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		
		// Khởi tạo icon toolbar
		icon = (ImageView) findViewById(R.id.imageView1);
		
		// INIT FOLDER IMAGE
		cacheDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "" + sp.getInt("userID", 0)); // Pictures/userID/
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		
		cacheDir = new File(cacheDir, "Images_AnPham"); // Pictures/userID/Images_AnPham/ 
		if(!cacheDir.exists())
			cacheDir.mkdirs();
			
		// Bắt sự kiện icon toolbar
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thoat();
			}
		});
		
		// typeScreen 1 or 2 uses the icon toolbar with a QuickAction sort popup; any other value
		// uses the text buttons and showChoice.
		if(sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1)
		{
			sapXep = (ImageView) findViewById(R.id.sapXepButton);
			dongBo = (ImageView) findViewById(R.id.dongBoButton);
			sapBaoOnline = (ImageView) findViewById(R.id.sapBaoButton);
			tienIch = (ImageView) findViewById(R.id.tienIchButton);
			khamPha = (ImageView) findViewById(R.id.khamPhaButton);
			
			// Each view is null-checked because the layout in use may not contain it, and
			// findViewById returns null for an absent id.
			if(khamPha != null)
			{
				khamPha.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						if(checkInternetConnection())
						{
							Intent intent = new Intent(MyLibraryActivity.this, ExploreActivity.class);
							startActivity(intent);
						}
						else
						{
							showThongBao();
						}
					}
				});
			}
			
			// The three popup items are built once here and captured by the sapXep listener, which
			// wraps them in a new QuickAction on every tap.
			ActionItem titleItem = new ActionItem();
			titleItem.setTitle("S\u0103\u0301p x\u00ea\u0301p theo t\u01b0\u0323a \u0111\u00ea\u0300");
			titleItem.setIcon(getResources().getDrawable(R.drawable.ic_sapxep_down));
			titleItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike showChoice, these popup items do not update Cache.choiceLibrary, so
					// later reloads by CapNhatTask or the broadcast use the previously stored
					// order.
					new AsyncTask<Void, Void, Void>() 
					{
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							dialog = MyProgressDialog.show(MyLibraryActivity.this, "", "Loading...");
						}
						@Override
						protected Void doInBackground(Void... params) {
							
							arrayAnPham.clear();
							arrayAnPham = db.getAllAnPhamSapbao_Save_Title(sp.getInt("userID", 0));
							return null;
						}
						@Override
						protected void onPostExecute(Void result) 
						{
							if(!isCancelled())
							{
								adapter = new MyLibraryAdapter(MyLibraryActivity.this, arrayAnPham);
								gridLibrary.setAdapter(adapter);
							}
							
							if(qa != null)
							{
								qa.dismiss();
								qa = null;
							}
							
							if(dialog != null)
							{
								dialog.dismiss();
								dialog = null;
							}
						}
					}.execute();
				}	
			});
			
			ActionItem dateItem = new ActionItem();
			dateItem.setTitle("S\u0103\u0301p x\u00ea\u0301p theo nga\u0300y");
			dateItem.setIcon(getResources().getDrawable(R.drawable.ic_sapxep_up));
			dateItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AsyncTask<Void, Void, Void>() 
					{
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							dialog = MyProgressDialog.show(MyLibraryActivity.this, "", "Loading...");
						}
						@Override
						protected Void doInBackground(Void... params) {
							
							arrayAnPham.clear();
							arrayAnPham = db.getAllAnPhamSapBao_Save_Date(sp.getInt("userID", 0));
							return null;
						}
						@Override
						protected void onPostExecute(Void result) 
						{
							if(!isCancelled())
							{
								adapter = new MyLibraryAdapter(MyLibraryActivity.this, arrayAnPham);
								gridLibrary.setAdapter(adapter);
							}
							
							if(qa != null)
							{
								qa.dismiss();
								qa = null;
							}
							
							if(dialog != null)
							{
								dialog.dismiss();
								dialog = null;
							}
						}
					}.execute();
				}
			});
			
			ActionItem baocuItem = new ActionItem();
			baocuItem.setTitle("Ba\u0301o cu\u0303");
			baocuItem.setIcon(getResources().getDrawable(R.drawable.ic_recyclebin_up));
			baocuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(qa != null)
					{
						qa.dismiss();
						qa = null;
					}
					
					// The popup is closed before leaving, so it is not still showing when the user
					// returns.
					Intent intent = new Intent(MyLibraryActivity.this, RecycleBinActivity.class);
					startActivity(intent);
				}
			});
			
			if(sapXep != null)
			{
				sapXep.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							qa = new QuickAction(v);
							qa.addActionItem(titleItem);
							qa.addActionItem(dateItem);
							qa.addActionItem(baocuItem);
							qa.setAnimStyle(QuickAction.ANIM_FROM_RIGHT);
							qa.show();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
			
			if(dongBo != null)
			{
				dongBo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(checkInternetConnection())
						{
							new CapNhatTask().execute();
						}
						else
						{
							showThongBao();
						}
					}
				});
			}
			
			if(sapBaoOnline != null)
			{
				sapBaoOnline.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(checkInternetConnection())
						{
							Intent intent = new Intent(MyLibraryActivity.this, OrderActivity.class);
							startActivity(intent);
						}
						else
						{
							showThongBao();
						}
					}
				});
			}
			
			if(tienIch != null)
			{
				tienIch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyLibraryActivity.this, TienIchActivity.class);
						startActivity(intent);
					}
				});
			}
		}
		else
		{
			// If anything in this block throws, the rest of it is skipped and the exception is
			// only printed, so the buttons after the failing line get no listeners.
			try
			{
				Typeface face = Typeface.createFromAsset(getAssets(), 
						"fonts/DroidSansFallback.ttf");
				
				btnSapXep = (Button) findViewById(R.id.btn_Sapxep_Library);
				btnDongBo = (Button) findViewById(R.id.btn_Dongbo_Library);
				
				// The asset font is applied only when Cache.isChina is set; otherwise the buttons
				// keep their layout font.
				if(Cache.isChina)
				{
					btnSapXep.setTypeface(face);
					btnDongBo.setTypeface(face);
				}
				
				btnDongBo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(checkInternetConnection())
						{
							new CapNhatTask().execute();
						}
						else
						{
							showThongBao();
						}
					}
				});
				
				btnSapXep.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showChoice();
					}
				});
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// CLASS GRID VIEW
		gridLibrary = (GridView) findViewById(R.id.gridLibrary);

		// SỰ KIỆN CLICK VÀO GRID VIEW
		gridLibrary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unused")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes arrayAnPham directly, so it matches the tapped cell only while
				// the field holds the list the grid's adapter was built from.
				AnPhamSapBao ap = arrayAnPham.get(position);
				
				// chuyển qua màn hình danh sách ap
				if(ap != null)
				{
					int maLoaiAnPham = ap.getMaLoaiAnPham();
					Intent intent = new Intent(MyLibraryActivity.this, MyListActivity.class);
					// MyListActivity receives the type id and name of the tapped item under the
					// keys maLoaiAnPham and tenLoaiAnPham.
					intent.putExtra("maLoaiAnPham", maLoaiAnPham);
					intent.putExtra("tenLoaiAnPham", ap.getTenLoaiAnPham());
					startActivity(intent);
				}
			}
		});
		
		linearMenu = (LinearLayout) findViewById(R.id.linear_footer);
		btnSapBao = (Button) findViewById(R.id.btnSapBao);
		btnBaoCu = (Button) findViewById(R.id.btnBaoCu);
		btnTienIch = (Button) findViewById(R.id.btnTienIch);
		btnKhamPha = (Button) findViewById(R.id.btnKhamPha);
		
		// Footer buttons exist only in some layouts; each opens its screen directly, and only
		// KhamPha first checks for a connection.
		if(btnSapBao != null)
		{
			btnSapBao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyLibraryActivity.this, OrderActivity.class);
					startActivity(intent);
				}
			});
		}
		
		if(btnBaoCu != null)
		{
			btnBaoCu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyLibraryActivity.this, RecycleBinActivity.class);
					startActivity(intent);
				}
			});
		}
		
		if(btnTienIch != null)
		{
			btnTienIch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyLibraryActivity.this, TienIchActivity.class);
					startActivity(intent);
				}
			});
		}
		
		if(btnKhamPha != null)
		{
			btnKhamPha.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(checkInternetConnection())
					{
						Intent intent = new Intent(MyLibraryActivity.this, ExploreActivity.class);
						startActivity(intent);
					}
					else
					{
						showThongBao();
					}
				}
			});
		}

		// Example: the text-button layout gets 2 columns in rotation 0 or 180 and 3 otherwise; the
		// icon layout gets 3 and 5.
		if(sp.getInt("typeScreen", 0) != 2 && sp.getInt("typeScreen", 0) != 1)
		{
			if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
				gridLibrary.setNumColumns(2);
			else
				gridLibrary.setNumColumns(3);
		}
		else
		{
			if(orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180)
				gridLibrary.setNumColumns(3);
			else
				gridLibrary.setNumColumns(5);
		}
		
		// A non-null result means this is a recreation after a configuration change and the
		// previous instance handed over its list and adapter; this local obj shadows the field of
		// the same name.
		ObjectSave obj = (ObjectSave) getLastNonConfigurationInstance();
		
		if(obj == null)
		{
			// BẮT ĐẦU LOAD DỮ LIỆU ẤN PHẨM TỪ SQLITE
			taskKhoiTao = new KhoiTaoTask();
			taskKhoiTao.execute();
		}
		else
		{
			arrayAnPham = obj.getArrayAnPham();
			// An empty retained list falls back to a fresh KhoiTaoTask. The reuse path itself
			// starts no sync, no cover download and no menu timeout.
			if(arrayAnPham.size() > 0)
			{
				adapter = obj.getAdapter();
				gridLibrary.setAdapter(adapter);
			}
			else
			{
				// BẮT ĐẦU LOAD DỮ LIỆU ẤN PHẨM TỪ SQLITE
				taskKhoiTao = new KhoiTaoTask();
				taskKhoiTao.execute();
			}
		}
	}
	
	
	
	private class CapNhatTask extends AsyncTask<Void, Void, Void>
	{
		
		/**
		 * Manual sync from the dongBo icon or button: syncs with the server, reloads in the stored
		 * sort order, rebuilds the grid and then fetches missing covers.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			dialog = MyProgressDialog.show(MyLibraryActivity.this, "", "\u0110ang \u0111\u00f4\u0300ng b\u00f4\u0323...");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// An exception from the sync or the query is printed, and onPostExecute still runs
			// with whatever arrayAnPham holds at that point.
			try
			{
				// ĐỒNG BỘ THƯ VIỆN
				if(checkInternetConnection())
				{
					services.dongBo_myLibrary(-1, sp.getInt("userID", 0));
				}
				
				// load lại từ đầu
				if(Cache.choiceLibrary == 0)
					arrayAnPham = db.getAllAnPhamSapBao_Save_Date(sp.getInt("userID", 0));
				else
					arrayAnPham = db.getAllAnPhamSapbao_Save_Title(sp.getInt("userID", 0));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// SHOW ẤN PHẨM LÊN GRID VIEW, also when the first load found none and left no adapter
			adapter = new MyLibraryAdapter(MyLibraryActivity.this, arrayAnPham);
			gridLibrary.setAdapter(adapter);
		
			if(dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
			
			// Download ảnh
			if(checkInternetConnection() && arrayAnPham.size() > 0)
			{
				task = new DownloadImageTask();
				task.execute(arrayAnPham);
			}
		}
	}

	private class DownloadImageTask extends AsyncTask<ArrayList<AnPhamSapBao>, Void, Void>
	{
		
		@SuppressWarnings("unused")
		@Override
		protected Void doInBackground(ArrayList<AnPhamSapBao>... params) 
		{
			// Only params[0] is used. Because isCancelled is checked before each item,
			// cancel(true) from onDestroy stops the loop from starting further items.
			for(int i = 0; i < params[0].size(); i++)
			{
				AnPhamSapBao ap = params[0].get(i);
				if(isCancelled() == false)
					insertBitmap(ap);
				
			}
			return null;
		}
		
	}
	
	/**
	 * Downloads one cover into cacheDir under the item's getTenHinh name. It does nothing when
	 * that file already exists or there is no connection, so any file present counts as complete.
	 */
	private void insertBitmap(AnPhamSapBao ap)
	{
		if(ap != null)
		{
			String tenHinh = ap.getTenHinh();
			String urlStr = ap.getHinhDaiDien();
			
			
			File f = new File(cacheDir, tenHinh);
			
			try
			{	
				if(!f.exists())
				{
					if(checkInternetConnection())
					{
						// Backslashes in the stored address become forward slashes before parsing;
						// for example, a path written as img\a.jpg becomes img/a.jpg.
						URL url = new URL(urlStr.replace("\\", "/" ));
			            HttpGet httpRequest = null;
			 
			            try 
			            {
			            	httpRequest = new HttpGet(url.toURI());
			            } 
			            catch (URISyntaxException e) 
			            {
			                e.printStackTrace();
			            }
			 
			            HttpClient httpclient = new DefaultHttpClient();
			            HttpResponse response = httpclient.execute(httpRequest);
			            // An error answer is not a cover: nothing is written, so a later load
			            // tries again.
			            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			            	return;
			 
			            HttpEntity entity = response.getEntity();
			            // The response body is buffered first and then copied into the file
			            // through Utils.copyStream.
			            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			            InputStream is = bufHttpEntity.getContent();
			            
			            // The file is created only after a 200 reply; if the copy throws, the
			            // catch below removes what was written.
			            OutputStream os = new FileOutputStream(f);
		                Utils.copyStream(is, os);
		                os.close();
		                is.close();
					}
					
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// a cover cut off midway is dropped, so that it is fetched again
				f.delete();
			}
		}
	}
	
	// CHECK INTERNET CONNECTION
	private boolean checkInternetConnection() 
	{
		// Called both from listeners on the main thread and from doInBackground of the tasks here.
		return MyUtils.checkInternetConnection(getApplicationContext());
	}
	
	// SHOW THÔNG BÁO
	private void showThongBao()
	{
		// Notice dialog with the layout_thongbao content, shown wherever an action needs a
		// connection and none is found; its OK button only closes it.
		LayoutInflater li = getLayoutInflater();
		View view = li.inflate(R.layout.layout_thongbao, null);
		
		new AlertDialog.Builder(this)
		.setTitle("Thông báo")
		.setView(view) 
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).show();
	}

	@Override
	protected void onDestroy() {
		// Undoes what onCreate and onResume set up: clears isLibraryExist, unregisters both
		// receivers, cancels an unfinished cover download and closes any progress dialog.
		super.onDestroy();
		
		editor = sp.edit();
		editor.putBoolean("isLibraryExist", false);
		editor.commit();
		
		if(receiver != null)
			unregisterReceiver(receiver);
		
		if(receiverFinish != null)
			unregisterReceiver(receiverFinish);
		
		if(task != null && task.getStatus() != AsyncTask.Status.FINISHED)
		{
			task.cancel(true);
			task = null;
		}
		
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		
		System.gc();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Receivers are recreated on every resume, so unregistering the previous ones first keeps
		// a single registration of each action.
		if(receiver != null)
			unregisterReceiver(receiver);
		
		if(receiverFinish != null)
			unregisterReceiver(receiverFinish);
		
		// UPDATE AROUND

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// onReceive runs on the main thread, so the sync and the database reload below run
				// in a task. The server sync happens only when the broadcast carries extras; the
				// reload always happens, in the stored sort order.
				if (intent.getAction().equals("update.list") ) 
				{
					final Bundle b = intent.getExtras();
					new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params) {
							if(b != null)
							{
								// ĐỒNG BỘ THƯ VIỆN
								if(checkInternetConnection())
								{
									services.dongBo_myLibrary(-1, sp.getInt("userID", 0));
								}
							}
							
							if(Cache.choiceLibrary == 0)
								arrayAnPham = db.getAllAnPhamSapBao_Save_Date(sp.getInt("userID", 0));
							else
								arrayAnPham = db.getAllAnPhamSapbao_Save_Title(sp.getInt("userID", 0));
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							adapter = new MyLibraryAdapter(MyLibraryActivity.this, arrayAnPham);
							gridLibrary.setAdapter(adapter);
						}
					}.execute();
				}
			}
		};
		
		registerReceiver(receiver, new IntentFilter("update.list"));
		
		receiverFinish = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// thoat sends this action as the last of its broadcasts, which closes this screen
				// after the others have been told to finish.
				if (intent.getAction().equals("finish.library") ) 
				{
					finish();
				}
			}
		};
		
		registerReceiver(receiverFinish, new IntentFilter("finish.library"));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Asks for confirmation. The Thoát button sends eleven broadcasts, the last being
	 * finish.library, which closes this activity through receiverFinish; Không only closes the
	 * dialog.
	 */
	private void thoat()
	{
		TextView tv = new TextView(this);
		tv.setText(" Bạn muốn thoát ứng dụng? ");
		new AlertDialog.Builder(this)
		.setTitle("Thông báo")
		.setView(tv) 
		.setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				Intent intent = new Intent("FINISH_MYLIST_ACTIVITY");
				sendBroadcast(intent);
				
				Intent intent1 = new Intent("finish.viewpager");
				sendBroadcast(intent1);
				
				Intent intent2 = new Intent("finish.danhsachanpham");
				sendBroadcast(intent2);
				
				Intent intent3 = new Intent("finish.order");
				sendBroadcast(intent3);
				
				Intent intent4 = new Intent("finish.recyclebin");
				sendBroadcast(intent4);
				
				Intent intent5 = new Intent("finish.search");
				sendBroadcast(intent5);
				
				Intent intent6 = new Intent("finish.notdownloaded");
				sendBroadcast(intent6);
				
				Intent intent7 = new Intent("finish.shop");
				sendBroadcast(intent7);
				
				Intent intent8 = new Intent("finish.explore");
				sendBroadcast(intent8);
				
				Intent intent9 = new Intent("finish.chuyenmuc_noibat");
				sendBroadcast(intent9);
				
				Intent intent10 = new Intent("finish.library");
				sendBroadcast(intent10);
			}
		}).setNegativeButton("Không", null).show();
	}
	
	/**
	 * setTimeOutMenu and hideMenu post and remove this same runnable, so hideMenu also cancels a
	 * pending timeout.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			hideMenu();
		}
	};
	
	private void setTimeOutMenu()
	{
		handler.postDelayed(runnable, Cache.timeout);
	}
	
	/**
	 * Each show posts a new timeout. If several are pending, the first hideMenu run removes the
	 * rest.
	 */
	private void showMenu()
	{
		if(linearMenu != null)
		{
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.show_toolbar));
			linearMenu.setVisibility(View.VISIBLE);
			setTimeOutMenu();
		}
	}
	
	private void hideMenu()
	{
		handler.removeCallbacks(runnable);
		
		if(linearMenu != null)
		{
			linearMenu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_toolbar));
			linearMenu.setVisibility(View.GONE);
		}
	}
	
	// Xử lý hàm này để bắt show menu
	private void dieuKhienMenu()
	{
		// Toggles the footer: a GONE footer is shown with the show_toolbar animation, and any
		// other visibility hides it.
		if(linearMenu != null)
		{
			if(linearMenu.getVisibility() == View.GONE)
			{
				showMenu();
			}
			else
			{
				hideMenu();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The Menu key toggles the footer only in typeScreen 0, and the event still goes on to the
		// default handling below.
		if(keyCode == KeyEvent.KEYCODE_MENU) 
		{
			if(sp.getInt("typeScreen", 0) == 0)
			{
				dieuKhienMenu();
			}
		}
		
		// Back never closes the activity directly; it opens the exit confirmation and consumes the
		// event.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			thoat();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public ObjectSave onRetainNonConfigurationInstance() {
		// Called by the system before a configuration change; the returned object reaches the new
		// instance through getLastNonConfigurationInstance in onCreate, which reuses the same list
		// and adapter objects.
		isOnRetainNonConfigurationInstance = true;
		obj = new ObjectSave();
		obj.setAdapter(adapter);
		obj.setArrayAnPham(arrayAnPham);
		return obj;
	}
	
	/**
	 * Holder for the list and adapter carried from one instance of the activity to the next.
	 */
	private class ObjectSave
	{
		private ArrayList<AnPhamSapBao> arrayAnPham;
		private MyLibraryAdapter adapter;
		
		public ArrayList<AnPhamSapBao> getArrayAnPham() {
			return arrayAnPham;
		}
		public void setArrayAnPham(ArrayList<AnPhamSapBao> arrayAnPham) {
			this.arrayAnPham = arrayAnPham;
		}
		public MyLibraryAdapter getAdapter() {
			return adapter;
		}
		public void setAdapter(MyLibraryAdapter adapter) {
			this.adapter = adapter;
		}
	}
}
