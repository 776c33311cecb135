package fensatec.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import fensatec.android.ads.AdsProviderModel;
import sapbao.android.forbes.R;

/**
 * Helpers shared by the screens: connectivity, objects cached in private files, the
 * no-connection notice, sharing, md5 and image sizes.
 */
public class MyUtils {
	private static final String ADS_PROVIDER_FILE = "ADS_PROVIDER_MODEL";

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Writes a serializable object (or null) to the app's private file of that name. */
	public static void writeListToFile(Context context, Object obj, String fileName) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName,
					Context.MODE_PRIVATE));
			out.writeObject(obj);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The object stored by writeListToFile, or null when there is none or it cannot be read. */
	public static Object loadListFromFile(Context context, String fileName) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeAdsProviderModelToFile(AdsProviderModel model, Context context) {
		writeListToFile(context, model, ADS_PROVIDER_FILE);
	}

	public static AdsProviderModel getAdsProviderModelFromFile(Context context) {
		Object obj = loadListFromFile(context, ADS_PROVIDER_FILE);
		return obj instanceof AdsProviderModel ? (AdsProviderModel) obj : null;
	}

	/** The notice shown when an action needs the network and there is none. */
	public static void showThongBao(Context context) {
		showThongBao(context, null);
	}

	/** The same notice; with finish set, closing it also closes the activity. */
	public static void showThongBao(final Activity activity, boolean finish) {
		showThongBao(activity, finish ? activity : null);
	}

	private static void showThongBao(Context context, final Activity toFinish) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_thongbao, null);
		new AlertDialog.Builder(context)
				.setTitle("Thông báo")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (toFinish != null)
							toFinish.finish();
					}
				}).show();
	}

	/** Offers the app's store page to other apps. */
	public static void share(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(
				context.getPackageManager()).toString());
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
				+ context.getPackageName());
		Intent chooser = Intent.createChooser(intent, "Chia sẻ...");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/** Lower-case hex md5 of the UTF-8 bytes of s. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The md5 form of an ANDROID_ID that AdMob uses as a test device id ("" without an id). */
	public static String md5_Admod(String s) {
		return s == null ? "" : md5(s);
	}

	/** Amount with dots between thousands, e.g. 1000000 gives "1.000.000". */
	public static String formatMoney(int amount) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		return new DecimalFormat("#,###", symbols).format(amount);
	}

	/**
	 * A power-of-two sample size that shrinks a w x h image while it stays at least
	 * width x height.
	 */
	public static int getScale(int w, int h, int width, int height) {
		int scale = 1;
		while (w / (scale * 2) >= width && h / (scale * 2) >= height)
			scale *= 2;
		return scale;
	}

	/**
	 * Height over width of an issue's cover saved under Pictures/userID/Images_AnPham, or 1.0 when
	 * the file is missing or unreadable.
	 */
	public static double getRatioImageOffline(String url, Context context, String userID,
			int maAnPham) {
		if (url == null)
			return 1.0;
		File dir = new File(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				userID), "Images_AnPham");
		File f = new File(dir, "ap" + maAnPham + "_" + url.substring(url.lastIndexOf("/") + 1));
		if (!f.exists())
			return 1.0;
		try {
			FileInputStream is = new FileInputStream(f);
			double r = ratio(is);
			is.close();
			return r;
		} catch (Exception e) {
			e.printStackTrace();
			return 1.0;
		}
	}

	/** Height over width of the image at url, or 1.0 when it cannot be fetched. */
	public static double getRatioImageOnline(String url, Context context) {
		if (url == null || !checkInternetConnection(context))
			return 1.0;
		try {
			InputStream is = new URL(url.replace("\\", "/")).openStream();
			double r = ratio(is);
			is.close();
			return r;
		} catch (Exception e) {
			e.printStackTrace();
			return 1.0;
		}
	}

	private static double ratio(InputStream is) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		return o.outWidth > 0 && o.outHeight > 0 ? (double) o.outHeight / o.outWidth : 1.0;
	}
}
