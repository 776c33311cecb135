/*
 * Builds a search row by inflating layout_search_row into this LinearLayout and storing two of its
 * child views in public fields. This lets an adapter set them directly without calling
 * findViewById again.
 */
package fensatec.android.optimize_list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sapbao.android.forbes.R;

public class CustomViewGroupSearch extends LinearLayout
{
	public ImageView img;
	public TextView txtTenAnPham;
	public TextView txtNgayPhatHanh;
	public TextView txtSoTrang;
	
	public CustomViewGroupSearch(Context context)
	{
		super(context);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this with attach set to true makes the inflated views children of this layout,
		// so findViewById below can find them.
		li.inflate(R.layout.layout_search_row, this, true);
		this.img = (ImageView) findViewById(R.id.imageSearchRow);
		this.txtTenAnPham = (TextView) findViewById(R.id.textTenAnPham);
	}
}
