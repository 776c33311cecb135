/*
 * Array adapter that shows each Category's name in one TextView per row, inflated from the
 * resource passed to the constructor. The text size depends on the typeScreen value in the
 * "MyFileRef" preferences and on Cache.isChina.
 */
package fensatec.android.optimize_list;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fensatec.android.cache.Cache;
import fensatec.android.objects.Category;

import java.util.ArrayList;

import sapbao.android.forbes.R;

public class CategoryListAdapter extends ArrayAdapter<Category>
{
	Context context;
	int resource;
	ArrayList<Category> array;
	LayoutInflater li;
	private SharedPreferences sp;

	public CategoryListAdapter(Context context, int textViewResourceId,
			ArrayList<Category> objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resource = textViewResourceId;
		this.array = objects;
		// The inflater and preferences are fetched once here and reused for every row.
		this.li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.sp = context.getSharedPreferences("MyFileRef",
				Context.MODE_PRIVATE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View workView = convertView;
		if (workView == null)
		{
			// A new row is inflated only when the list has none to recycle; the null parent keeps
			// it unattached until the list adds it.
			workView = li.inflate(resource, null, false);
		}
		TextView txtCategoryName = (TextView) workView
				.findViewById(R.id.txtCategoryName);
		// typeScreen is read on every call, so a changed preference takes effect on the next
		// redraw. A value of 0 gives 16 sp, 1 gives 16 or 12 sp depending on Cache.isChina, and
		// any other value, including a missing key, is mapped to 25 sp.
		if (sp.getInt("typeScreen", 0) == 0)
		{
			txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		else if (sp.getInt("typeScreen", 0) == 1)
		{
			if(Cache.isChina)
			{
				txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			else
			{
				txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
		}
		else
		{
			txtCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}
		// Concatenating with "" shows a null category name as the text "null" instead of throwing.
		txtCategoryName.setText(""
				+ array.get(position).getCategoryName());
		return workView;
	}
}
