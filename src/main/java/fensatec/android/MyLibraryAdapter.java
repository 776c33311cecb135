/*
 * Adapter that shows the user's library issues as thumbnails with a title. The constructor
 * prepares a per-user image folder and computes one thumbnail size from the screen and the
 * typeScreen preference. It passes that width to a SetImageOffline loader. getView reuses rows
 * through MyHolder, gives each image the precomputed size and asks the loader to fill it.
 */
package fensatec.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.utils.MyUtils;
import fensatec.android.utils.SetImageOffline;

import java.io.File;
import java.util.ArrayList;

import sapbao.android.forbes.R;

public class MyLibraryAdapter extends BaseAdapter {

	/**
	 * The constructor keeps the caller's list reference, so changes to that list appear after
	 * notifyDataSetChanged.
	 */
	ArrayList<AnPhamSapBao> list = new ArrayList<AnPhamSapBao>();
	private SharedPreferences sp;
	Activity activity;
	private LayoutInflater inflater;
	private File cacheDir;
	private int widthScreen;
	private int heightScreen;
	private int orientation;
	private int widthImageView;
	private int heightImageView;
	private final SetImageOffline downloader;

	public MyLibraryAdapter(Activity activity, ArrayList<AnPhamSapBao> list) {
		this.activity = activity;
		this.list = list;
		sp = activity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Images go under the external pictures folder, then a folder named by userID, then
		// Images_AnPham, and each level is created if missing.
		cacheDir = new File(activity
				.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ""
				+ sp.getInt("userID", 0));
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		cacheDir = new File(cacheDir, "Images_AnPham");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		widthScreen = activity.getWindowManager().getDefaultDisplay().getWidth();
		heightScreen = activity.getWindowManager().getDefaultDisplay()
				.getHeight();

		orientation = activity.getWindowManager().getDefaultDisplay()
				.getOrientation();
		// The value from getOrientation is replaced by what Cache.changeOrientation derives from
		// the screen width and height.
		orientation = Cache.changeOrientation(widthScreen, heightScreen);
		widthScreen = activity.getWindowManager().getDefaultDisplay()
				.getWidth();

		// larger screens (typeScreen 1 or 2) show three thumbnails per row, others two
		if (sp.getInt("typeScreen", 0) == 2
				|| sp.getInt("typeScreen", 0) == 1) {
			// In the rotated orientations the screen height is the base for the thumbnail width
			// instead of the screen width.
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = heightScreen / 3;
			} else {
				widthImageView = widthScreen / 3;
			}
		} else {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = heightScreen / 2;
			} else {
				widthImageView = widthScreen / 2;
			}
		}

		// inJustDecodeBounds reads only the placeholder's dimensions without building a bitmap,
		// giving the aspect ratio that all thumbnails share.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.thumbnail_placeholder_small, o);
		int h = o.outHeight;
		int w = o.outWidth;
		float aspect = (float) h / (float) w;

		// Example: typeScreen 0, not rotated, width 720 gives widthImageView 360; a placeholder
		// 200 wide and 300 high gives aspect 1.5 and a height of 540.
		heightImageView = (int) (widthImageView * aspect);

		downloader = new SetImageOffline(activity, widthImageView);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the AnPhamSapBao, so callers must read the list by
		// index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		MyHolder holder;
		// New rows are inflated and their ImageView is stored in a MyHolder tag; recycled rows
		// reuse that holder, so each row view is sized once.
		if (convertView == null) {

			view = inflater.inflate(R.layout.layout_mylibrary_item, null);
			holder = new MyHolder();
			holder.image = (ImageView) view.findViewById(R.id.imageLibraryItem);
			// A non-positive computed height falls back to wrap_content sizing instead of a fixed
			// box.
			if (heightImageView > 0) {
				holder.image.setLayoutParams(new LinearLayout.LayoutParams(
						widthImageView, heightImageView));
			} else {
				holder.image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			view.setTag(holder);
		} else {
			holder = (MyHolder) view.getTag();
		}

		AnPhamSapBao ap = list.get(position);
		// A null entry leaves the recycled view's previous title and image in place.
		if (ap != null) {
			try {

				TextView tv = (TextView) view.findViewById(R.id.textTitle);
				tv.setText(ap.getTenLoaiAnPham());
				downloader.download(ap, holder.image);

			} catch (Exception e) {
				e.printStackTrace();
				holder.image.setImageResource(R.drawable.thumbnail_placeholder_small);
			}

		}

		return view;
	}

	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(activity);
	}

	/**
	 * Caches the row's ImageView so it is not looked up again on every bind.
	 */
	class MyHolder {
		ImageView image;

	}

}
