package fensatec.android.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fensatec.android.show.VideoActivity;

/**
 * Plays a page link's video full-screen. No YouTube player library is served, so a YouTube video
 * plays in YouTube's embed page in a WebView; any other address is handed to VideoActivity.
 * Extras: "url", and "isHrefOnline": true when "url" is a link to the video, false when it is the
 * YouTube video id itself.
 */
public class FullscreenDemoActivity extends Activity {

	private static final String YOUTUBE_EMBED = "https://www.youtube.com/embed/";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		String url = b != null ? b.getString("url") : null;
		if (url == null) {
			finish();
			return;
		}
		boolean isHrefOnline = b.getBoolean("isHrefOnline", true);
		if (isHrefOnline && !url.contains("youtube") && !url.contains("youtu.be")) {
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			finish();
			return;
		}

		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// HTML5 video in a WebView plays only with a chrome client set.
		webView.setWebChromeClient(new WebChromeClient());
		setContentView(webView);
		String videoId = isHrefOnline ? getVideoId(url) : url;
		webView.loadUrl(YOUTUBE_EMBED + videoId + "?autoplay=1");
	}

	/**
	 * The id of a YouTube link: the "v" parameter of a watch link, otherwise the last path
	 * segment (youtu.be/ID, /embed/ID, /v/ID).
	 */
	private static String getVideoId(String href) {
		Uri uri = Uri.parse(href);
		String id = uri.getQueryParameter("v");
		if (id == null)
			id = uri.getLastPathSegment();
		return id;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null)
			webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null)
			webView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}
}
