/*
 * Shows a help page bundled in the app's assets in a WebView, under a toolbar whose title is a
 * fixed string and whose back icon closes the screen. When the screen is destroyed, the WebView is
 * cleared and destroyed.
 */
package fensatec.android.shop;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import sapbao.android.forbes.R;

public class HuongDanActivity extends ActionBarActivity {
    private ImageView btnClose, refresh;
    WebView wv;
    TextView toolbar_title;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_webview);
        setSupportActionBar(toolbar);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        // Clears the action bar's own title so that only the custom toolbar_title TextView shows
        // text in the toolbar.
        getSupportActionBar().setTitle(null);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar_title.setText("Hướng dẫn");
        wv = (WebView) findViewById(R.id.webView1);
        refresh = (ImageView) findViewById(R.id.imageRefresh);
        wv.loadUrl("file:///android_asset/huongdan/index.html");
        btnClose = (ImageView) findViewById(R.id.btnClose);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first, and only then is the WebView torn down; after destroy() the
        // view must not be used again, so the field is cleared.
        wv.clearView();
        wv.destroy();
        wv = null;
    }

}
