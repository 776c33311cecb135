package fensatec.android.show;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import sapbao.android.forbes.R;

/**
 * Opens a page's external link in a WebView under the shared web toolbar. Extra "url": the
 * address. Links inside the page open here too; Back goes back in the page history first. The
 * toolbar shows the page title and the bar spins while a page loads.
 */
public class WebViewActivity extends ActionBarActivity {

	private WebView webView;
	private ProgressBar bar;
	private TextView toolbar_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_webview);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(null);
		toolbar_title = (TextView) findViewById(R.id.toolbar_title);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		bar = (ProgressBar) findViewById(R.id.web_view_progress_bar);
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				bar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				bar.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				toolbar_title.setText(title);
			}
		});

		Bundle b = getIntent().getExtras();
		String url = b != null ? b.getString("url") : null;
		if (url == null) {
			finish();
			return;
		}
		toolbar_title.setText(url);
		webView.loadUrl(url);
		webView.requestFocus(View.FOCUS_DOWN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}
}
