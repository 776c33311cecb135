/*
 * Builds the grid rows that show page thumbnails loaded from the network. The constructor reads
 * the screen size and picks portrait or landscape. It then takes a thumbnail width from the saved
 * "typeScreen" preference and downloads thumbnails until one decodes, using its aspect ratio to
 * set the shared thumbnail height. In portrait, getView puts one page in each row. In landscape it
 * puts two pages per row, and a placeholder fills the empty slots. The actual image loading for
 * each slot is handed to SetImageOnlinePageThumb.download.
 */
package fensatec.android.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.objects.Page;
import fensatec.android.utils.SetImageOnlinePageThumb;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import sapbao.android.forbes.R;

public class ThumbAdapter_Online extends BaseAdapter {
	// Khai báo
	private Activity activity;

	private ArrayList<Page> data;

	private static LayoutInflater inflater = null;

	int widthScreen, heightScreen;
	private SharedPreferences sp;

	/**
	 * Static, so every adapter instance shares it; this class only reads and writes it through
	 * getState and setState.
	 */
	private static int state = 0;

	int orientation = 0;

	// Khai báo cho phép chia trang
	private int size;

	float density;
	int widthImageView, heightImageView;
	public SetImageOnlinePageThumb setOnline;

	public ThumbAdapter_Online(Activity pageActivity,
			ArrayList<Page> pagesList_alt) {
		this.activity = pageActivity;
		this.data = pagesList_alt;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sp = pageActivity.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		this.widthScreen = activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		this.heightScreen = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		this.orientation = activity.getWindowManager().getDefaultDisplay()
				.getOrientation();

		// Replaces the rotation read just above with the value Cache.changeOrientation derives
		// from the screen width and height; only this value drives the row count and layout.
		this.orientation = Cache.changeOrientation(widthScreen, heightScreen);
		// Xác định số dòng theo hướng màn hình
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
			// Two pages share a landscape row, and a placeholder is added. For example, 6 pages
			// give 6/2+1 = 4 rows and 5 pages give 3. In portrait, row 0 is the placeholder and
			// row p shows page p-1.
			size = data.size() / 2 + 1;
		} else
			size = data.size() + 1;

		density = pageActivity.getResources().getDisplayMetrics().density;

