package fensatec.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import fensatec.android.objects.AnPhamSapBao;

/**
 * Stream and cover-image helpers.
 */
public class Utils {
	private static final int SHADOW = 6;

	/** Copies is to os until the end; a failure stops the copy and is printed. */
	public static void copyStream(InputStream is, OutputStream os) {
		final int bufferSize = 1024;
		try {
			byte[] bytes = new byte[bufferSize];
			int count;
			while ((count = is.read(bytes, 0, bufferSize)) != -1)
				os.write(bytes, 0, count);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The cover from cacheDir/TenHinh, downloaded there first when it is missing and the
	 * device is online, decoded at no less than width pixels wide. Null when there is no cover.
	 */
	public static Bitmap getBitmap(AnPhamSapBao ap, File cacheDir, int width, boolean isOnline) {
		if (ap == null || ap.getTenHinh() == null)
			return null;
		File f = new File(cacheDir, ap.getTenHinh());
		try {
			if (!f.exists() && isOnline && ap.getHinhDaiDien() != null) {
				InputStream is = new URL(ap.getHinhDaiDien().replace("\\", "/")).openStream();
				OutputStream os = new FileOutputStream(f);
				copyStream(is, os);
				os.close();
				is.close();
			}
			if (!f.exists())
				return null;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			int scale = 1;
			while (width > 0 && o.outWidth / (scale * 2) >= width)
				scale *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(f.getPath(), o2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A copy of bitmap with a grey shadow along its right and bottom edges. */
	public static Bitmap drawShadow(Bitmap bitmap) {
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + SHADOW, bitmap.getHeight() + SHADOW,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint shadow = new Paint();
		shadow.setColor(Color.argb(110, 0, 0, 0));
		canvas.drawRect(SHADOW, SHADOW, out.getWidth(), out.getHeight(), shadow);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return out;
	}
}
