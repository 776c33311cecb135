/*
 * Shows a payment provider's page in a WebView with JavaScript turned on, loading the address
 * passed in the "url" intent extra. A WebViewClient watches each navigation. When the address
 * without its query string matches a fixed verify address, it broadcasts "finish.thanhtoan" and
 * closes the screen instead of loading that page. onDestroy sends the same broadcast, so listeners
 * get it every time this screen goes away, whether or not the verify address was reached. The back
 * key steps back through the WebView history before it closes the screen.
 */
package fensatec.android.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import sapbao.android.forbes.R;

public class LauchWebPayPalActivity extends ActionBarActivity {
    private WebView _webView;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_webview);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Thanh toán bằng Paypal");
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        ImageView toolbar_thumble = (ImageView) findViewById(R.id.toolbar_view);
        toolbar_thumble.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ImageView toolbar_tuy_chon = (ImageView) findViewById(R.id.toolbar_tuy_chon);
        toolbar_tuy_chon.setVisibility(View.GONE);
        ImageView toolbar_tuy_chon_xoa = (ImageView) findViewById(R.id.toolbar_tuy_chon_xoa);
        toolbar_tuy_chon_xoa.setVisibility(View.GONE);
        ImageView toolbar_del_ap = (ImageView) findViewById(R.id.toolbar_del_ap);
        toolbar_del_ap.setVisibility(View.GONE);
        ImageView toolbar_restore = (ImageView) findViewById(R.id.toolbar_restore);
        toolbar_restore.setVisibility(View.GONE);
        // A Toolbar keeps only one navigation listener, so this one replaces the listener set
        // above. It also drops the WebView reference, so onKeyDown falls through to the default
        // handling afterwards.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _webView = null;
                finish();
            }
        });
        _webView = (WebView) findViewById(R.id.webView1);
        bar = (ProgressBar) findViewById(R.id.web_view_progress_bar);
        bar.setVisibility(View.GONE);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The provider appends the payment's query parameters to the return address.
                if (url.split("\\?")[0].equals("http://shop.example/verifypaymentpp.aspx")) {
                    Intent intent = new Intent("finish.thanhtoan");
                    sendBroadcast(intent);
                    finish();
                    // Returning true tells the WebView not to load the verify address; returning
                    // false below lets the WebView load every other address itself.
                    return true;
                }
                return false;
            }
        });

        Bundle b = getIntent().getExtras();
        // If there are no extras at all the screen closes at once. If there are extras but no
        // "url" string, the screen stays open with an empty WebView.
        if (b != null) {
            String url = b.getString("url");
            if (url != null) {
                _webView.loadUrl(url);
                _webView.requestFocus(View.FOCUS_DOWN);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This broadcasts again even if the verify path already sent one before finish(), so a
        // receiver may get the action twice.
        Intent intent = new Intent("finish.thanhtoan");
        sendBroadcast(intent);
        if (_webView != null) {
            _webView = null;
        }
    }

    // các hàm xử lý sự kiện back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // _webView is null once the toolbar listener or the branch below has run, and then the key
        // goes to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && _webView != null) {
            if (_webView.canGoBack())
                _webView.goBack();
            else {
                try {
                    _webView = null;
                    this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Returns true so the system's own back handling does not also run.
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