		// With typeScreen 2 the columns double. For example, a 1080 px wide portrait screen at
		// density 3 gives (1080-60)/4 = 255 instead of (1080-60)/2 = 510.
		if (sp.getInt("typeScreen", 0) == 2) {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = (widthScreen - (int) (40 * density)) / 8;
			} else {
				widthImageView = (widthScreen - (int) (20 * density)) / 4;
			}
		} else {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				widthImageView = (widthScreen - (int) (40 * density)) / 4;
			} else {
				widthImageView = (widthScreen - (int) (20 * density)) / 2;
			}
		}

		setOnline = new SetImageOnlinePageThumb(pageActivity, widthImageView);

		// Stops at the first thumbnail that decodes. A 200x300 bitmap with width 255 gives a ratio
		// of 1.5 and a height of 382. If none decode, heightImageView stays 0 and getView keeps
		// the layout's own sizes.
		for (Page page : data) {
			Bitmap map = getBitmap(page.getThumbUrl());
			if (map == null)
				continue;
			int widthImage = map.getWidth();
			int heightImage = map.getHeight();
			float ratio = (float) heightImage / widthImage;
			heightImageView = (int) (widthImageView * ratio);
			map.recycle();
			break;
		}
	}

	public int getCount() {
		return size;
	}

	/**
	 * Returns the position itself, not a Page.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = null;
		// A new row is inflated on every call and convertView is not reused; the holder set as tag
		// is never read back here.
		vi = inflater.inflate(R.layout.thumb_items, null);
		if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
			ViewHolder_Vertical holder = new ViewHolder_Vertical();
			holder.image = (ImageView) vi
					.findViewById(R.id.imageItemMain1);
			holder.txtPage = (TextView) vi.findViewById(R.id.textItemMain1);

			if (heightImageView > 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						widthImageView, heightImageView);
				holder.image.setLayoutParams(params);
				holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			}

			holder.image.setAdjustViewBounds(true);

			// The padding is a raw 20 pixels and is not scaled by density. Odd positions get it on
			// the right, even ones on the left.
			if (position % 2 != 0) {
				holder.image.setPadding(0, 0, 20, 0);
			} else if (position % 2 == 0) {
				holder.image.setPadding(20, 0, 0, 0);
			}

			vi.setTag(holder);

			if (position == 0) {
				holder.image.setImageResource(R.drawable.thumbnail_placeholder);
				holder.txtPage.setText("");
			} else if (position < (data.size() + 1)) {
				Page page = data.get(position - 1);
				if (page != null)
					setOnline.download(page, holder.image);
				holder.txtPage.setText(position + "");
			}
		} else {
			ViewHolder_Horizoltal holder1 = new ViewHolder_Horizoltal();
			holder1.image1 = (ImageView) vi
					.findViewById(R.id.imageItemMain1);
			holder1.txtPage1 = (TextView) vi.findViewById(R.id.textItemMain1);

			holder1.image2 = (ImageView) vi
					.findViewById(R.id.imageItemMain2);
			holder1.txtPage2 = (TextView) vi.findViewById(R.id.textItemMain2);
			if (heightImageView > 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						widthImageView, heightImageView);
				holder1.image1.setLayoutParams(params);
				holder1.image2.setLayoutParams(new LinearLayout.LayoutParams(
						widthImageView, heightImageView));
			}
			holder1.image1.setAdjustViewBounds(true);
			holder1.image2.setAdjustViewBounds(true);
			vi.setTag(holder1);

			// In landscape, row 0 shows the placeholder on the left and the first page, labelled
			// "1", on the right.
			if (position == 0) {
				holder1.image1
						.setImageResource(R.drawable.thumbnail_placeholder);
				holder1.txtPage1.setText(" ");

				Page page = data.get(position);

				if (page != null)
					setOnline.download(page, holder1.image2);
				holder1.txtPage2.setText(position + 1 + "");
			}

			else if ((data.size() % 2) == 0) {
				// When the page count is even, the last row (position size/2) holds the final page
				// on the left and a placeholder on the right. For example, 6 pages at position 3
				// give index 5, labelled "6".
				if (position == data.size() / 2) {
					holder1.image2
							.setImageResource(R.drawable.thumbnail_placeholder);
					holder1.txtPage2.setText(" ");

					int index = 2 * position - 1;
					Page page = data.get(index);

					if (page != null)
						setOnline.download(page, holder1.image1);

					holder1.txtPage1.setText(2 * position + "");
				} else {
					// A middle row p shows data[2p-1], labelled 2p, and data[2p], labelled 2p+1.
					// The bounds checks leave a slot untouched when its index passes the end.
					if ((2 * position - 1) < (data.size())) {
						int index = 2 * position - 1;
						Page page = data.get(index);
						if (page != null)
							setOnline.download(page, holder1.image1);
						holder1.txtPage1.setText(2 * position + "");
					}
					if ((2 * position) < data.size()) {
						Page page = data.get(2 * position);
						if (page != null)
							setOnline.download(page, holder1.image2);
						holder1.txtPage2.setText(2 * position + 1 + "");
					}
				}
			} else {

				// With an odd count there is no trailing placeholder. For example, 5 pages at row
				// 2 give indices 3 and 4, labelled "4" and "5".
				if ((2 * position - 1) < (data.size())) {
					Page page = data.get(2 * position - 1);
					if (page != null)
						setOnline.download(page, holder1.image1);
					holder1.txtPage1.setText(2 * position + "");
				}
				if ((2 * position) < (data.size())) {
					Page page = data.get(2 * position);
					if (page != null)
						setOnline.download(page, holder1.image2);
					holder1.txtPage2.setText(2 * position + 1 + "");
				}

			}
		}
		return vi;
	}

	/**
	 * Fetches the URL twice: the first pass reads only the bounds and the second decodes with the
	 * chosen sample size. Any exception leaves the result null.
	 */
	private Bitmap getBitmap(String url) {
		Bitmap map = null;
		// Decide the best sample size for image.
		try {
			// decode image size
			InputStream inputStream = (InputStream) this.fetch(url);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			float ratio = (float) height_tmp / width_tmp;
			int REQUIRED_SIZE = widthImageView;
			int scale = 1;
			// Worked example: a 600x900 image with a required width of 255 gives ratio 1.5 and a
			// target height of 382. Since 900 > 382 and the image is taller than wide, scale =
			// round(600/255) = 2.
			if (height_tmp > (int) (ratio * REQUIRED_SIZE)
					|| width_tmp > REQUIRED_SIZE) {
				if (width_tmp > height_tmp) {
					scale = Math.round((float) height_tmp
							/ ((int) (ratio * REQUIRED_SIZE)));
				} else {
					scale = Math.round((float) width_tmp / (REQUIRED_SIZE));
				}

				// increase scale until the pixel count fits the cap
				float totalPixels = width_tmp * height_tmp;
				float totalReqPixelsCap = REQUIRED_SIZE
						* ((int) (ratio * REQUIRED_SIZE)) * 2;

				// Raises the scale until the sampled pixel count is at most twice the target area.
				// For 600x900 that is 540000/4 = 135000, which is under the cap of 255*382*2 =
				// 194820, so the scale stays 2.
				while (totalPixels / (scale * scale) > totalReqPixelsCap) {
					scale++;
				}
			}
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = scale;

			// set decode options
			option.inJustDecodeBounds = false;
			option.inDither = false;
			// RGB_565 stores 2 bytes per pixel and has no alpha.
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			inputStream = (InputStream) this.fetch(url);
			map = BitmapFactory.decodeStream(inputStream, null, option);
			inputStream.close();

		} catch (Exception e) {

		}
		return map;
	}

	/**
	 * Returns whatever URL.getContent yields. getBitmap casts it to InputStream, so any other
	 * content type throws inside getBitmap's catch and gives null.
	 */
	public Object fetch(String address) throws MalformedURLException,
			IOException {
		URL url = new URL(address);
		return url.getContent();
	}

	public static class ViewHolder_Vertical {
		public ImageView image;
		public TextView txtPage;
	}

	/**
	 * Holds the two image and label pairs of a landscape row, in left-then-right order.
	 */
	public static class ViewHolder_Horizoltal {
		public ImageView image1;
		public TextView txtPage1;

		public ImageView image2;
		public TextView txtPage2;

	}

	public static int getState() {
		return state;
	}

	public static void setState(int state) {
		ThumbAdapter_Online.state = state;
	}
}
