/*
 * Lists the articles of one publication and opens the tapped one in NewViewTextForSwipeActivity.
 * onCreate takes the title from the "tenAnPham" extra and the articles from
 * Cache.getListArticles(), shows them through ListTextAdapter, and hides the bottom bar when
 * typeScreen in "MyFileRef" is 1 or 2. Each tap passes that article's content and the title on as
 * extras.
 */
package fensatec.android.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.Articles;
import fensatec.android.optimize_list.ListTextAdapter;

import java.util.ArrayList;

import sapbao.android.forbes.R;

public class ListTextActivity extends Activity {

	ListView lvText;
	ListTextAdapter adapter;
	Database db;
	TextView txtTitleHeader;
	ImageView imageBack;
	ArrayList<Articles> arrayArticles = new ArrayList<Articles>();
	String tenAnPham = "";
	private LinearLayout bottom;
	private SharedPreferences sp;
	
	
	
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.layout_text_view);
	    imageBack = (ImageView) findViewById(R.id.imageBack);
	    bottom = (LinearLayout) findViewById(R.id.linearBottom);
	    sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
	    // Uses the same preference file and key as the menu screen.
	    if(sp.getInt("typeScreen", 0) == 2 || sp.getInt("typeScreen", 0) == 1)
	    	bottom.setVisibility(View.GONE);
	    imageBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    db = Database.getInstance(this);
	    
	    Bundle b = getIntent().getExtras();
	    // Without extras the title stays empty and the list stays the empty one made at
	    // declaration; the cache is read only when extras exist.
	    if(b != null){
	    	tenAnPham = b.getString("tenAnPham");
	    	arrayArticles = Cache.getListArticles();
	    }
	    
	    lvText = (ListView)findViewById(R.id.list);
	    txtTitleHeader = (TextView) findViewById(R.id.txtTitleHeader);
	    txtTitleHeader.setText(tenAnPham);
	    adapter = new ListTextAdapter(this, R.layout.layout_text_row, arrayArticles);
	    lvText.setAdapter(adapter);
	    lvText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Guards against opening a viewer when the list is empty.
				if(arrayArticles.size() > 0){
					Intent intent = new Intent(ListTextActivity.this,NewViewTextForSwipeActivity.class);
					// Only the HTML content and title are passed, so the viewer never sees the
					// Articles object itself.
					intent.putExtra("noidung", arrayArticles.get(position).getNoiDung());
					intent.putExtra("tenAnPham", tenAnPham);
					startActivity(intent);
				}
			}
		});
	  }
	  @Override
	  protected void onDestroy() {
	  	super.onDestroy();
	  	// Asks the runtime for a collection once the screen is gone; the call is only a request.
	  	System.gc();
	  }
}
