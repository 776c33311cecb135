package fensatec.android.optimize_list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sapbao.android.forbes.R;

/**
 * A row of ListSearchAdapter2: the page image beside the article's title (txtDesc) and text
 * (txtMoTa). The image sits directly in this LinearLayout, so the adapter can give it
 * LinearLayout.LayoutParams.
 */
public class CustomViewGroupSearch2 extends LinearLayout
{
	public ImageView image;
	public TextView txtDesc;

	public CustomViewGroupSearch2(Context context)
	{
		super(context);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is a merge, so its children become children of this view.
		li.inflate(R.layout.layout_search_row2, this, true);
		this.image = (ImageView) findViewById(R.id.imageSearchRow2);
		this.txtDesc = (TextView) findViewById(R.id.txtDesc);
	}
}
