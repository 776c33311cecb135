/*
 * Searches publications by keyword, and by category when one is given, through a web service, and
 * shows their thumbnails in a grid. Tapping an item opens one screen if the local database lists
 * it in the user's saved library and another screen otherwise. onCreate reads the keyword from the
 * launching intent and sizes thumbnails from the screen and a placeholder's aspect ratio. It then
 * wires navigation buttons, which check login and connectivity, and starts an initial load task;
 * the search button runs a separate search task, and both tasks replace the shared arrayAnPham
 * list and adapter that the grid reads. Across configuration changes the list, thumbnail height
 * and image downloader pass to the next instance, a "finish.search" broadcast closes the screen,
 * and with typeScreen 0 the Menu key toggles a footer that also hides itself after a timeout.
 */
package fensatec.android.search;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import fensatec.android.MyListActivity;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.explore.ExploreActivity;
import fensatec.android.login.LoginActivity;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.shop.NotDownloadedActivity;
import fensatec.android.shop.OrderActivity;
import fensatec.android.shop.TienIchActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOnline;
import fensatec.android.webservice.WebServices;
import fensatec.android.widgets.MyProgressDialog;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import sapbao.android.forbes.R;

public class SearchInShopActivity extends Activity {
	private LinearLayout linearRight,linearMenu;
	private LayoutInflater inflater;
	private WebServices services;
	private Database db;
    private EditText editTextSearch;
    private GridView gridSearch;
    private ImageView btnBack,sapbao,library,tienich,khampha;
    private ImageButton btnSearch;
    /**
     * Keyword from the launching intent, read only by the initial load task; the search task takes
     * its own keyword from the edit box.
     */
    private String keyword = "";
    private int heightScreen = 0;
    private int orientation = 0;
    private int widthScreen = 0;
	private LayoutInflater vi;
    /**
     * Stays -1 when no category extra is passed; an extra of 0 is also turned into -1 before it
     * reaches the search call.
     */
    int categoryID = -1;
    private Button btnSapBao,btnThuVien,btnTienIch,btnKhamPha;
    private SharedPreferences sp;
    private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	private InputMethodManager imm;
    /**
     * Never changed in this class, so every search asks the service for page 1.
     */
    private int pageIndex = 1;
    private int widthImage = 0;
    private int heightImage =0;
    /**
     * True in a new instance that received retained state, and in the old instance once it has
     * handed its state over. It decides whether the load task shows a progress dialog and whether
     * it fetches or restores, and whether onDestroy frees the list and image cache.
     */
    private boolean isOnRetainNonConfigurationInstance = false;
	/**
	 * Shared by both tasks and by onDestroy; showing a new dialog overwrites the reference to any
	 * earlier one.
	 */
	private MyProgressDialog dialog = null; 
	private KhoiTaoTask task = null;
	private SearchTask searchTask = null;
	SetImageTask imageTask = null;
	BroadcastReceiver receiverFinish=null;
	private GridViewAdapter adapter;
    private SetImageOnline downloader;
    /**
     * Holds the retained state only from onCreate until the load task copies it and sets this
     * field back to null.
     */
    private ObjectSave obj;
    // control menu
    private Handler handler = new Handler();
    /**
     * Posted with a delay by setTimeOutMenu and removed again in hideMenu, so at most the latest
     * posting is pending after a hide.
     */
    private Runnable runnable = new Runnable(){
		    public void run() {
		    	hideMenu();
		    }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search_in_shop);
    	services = new WebServices(this);
    	editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        btnSearch = (ImageButton) findViewById(R.id.btnSearchShop);
        btnBack = (ImageView) findViewById(R.id.btnTimKiemBack);
        gridSearch = (GridView) findViewById(R.id.gridSearch);
        linearRight = (LinearLayout) findViewById(R.id.linearRight);       
        sapbao = (ImageView) findViewById(R.id.sapBaoButton);
        library = (ImageView) findViewById(R.id.libraryButton);
        tienich = (ImageView) findViewById(R.id.tienIchButton);
        khampha = (ImageView) findViewById(R.id.khamPhaButton);
        
