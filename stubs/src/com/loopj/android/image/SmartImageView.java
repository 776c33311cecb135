/*
 * Stand-in for SmartImageView of the loopj android-smart-image-view library (not served by any
 * registry), written for the calls in MainActivity and SimpleViewPagerActivity: an ImageView that
 * fetches the image at a URL off the UI thread (HttpURLConnection, BitmapFactory) and shows it on
 * the UI thread, unless another URL was set meanwhile.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

	private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private volatile String url;

	public SmartImageView(Context context) {
		super(context);
	}

	public void setImageUrl(final String url) {
		this.url = url;
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && TextUtils.equals(url, SmartImageView.this.url)) {
							setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w("SmartImageView", "cannot load " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
