/*
 * Shows one article's HTML in a WebView with a header holding the publication title and a close
 * button, and a footer whose two buttons change the text size. The "noidung" and "tenAnPham"
 * extras supply the content and title. The zoom buttons move the fontSize field by one step and
 * apply it to the WebView's default font size.
 */
package fensatec.android.show;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import sapbao.android.forbes.R;

public class NewViewTextForSwipeActivity extends Activity {
	
	LinearLayout header, footer, weblinear1,weblinear2;
	TextView txtPageName,txtpageNo;
	Button btnZoomIn, btnZoomOut, btnClose;
	WebView web1;
	String tenAnPham = "";
	String noidung = "";
	int fontSize;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview_new);
		
		Bundle b = getIntent().getExtras();
		// Without extras both fields stay "", so an empty page loads and the header shows no
		// title.
		if(b != null){
			noidung = b.getString("noidung");
			tenAnPham = b.getString("tenAnPham");
		}
		web1 = (WebView) findViewById(R.id.web1);
		// Zoom steps from the WebView's own starting size; for example 16 becomes 17 after one
		// zoom-in and 15 after one zoom-out.
		fontSize = web1.getSettings().getDefaultFontSize();
		
		createHeader();
		createFooter();
		
		// Content is loaded as UTF-8 text/html with empty base and history URLs.
		web1.loadDataWithBaseURL("", noidung, "text/html", "UTF-8", "");
		web1.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
	}
	public void createHeader(){
		header = (LinearLayout) findViewById(R.id.top_header2);
		txtPageName = (TextView) findViewById(R.id.txtPageName);
		txtPageName.setText(tenAnPham);
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	public void createFooter(){
		footer = (LinearLayout)findViewById(R.id.bottom_footer2);
		footer.setVisibility(View.VISIBLE);
		
		btnZoomIn = (Button) findViewById(R.id.btnZoomIn);
		btnZoomOut = (Button) findViewById(R.id.btnZoomOut);
		
		btnZoomIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fontSizePlus(web1);
			}
		});
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fontSizeMinus(web1);
			}
		});
	}
	
	/**
	 * No upper or lower limit is applied, so repeated taps keep moving the size in one direction.
	 */
	private void fontSizePlus(WebView web){
		 fontSize = fontSize+1;
		 changeFontSize(web, fontSize);
	}
	private void fontSizeMinus(WebView web){
		fontSize = fontSize-1;
		 changeFontSize(web, fontSize);
	}
	private void changeFontSize(WebView web, int value){
		// Applies the fontSize field, which both fontSizePlus and fontSizeMinus update before
		// calling here.
		web.getSettings().setDefaultFontSize(fontSize);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
