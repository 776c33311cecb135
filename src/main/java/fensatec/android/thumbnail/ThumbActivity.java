/*
 * Shows the publication's cached pages as a thumbnail grid and returns to the reader when a
 * thumbnail is tapped. onCreate reads the display preferences and the starting position from the
 * intent, sets the grid's column count, and binds a ThumbAdapter_Offline over the page list from
 * Cache. Across a configuration change, onRetainNonConfigurationInstance passes the adapter and
 * the selected row to the next onCreate. The isOnRetainNonConfigurationInstance flag tells
 * onDestroy whether to keep or clear the adapter's image cache, and the close button and Back both
 * clear it before finish().
 */
package fensatec.android.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.Page;

import java.io.File;
import java.util.ArrayList;

import sapbao.android.forbes.R;

public class ThumbActivity extends Activity{
	//khai bao bien
	private GridView gv;
	private ArrayList<Page> arrPage = new ArrayList<Page>();
	private ImageView btnClose;
	private ThumbAdapter_Offline adapter_offline;
	private Database db;
	
	private int size = 0;
	private File folder;
	private SharedPreferences sp;
	private int orientation = 0;
	/**
	 * Grid row to select: it comes from the intent, then follows item selection so it can be
	 * handed on across a rotation.
	 */
	private int vitri = 0;
	private int widthScreen, heightScreen;
	private int orientationReceive;
	private ObjectSave obj;
	/**
	 * True while the adapter is being handed to the next instance; onDestroy clears the adapter's
	 * image cache only when this is false.
	 */
	private boolean isOnRetainNonConfigurationInstance = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//allow screen in portrait mode
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("MyFileRef",Context.MODE_PRIVATE);
		// Only typeScreen 2 leaves the orientation free; any other value, including the default 0,
		// locks the screen to portrait.
		if(sp.getInt("typeScreen", 0)!=2){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		//linking with thumb layout
		setContentView(R.layout.layout_thumb);
		//init value
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		orientation = getWindowManager().getDefaultDisplay().getOrientation();
		orientation=Cache.changeOrientation(widthScreen, heightScreen);
		//get database
		db = Database.getInstance(this);
		
		Bundle bundle = this.getIntent().getExtras();
		vitri = bundle.getInt("vitri");
		orientationReceive = bundle.getInt("orientation");
		// Each grid row holds two pages, so the position is halved, e.g. 6 becomes 3; in landscape
		// it is halved only when the sender reported rotation 0 or 180.
		if(orientation==Surface.ROTATION_0 ||orientation== Surface.ROTATION_180){
			vitri = vitri/2;
		}
		else{
			if(orientationReceive == Surface.ROTATION_0 || orientationReceive==Surface.ROTATION_180){
				vitri = vitri/2;
			}
		}
		
		//init gridview
		gv = (GridView) findViewById(R.id.gridview);
		// typeScreen 1 or 2 gets 2 columns upright and 3 sideways; any other value gets 1 and 2.
		if(sp.getInt("typeScreen", 0)==2 || sp.getInt("typeScreen", 0)==1)
		{
			if(orientation==Surface.ROTATION_0 ||orientation== Surface.ROTATION_180){
				gv.setNumColumns(2);	
			}		
			else{
				gv.setNumColumns(3);
			}
		}
		else{
			if(orientation==Surface.ROTATION_0 ||orientation== Surface.ROTATION_180){
				gv.setNumColumns(1);	
			}		
			else{
				gv.setNumColumns(2);
			}
		}
		
		
		//link to close button
		btnClose = (ImageView) findViewById(R.id.btnShowClose);
		arrPage = Cache.getArrayPage();
		size = arrPage.size();
		//If size more than 0
		if(size>0)
		{
			int maAnPham = arrPage.get(0).getMaAnPham();
			String folder_anpham = maAnPham + "";
			// Builds the pictures folder as userID/code of the first page, creating each level if
			// absent; the same code is passed to the adapter.
			folder = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), sp.getInt("userID", 0)+"");
			if(!folder.exists()){
				folder.mkdirs();
			}
			folder = new File(folder, folder_anpham);
			if(!folder.exists())
				folder.mkdirs();
			
			//adapter
			obj = (ObjectSave) getLastNonConfigurationInstance();
			// A non-null saved object means this onCreate follows a configuration change, so the
			// earlier adapter and row are reused instead of building a new adapter.
			if(obj!=null){
				isOnRetainNonConfigurationInstance=true;
				vitri =obj.getViTri();
				adapter_offline = obj.getAdapter_offline();
			}
			else{
				adapter_offline = new ThumbAdapter_Offline(this, arrPage, folder_anpham);
			}
			gv.setAdapter(adapter_offline);
			if(vitri<arrPage.size())
				gv.setSelection(vitri);
		}
		//click on close button
		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isOnRetainNonConfigurationInstance = false;
				finish();				
			}
		});
		
		//remember the selected page of gridview
		gv.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				vitri = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Toast.makeText(getApplicationContext(), "save="+vitri, Toast.LENGTH_SHORT).show();
		// Marks the adapter as carried over, so the onDestroy that follows the rotation leaves its
		// cache intact.
		isOnRetainNonConfigurationInstance = true;
		obj = new ObjectSave();
		obj.setViTri(vitri);
		obj.setAdapter_offline(adapter_offline);
		return obj;
	}
	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// The cache is cleared only when the activity is leaving for good, not when the next
		// instance still uses this adapter.
		if(!isOnRetainNonConfigurationInstance && adapter_offline!=null)
		{
			adapter_offline.setOffline.clearCache();
			adapter_offline = null;
		}
		
		
		gv=null;
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the close button: it clears the retain flag, finishes and consumes the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			isOnRetainNonConfigurationInstance = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Carries the selected row and the adapter from one activity instance to the next across a
	 * configuration change.
	 */
	private class ObjectSave{
		private int viTri;
		private ThumbAdapter_Offline adapter_offline;

		public int getViTri() {
			return viTri;
		}

		public void setViTri(int viTri) {
			this.viTri = viTri;
		}

		public ThumbAdapter_Offline getAdapter_offline() {
			return adapter_offline;
		}

		public void setAdapter_offline(ThumbAdapter_Offline adapter_offline) {
			this.adapter_offline = adapter_offline;
		}
		
	}

}