        linearMenu = (LinearLayout) findViewById(R.id.linear_footer);
        btnSapBao = (Button) findViewById(R.id.btnSapBao);
        btnThuVien = (Button) findViewById(R.id.btnThuVien);
        btnTienIch = (Button) findViewById(R.id.btnTienIch);
        btnKhamPha = (Button) findViewById(R.id.btnKhamPha);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (editTextSearch != null)
			imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(),
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Width and height come from the default display and decide thumbnail size below.
		widthScreen = getWindowManager().getDefaultDisplay().getWidth();
        heightScreen = getWindowManager().getDefaultDisplay().getHeight();
        orientation = getWindowManager().getDefaultDisplay().getOrientation();

        // Replaces the rotation read from the display with the value Cache.changeOrientation gives
        // for this width and height.
        orientation = Cache.changeOrientation(widthScreen, heightScreen);

		// At rotation 0 or 180 a thumbnail is a quarter of the width, otherwise a quarter of the
		// height; a 480x800 screen at rotation 0 gives widthImage 120.
		if (orientation == Surface.ROTATION_0
				|| orientation == Surface.ROTATION_180)
			widthImage = widthScreen / 4;
		else
			widthImage = heightScreen / 4;
		// Decodes only the bounds of the placeholder, with no pixels loaded, to get its aspect
		// ratio; a 100x150 placeholder gives r = 1.5, so widthImage 120 yields heightImage 180.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(),
				R.drawable.thumbnail_placeholder_small, o);
		int w = o.outWidth;
		int h = o.outHeight;
		float r = h / (float) w;
		heightImage = (int) (widthImage * r);
		db = Database.getInstance(this);

        Bundle b = getIntent().getExtras();
 		// With no extras the keyword stays empty and the initial load makes no request.
 		if(b!=null){
 			keyword = b.getString("keyword");
 			categoryID = b.getInt("categoryID",categoryID);
 			editTextSearch.setText(keyword);
 			if(categoryID ==0)
 				categoryID = -1;
 		}
        // The side panel of image buttons is wired only for typeScreen 1 or 2; for any other value
        // it is hidden.
        if(sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1){
	 		if(sapbao!=null)
	 			sapbao.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	 		if(library!=null){
	 			// The library button is hidden yet still gets a listener, which only matters if it
	 			// is made visible again.
	 			library.setVisibility(View.GONE);
	 			library.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// When logged in, it broadcasts finish actions for the shop, explore and
						// featured-category screens before closing this one; when not, it opens
						// the login screen.
						if(sp.getBoolean("isLogin", false)){
							Intent intent = new Intent("finish.shop");
							sendBroadcast(intent);
							intent = new Intent("finish.explore");
							sendBroadcast(intent);
							intent = new Intent("finish.chuyenmuc_noibat");
							sendBroadcast(intent);
							finish();
						}else
							requestLogin();
					}
				});

	 		}
	 		if(tienich!=null)
	 			tienich.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(sp.getBoolean("isLogin", false)){
							Intent intent = new Intent(SearchInShopActivity.this,TienIchActivity.class);
					    	startActivity(intent);
						}else
							requestLogin();
					}
				});
	 		if(khampha!=null)
	 			khampha.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opening the explore screen also finishes this one, so back does not
						// return here.
						if(checkInternetConnection()){
							Intent intent = new Intent(SearchInShopActivity.this,ExploreActivity.class);
					    	startActivity(intent);
					    	finish();
						}else
							showThongBao();
					}
				});
        }else{
        	if(linearRight!=null)
        		linearRight.setVisibility(View.GONE);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        if(btnSapBao!=null)
            btnSapBao.setOnClickListener(new View.OnClickListener() {
   			 
		       @Override
			  public void onClick(View arg0) {
				    finish();
		     }
		    });
        if(btnThuVien!=null){
        	btnThuVien.setVisibility(View.GONE);
        	btnThuVien.setOnClickListener(new View.OnClickListener() {
			 
			       @Override
				  public void onClick(View arg0) {
					    if(sp.getBoolean("isLogin", false)){
							Intent intent = new Intent("finish.shop");
							sendBroadcast(intent);
							intent = new Intent("finish.explore");
							sendBroadcast(intent);
							intent = new Intent("finish.chuyenmuc_noibat");
							sendBroadcast(intent);
					    	// A new list screen starts only when isLibraryExist is false; when it
					    	// is true this screen just closes after the broadcasts.
					    	if(!sp.getBoolean("isLibraryExist", false)){
					    		intent = new Intent(SearchInShopActivity.this,MyListActivity.class);
						    	startActivity(intent);
					    	}
					    	finish();
					    }else
					    	requestLogin();
			     }
			    });
        }
        if(btnTienIch!=null)
            btnTienIch.setOnClickListener(new View.OnClickListener() {
   			 
		       @Override
			  public void onClick(View arg0) {
					    if(sp.getBoolean("isLogin", false)){
							Intent intent = new Intent(SearchInShopActivity.this,TienIchActivity.class);
					    	startActivity(intent);
					    }else
					    	requestLogin();
			     }
			    });
        if(btnKhamPha!=null){
        	btnKhamPha.setVisibility(View.GONE);
	        btnKhamPha.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(checkInternetConnection()){
						Intent intent = new Intent(SearchInShopActivity.this,ExploreActivity.class);
				    	startActivity(intent);
				    	finish();
					}else
						showThongBao();
				}
			});
        }
        
        gridSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	if(checkInternetConnection()){
                    // The position indexes arrayAnPham, the same list the adapter counts, so both
                    // must be replaced together.
                    int maAnPhamDangChon = arrayAnPham.get(position).getMaAnPham();
                    // A library hit goes to NotDownloadedActivity with the item id, type code and
                    // type name; any other item goes to OrderActivity with only the id.
                    if(isInMyLIB(maAnPhamDangChon)){
                    	Intent intent = new Intent(SearchInShopActivity.this, NotDownloadedActivity.class);
                    	intent.putExtra("MAANPHAM", maAnPhamDangChon);
                    	intent.putExtra("maLoaiAnPham", arrayAnPham.get(position).getMaLoaiAnPham());
                    	intent.putExtra("tenLoaiAnPham", arrayAnPham.get(position).getTenLoaiAnPham());
                    	startActivity(intent);
                    }
                    else{
                    	Intent intent = new Intent(SearchInShopActivity.this,OrderActivity.class);
                		intent.putExtra("MAANPHAM", arrayAnPham.get(position).getMaAnPham());
                		startActivity(intent);
                    }
            	}else
            		showThongBao();
            }
        });

		// On restore the previous instance's downloader is reused so its image cache survives
		// rotation; otherwise a new one is made for the current widthImage.
		obj = (ObjectSave) getLastNonConfigurationInstance();
		if(obj!=null){
			isOnRetainNonConfigurationInstance = true;
			downloader = obj.getDownloader();
		}
		else downloader = new SetImageOnline(this,widthImage);
		
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkInternetConnection()){
					// Only one search runs at a time: taps while a search is still pending or
					// running are ignored.
					if(searchTask == null || searchTask.getStatus()==AsyncTask.Status.FINISHED){
				    	searchTask = new SearchTask();
				    	searchTask.execute();
					}
				}else
					showThongBao();
			}
		});
        // The footer auto-hide timer is armed only for typeScreen 0, the same mode in which the
        // Menu key toggles it.
        if(sp.getInt("typeScreen", 0) == 0) setTimeOutMenu();
        // Must start after obj and downloader are set, because the task reads obj and the adapter
        // it builds uses downloader.
        task = new KhoiTaoTask();
        task.execute();
	}

	private void showThongBao() {
		// Shown whenever the connectivity check fails; the OK handler is empty, so pressing it
		// only closes the dialog.
		View view = this.getLayoutInflater().inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(this)
		.setTitle("Thông báo")
		.setView(view)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
	
			}
		})
		.show();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered in onResume, so it is released here.
		if(receiverFinish!=null)
			unregisterReceiver(receiverFinish);
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		// Cancelling unfinished tasks keeps their onPostExecute from touching the views of this
		// destroyed screen, since a cancelled AsyncTask runs onCancelled instead.
		if (task != null
				&& !(task.getStatus() == AsyncTask.Status.FINISHED))
			task.cancel(true);
		if(searchTask!=null && !(searchTask.getStatus()==AsyncTask.Status.FINISHED))
			searchTask.cancel(true);
		// Only a real exit releases the shared list, adapter and image cache. After a retain, the
		// new instance still holds the list and the image cache.
		if(!isOnRetainNonConfigurationInstance){
			adapter = null;
			arrayAnPham.clear();
			downloader.clearCache();
			downloader = null;
		}
		System.gc();
	}
	
	/**
	 * Carries the grid state from a screen being recreated to its successor; the new instance
	 * reads the list, height and downloader.
	 */
	private class ObjectSave{
		private GridViewAdapter adapter;
		private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		private SetImageOnline downloader;
		private int heightImage;
		
		public int getHeightImage() {
			return heightImage;
		}

		public void setHeightImage(int heightImage) {
			this.heightImage = heightImage;
		}

		public GridViewAdapter getAdapter() {
			return adapter;
		}

		public void setAdapter(GridViewAdapter adapter) {
			this.adapter = adapter;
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
    
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Setting the flag makes this instance's onDestroy keep the list and downloader it passes
		// on here.
		isOnRetainNonConfigurationInstance = true;
		ObjectSave obj = new ObjectSave();
		obj.setAdapter(adapter);
		obj.setArrayAnPham(arrayAnPham);
		obj.setDownloader(downloader);
		obj.setHeightImage(heightImage);
		return obj;
	}

    private class SearchTask extends AsyncTask<Void,Void,Void>{
		/**
		 * Shadows the activity's keyword; it is read from the edit box in onPreExecute, on the UI
		 * thread, so the background step never touches the view.
		 */
		String keyword = "";
		ArrayList<AnPhamSapBao> ketQua;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            keyword = editTextSearch.getText().toString().trim();
            // The dialog goes into the shared field so that onPostExecute and onDestroy can
            // dismiss it.
            dialog = MyProgressDialog.show(SearchInShopActivity.this, "", "Đo"+"\u0323"+"c"+" "+"d"+"\u01B0"+"\u0303"+" "+"li"+"\u00EA"+"\u0323"+"u...");
		}

		@Override
		protected Void doInBackground(Void... params) {
            // An empty keyword sends no request, and arrayAnPham and adapter keep their previous
            // values. onPostExecute then shows a toast instead of swapping the adapter. Otherwise
            // onPostExecute puts the result in arrayAnPham, which the shown grid reads until then.
            if(keyword!=null && !keyword.equals("")){
                ketQua = services.getArrayAnPhamSearch(keyword,categoryID,pageIndex, sp.getInt("userID", 0));
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The keyword was trimmed, so a query of only spaces also lands here.
			if(keyword.equals(""))
				Toast.makeText(getApplicationContext(), "Vui lo"+"\u0300"+"ng nh\u00e2\u0323p t\u01B0"+"\u0300"+" kho"+"\u0301"+"a c"+"\u00e2\u0300"+"n ti"+"\u0300"+"m!", Toast.LENGTH_SHORT).show();
			else {
				// A fresh adapter is set with the new list so the grid's count and items come from
				// that list.
				arrayAnPham = ketQua;
				adapter = new GridViewAdapter();
				gridSearch.setAdapter(adapter);
			}
			if(dialog!=null){
				dialog.dismiss();
				dialog = null;
			}
			// Hides the soft keyboard left open by typing the query.
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (editTextSearch != null)
				imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(),0);
			// Runs on both branches, so with an empty keyword it checks the previous list and
			// clears the box when that list is empty too.
			if(arrayAnPham.size()==0){
				Toast.makeText(SearchInShopActivity.this, "Kh\u00f4ng ti"+"\u0300"+"m th"+"\u00e2\u0301"+"y!", Toast.LENGTH_SHORT).show();
				// Reset text
				editTextSearch.setText("");
			}
		}
    	
    }

    private boolean isDownloaded(int maAnPham){
        // Asks the local database whether the item is saved as downloaded for the stored userID,
        // or for 0 when none is stored.
        return db.isAnPhamSapBaoSaveDownloaded(maAnPham, sp.getInt("userID", 0));
     }
    private boolean isInMyLIB(int maAnPham){
        // Asks the local database whether the item is in the saved library for the stored userID,
        // or for 0 when none is stored.
        return db.isExistAnPhamSapbao_Save(maAnPham, sp.getInt("userID", 0));
     }
    private boolean checkInternetConnection(){
    	return MyUtils.checkInternetConnection(getApplicationContext());
    }
    private Bitmap getBitmap(AnPhamSapBao ap){
		// Returns null when offline, when ap is null, or when any step throws; backslashes in the
		// image path are turned into slashes before it is parsed as a URL.
		Bitmap bitmap = null;
		if (checkInternetConnection()&&ap!=null) {
			String urlStr = ap.getHinhDaiDien();
			try {
				URL url = new URL(urlStr.replace("\\", "/"));
				HttpGet httpRequest = null;
				try {
					httpRequest = new HttpGet(url.toURI());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				// connect success
				HttpEntity entity = httpResponse.getEntity();
				// Buffering the body makes the content readable twice: once for the bounds pass
				// and once for the real decode.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				InputStream is = bufHttpEntity.getContent();
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, o);
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				// Scale is computed against the thumbnail width and the image's own ratio. An
				// 800x600 image with reqWidth 120 gives reqHeight 90 and scale round(600/90) = 7.
				// The pixel check then finds 480000/49 ≈ 9796, under the cap of 21600, so 7 stays.
				int scale = 1;
				float r = height_tmp / (float) width_tmp;
				int reqWidth = widthImage;
				int reqHeight = (int) (reqWidth * r);
				if (height_tmp > reqHeight || width_tmp > reqWidth) {	
					if (width_tmp > height_tmp) {
						scale = Math.round((float) height_tmp
								/ (float) reqHeight);
					} else {
						scale = Math.round((float) width_tmp
								/ (float) reqWidth);
					}
					float totalPixels = width_tmp * height_tmp;
					// We ensure that the number of pixels of the bitmap
					// will not exceed twice the requested capacity
					float totalReqPixelsCap = reqWidth * reqHeight * 2;

					// Raises the sample size until the decoded pixel count is at most twice the
					// requested area.
					while (totalPixels / (scale * scale) > totalReqPixelsCap) {
						scale++;
					}
				}
				// Create bitmap options to scale the image
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inJustDecodeBounds = false;
				o2.inDither = false;
				o2.inSampleSize = scale;
				o2.inScaled = false;
				// RGB_565 uses two bytes per pixel and drops alpha, which halves memory against
				// ARGB_8888.
				o2.inPreferredConfig = Bitmap.Config.RGB_565;
				// decode with inSampleSize
				is.close();
				is = bufHttpEntity.getContent();
				bitmap = BitmapFactory.decodeStream(is, null, o2);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return bitmap;
	}
	private class SetImageTask extends AsyncTask<AnPhamSapBao,Void,Bitmap>{
		/**
		 * A soft reference lets the view be collected while the download runs; the bitmap is
		 * applied only if both it and the view still exist.
		 */
		SoftReference<ImageView> image = null;
		public SetImageTask(ImageView img){
			image = new SoftReference<ImageView>(img);
		}
		@Override
		protected Bitmap doInBackground(AnPhamSapBao... params) {

			return getBitmap(params[0]);
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if(image!=null && result!=null && image.get()!=null) image.get().setImageBitmap(result);

		}
		
	}
	/**
	 * Reads the activity's arrayAnPham field on every call, so replacing that field changes what
	 * the adapter serves; getItem returns only the position.
	 */
	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return arrayAnPham.size();
		}

		@Override
		public Object getItem(int position) {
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
			 
			// A new row is inflated only when no recycled view is given; its image is sized
			// widthImage x heightImage once and kept in a Holder tag for reuse.
			if (v == null) {
				v = inflater.inflate(R.layout.layout_image_item, null);
				holder = new Holder();
				holder.image = (ImageView) v.findViewById(R.id.imageItemGrid);
				holder.image.setLayoutParams(new LinearLayout.LayoutParams(
						widthImage, heightImage));

				holder.image.setAdjustViewBounds(true);
				v.setTag(holder);
			} else
				holder = (Holder) v.getTag();

			AnPhamSapBao ap = arrayAnPham.get(position);
			if (ap != null) {
				// Each bind, recycled rows included, hands the item and its target view to the
				// shared downloader.
				downloader.download(ap, holder.image);
			}
			return v;
		}
	}

    
	private static class Holder {
		public ImageView image;
	}

	
	private class KhoiTaoTask extends AsyncTask<Void,Void,Void>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// On restore no progress dialog is shown, because the data is already at hand.
			if (!isOnRetainNonConfigurationInstance)
				dialog = MyProgressDialog.show(SearchInShopActivity.this, "", "Vui lo"+"\u0300"+"ng ch"+"\u01a1"+"\u0300"+"...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// On restore, the retained list and height are taken as-is and no network call is
			// made. The adapter is this screen's own: the retained one belongs to the destroyed
			// screen, which is let go here.
			if(isOnRetainNonConfigurationInstance){
				arrayAnPham = obj.getArrayAnPham();
				heightImage = obj.getHeightImage();
				adapter = new GridViewAdapter();
				obj = null;
			}else{
	            // Without a keyword or a connection no request is made, and the grid gets an
	            // adapter over the current list, which starts empty.
	            if(keyword!=null && !keyword.equals("") && checkInternetConnection()){
	            	arrayAnPham = services.getArrayAnPhamSearch(keyword,categoryID,pageIndex, sp.getInt("userID", 0));
	            }
	            adapter = new GridViewAdapter();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only a dialog that is still showing is dismissed.
			if(dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
			gridSearch.setAdapter(adapter);
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (editTextSearch != null)
				imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(),0);
			// The "not found" toast appears only when a keyword was actually given, so an empty
			// launch shows nothing.
			if(keyword!=null && !keyword.equals("") && arrayAnPham.size()==0){
				Toast.makeText(SearchInShopActivity.this, "Kh\u00f4ng ti"+"\u0300"+"m th"+"\u00e2\u0301"+"y!", Toast.LENGTH_SHORT).show();
				// Reset text
				editTextSearch.setText("");
			}
		}
		
	}
	//Start Login
		private void requestLogin(){
			// Tells the login screen which screen sent the user there, by this class's simple
			// name.
			Intent intent = new Intent(this,LoginActivity.class);
			intent.putExtra("fromActivity", SearchInShopActivity.class.getSimpleName());
			startActivity(intent);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// onResume can run several times, so any earlier receiver is unregistered first; at
			// most one is registered at a time.
			if(receiverFinish!=null)
				unregisterReceiver(receiverFinish);
			receiverFinish = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals("finish.search")){
						finish();
					}
				}
			};
			registerReceiver(receiverFinish, new IntentFilter("finish.search"));
		}

	//Start Menu
	    private void setTimeOutMenu(){
	    	// Schedules the footer to hide after Cache.timeout milliseconds.
	    	handler.postDelayed(runnable, Cache.timeout);
	    }

		// showMenu
		private void showMenu() {
			// Shows the footer with its animation and restarts the auto-hide timer.
			if (linearMenu != null) {
				linearMenu.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.show_toolbar));
				linearMenu.setVisibility(View.VISIBLE);
				setTimeOutMenu();
			}
		}

		// hideMenu
		private void hideMenu() {
			// Cancels any pending auto-hide first so a manual hide is not followed by a second
			// hide later.
			handler.removeCallbacks(runnable);
			if (linearMenu != null) {
				linearMenu.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.hide_toolbar));
				linearMenu.setVisibility(View.GONE);
			}
		}
		
		// dieuKhienMenu
		private void dieuKhienMenu() {
			// Toggles the footer on its current visibility: hidden means show, anything else means
			// hide.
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
			boolean result = false;
			// The Menu key is consumed only for typeScreen 0; every other key, or any other screen
			// type, gets the default handling.
			if ((keyCode == KeyEvent.KEYCODE_MENU) && sp.getInt("typeScreen", 0)==0) {
				dieuKhienMenu();
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			return result;
		}
	//Finish Menu
}
