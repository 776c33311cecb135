/*
 * Supplies the recycle bin's grid cells; each cell shows a publication's name, its cover thumbnail
 * and a restore button. The constructor fixes one thumbnail size for all cells: a quarter or a
 * third of a screen side, depending on "typeScreen" and the rotation, with the height following
 * the aspect ratio of the small placeholder drawable. It also prepares a per-user image cache
 * folder. Pressing restore asks for confirmation, then runs PhucHoiTask, which writes the item's
 * new remove value to Database and broadcasts "update.recyclebin" and "update.list" so the
 * listening screens reload.
 */
package fensatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import sapbao.android.forbes.R;

public class RecycleBinAdapter extends BaseAdapter{
	Activity context;
	int resource;
	ArrayList<Page> arrayPage = new ArrayList<Page>();
	private ArrayList<TOC> listToc = new ArrayList<TOC>();
	private ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
	int size = 0;
	/**
	 * Ends up as the external pictures folder, then the userID folder, then Images_AnPham; each
	 * level is created if missing.
	 */
	private File cacheDir;
	private SharedPreferences sp;
	private ProgressDialog dialog;
	/**
	 * Replaced by a fresh task on every confirmed restore.
	 */
	private PhucHoiTask task;
	private LayoutInflater vi;
	private float density;
	private int widthScreen;
	private int heightScreen;
	private int orientation;
	int widthImageView, heightImageView;	
	Database db;
	public RecycleBinAdapter(Activity context, int resource,
			ArrayList<AnPhamSapBao> list) {
		this.context = context;
		this.arrayAnPham = list;
		this.resource = resource;
		sp = context.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		db = Database.getInstance(context);
		task = new PhucHoiTask();
		cacheDir = new File(context.getExternalFilesDir(
				Environment.DIRECTORY_PICTURES), "" + sp.getInt("userID", 0));		
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cacheDir = new File(cacheDir, "Images_AnPham");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.density = context.getResources().getDisplayMetrics().density;
		widthScreen = context.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = context.getWindowManager().getDefaultDisplay().getHeight();
		orientation = context.getWindowManager().getDefaultDisplay().getOrientation();
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		// Example: typeScreen 0, a screen width of 720 and rotation 0 give widthImageView 720 / 3
		// = 240.
		if(sp.getInt("typeScreen", 0)==2){
			if(orientation==Surface.ROTATION_90||orientation==Surface.ROTATION_270)
				widthImageView = heightScreen/4;
			else widthImageView = widthScreen/4;
		}else{
			if(orientation==Surface.ROTATION_90||orientation==Surface.ROTATION_270)
				widthImageView = heightScreen/3;
			else widthImageView = widthScreen/3;
		}
		// chi doc kich thuoc anh mau de tinh ti le chieu cao
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixels are loaded; just outWidth and outHeight are
		// filled in.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(),
				R.drawable.thumbnail_placeholder_small, o);
		int w = o.outWidth;
		int h = o.outHeight;		
		float r = (float) h / (float) w;
		// For a placeholder 150 wide and 200 high, r is 1.333, so a width of 240 gives a height of
		// 320.
		heightImageView = (int) (widthImageView * r);		
	}
	public int getCount() {		
		return arrayAnPham.size();
	}

	public AnPhamSapBao getItem(int position) {		
		return arrayAnPham.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	static class ViewHolder {
		ImageView image;
		ImageView btnPhucHoi;
		TextView txtTenAnPham;
	}
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;	
		// With an empty list nothing is inflated or bound, and convertView is returned as is.
		if (getCount() > 0) {			
			// A recycled view already carries its ViewHolder in its tag, so view lookups and the
			// size setting run only for newly inflated views.
			if (v == null) {
				holder = new ViewHolder();
				v = vi.inflate(resource, null);
				holder.image = (ImageView) v
						.findViewById(R.id.imageRecyclebin);
				// The fixed size is applied only when a positive height was derived; otherwise the
				// layout's own size is kept.
				if(heightImageView>0)
					holder.image.setLayoutParams(new RelativeLayout.LayoutParams(widthImageView,heightImageView));
				holder.txtTenAnPham = (TextView) v
						.findViewById(R.id.txtTenAnPhamRecycleBin);
				holder.btnPhucHoi = (ImageView) v
						.findViewById(R.id.btnPhucHoi);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}					
			if (arrayAnPham.get(position) != null) {
				holder.txtTenAnPham.setText(arrayAnPham.get(position)
						.getTenAnPham());
				
				// Utils.getBitmap receives the cache folder, the target width and the connection
				// state; a null result falls back to the large placeholder.
				Bitmap b = Utils.getBitmap(arrayAnPham.get(position), cacheDir,
						widthImageView, checkInternetConnection());
				if (b != null) {
					holder.image.setImageBitmap(b);
				} else
					holder.image.setImageResource(R.drawable.thumbnail_placeholder);
				holder.image.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

					}
				});
				// Listeners are set again on every bind, so a recycled cell restores the item at
				// its current position.
				holder.btnPhucHoi.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						phucHoi(arrayAnPham.get(position).getMaAnPham());					
					}
				});
			}
		}
		return v;
	}
	/**
	 * Only OK starts a restore; "Không" just closes the dialog.
	 */
	private void phucHoi(final int maAnPham){
		TextView tv = new TextView(context);
		tv.setText(" Bạn muốn phục hồi ấn phẩm này? ");
		new AlertDialog.Builder(context).setTitle("Thông báo").setView(tv).setPositiveButton(
				"OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {						
						// A new task is made each time because an AsyncTask instance can be
						// executed only once.
						task = new PhucHoiTask();
						task.execute(maAnPham);
					}
				}).setNegativeButton("Không", null).show();
	}
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(context);
	}
	private class PhucHoiTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(context, "",
					"\u0110ang phu\u0323c h\u00f4\u0300i...");
		}
		@Override
		protected Void doInBackground(Integer... params) {

			// Writes 0 as the remove value for this publication and the current user, with user id
			// 0 when none is stored.
			db.updateAnPhamSapbaoSaveIsRemove(params[0],
					sp.getInt("userID", 0), 0);
			// send boardcast thong bao cap nhat ds an pham
			Intent  intent = new Intent("update.recyclebin");
			context.sendBroadcast(intent); 
			Intent  intent1 = new Intent("update.list");
			context.sendBroadcast(intent1); 
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the write and both broadcasts are done.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
